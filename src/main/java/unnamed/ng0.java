package unnamed;

/**
 * Jackson's ValueNode: a leaf node, written as one scalar token.
 */
public abstract class ng0 extends BaseNode {
    /**
     * The token this value is written as.
     */
    public abstract ft g();

    /**
     * Writes the token with no text; nodes that carry text override this.
     */
    @Override
    public void serialize(Generator gen, WriteOptions options) {
        gen.writeScalar(g(), null);
    }
}
