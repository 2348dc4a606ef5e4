package unnamed;

/**
 * Jackson's ValueNode: a leaf node, written as one scalar token.
 */
public abstract class ValueNode extends BaseNode {
    /**
     * The token this value is written as.
     */
    public abstract JsonToken asToken();

    /**
     * Writes the token with no text; nodes that carry text override this.
     */
    @Override
    public void serialize(Generator gen, WriteOptions options) {
        gen.writeScalar(asToken(), null);
    }
}
