package unnamed;

/**
 * One handler class for several; the kind byte says which one an instance is. AppUtils
 * keeps the kind-25 instance as its default.
 */
public final class TaggedHandler {
    public final byte kind;

    public TaggedHandler(byte kind) {
        this.kind = kind;
    }
}
