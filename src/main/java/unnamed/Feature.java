package unnamed;

/**
 * Jackson's MapperFeature: mapper-wide switches, each one bit of the mapper's mask.
 */
public enum Feature implements Selector {
    CAN_OVERRIDE_ACCESS_MODIFIERS(true),
    OVERRIDE_PUBLIC_ACCESS_MODIFIERS(true);

    public final boolean enabledByDefault;
    public final int mask;

    Feature(boolean enabledByDefault) {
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
