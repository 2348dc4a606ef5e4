package unnamed;

/**
 * Jackson's JsonNodeFeature: switches for writing tree nodes; they live in the second set of
 * a config's IntPair.
 */
public enum PropertyFeature implements Selector {
    WRITE_NULL_PROPERTIES(true);

    public final boolean enabledByDefault;
    public final int mask;

    PropertyFeature(boolean enabledByDefault) {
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

    @Override
    public final int getSetIndex() {
        return 1;
    }
}
