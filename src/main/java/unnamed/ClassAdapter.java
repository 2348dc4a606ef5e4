package unnamed;

/**
 * Value adapter that builds instances of one class.
 */
public final class ClassAdapter extends ValueAdapter {
    public final Class valueClass;

    public ClassAdapter(Class valueClass) {
        this.valueClass = valueClass;
    }
}
