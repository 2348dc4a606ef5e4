package unnamed;

/**
 * Value adapter that always hands out the same (immutable) value.
 */
public final class SingletonAdapter extends ValueAdapter {
    public final Object value;

    public SingletonAdapter(Object value) {
        this.value = value;
    }
}
