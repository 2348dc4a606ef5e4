package unnamed;

/**
 * One class for several small callbacks; the kind byte says which one an instance is.
 * AppStorageUtils keeps the kind-7 instance as its default.
 */
public final class MergedCallback {
    public final byte kind;

    public MergedCallback(byte kind) {
        this.kind = kind;
    }
}
