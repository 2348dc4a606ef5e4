package unnamed;

/**
 * Attribute ids of the appcompat theme. They are the app's own attributes, generated with its
 * resources, which this tree does not hold: every slot is 0, which matches no attribute, so
 * each reads as unset. ThemeUtils reads index 117, the theme's windowActionBar.
 */
public final class ThemeAttrs {
    public static final int[] appCompatTheme = new int[118];

    private ThemeAttrs() {
    }
}
