package unnamed;

/**
 * Jackson's NameTransformer: rewrites a property name.
 */
public abstract class EncodeContext {
    /**
     * The int is a marker that tells this constructor apart; it carries nothing.
     */
    protected EncodeContext(int marker) {
    }

    public abstract String transform(String name);
}
