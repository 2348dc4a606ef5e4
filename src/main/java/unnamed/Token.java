package unnamed;

/**
 * A plain object to lock on; kind tells whose lock it is.
 */
public final class Token {
    public final byte kind;

    public Token(byte kind) {
        this.kind = kind;
    }
}
