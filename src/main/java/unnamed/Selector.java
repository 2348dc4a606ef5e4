package unnamed;

/**
 * A feature held as one bit of a flag set: its mask, its default, and which of a config's sets
 * (IntPair's first or second) holds it.
 */
public interface Selector {
    int getMask();

    boolean isEnabledByDefault();

    boolean isEnabledIn(int flags);

    /**
     * Bits this feature adds to its set's defaults: its mask when enabled by default, else 0.
     */
    default int getDefaultMask() {
        return isEnabledByDefault() ? getMask() : 0;
    }

    /**
     * Index of the flag set holding this feature; 0 unless a feature type says otherwise.
     */
    default int getSetIndex() {
        return 0;
    }
}
