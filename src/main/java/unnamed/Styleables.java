package unnamed;

/**
 * Attribute ids of the fragment tag in layouts: name, id, tag.
 */
public final class Styleables {
    public static final int[] FragmentTag = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};

    private Styleables() {
    }
}
