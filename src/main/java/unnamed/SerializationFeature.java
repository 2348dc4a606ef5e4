package unnamed;

/**
 * Jackson's SerializationFeature: switches of the writing side of a config.
 */
public enum SerializationFeature implements Selector {
    WRITE_EMPTY_JSON_ARRAYS(true);

    public final boolean enabledByDefault;
    public final int mask;

    SerializationFeature(boolean enabledByDefault) {
        this.enabledByDefault = enabledByDefault;
        // One bit per constant from its ordinal.
        this.mask = 1 << ordinal();
    }

    @Override
    public final int getMask() {
        return mask;
    }

    @Override
    public final boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    @Override
    public final boolean isEnabledIn(int flags) {
        return (flags & mask) != 0;
    }
}
