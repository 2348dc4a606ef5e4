package unnamed;

/**
 * Jackson's NameTransformer: rewrites a property name.
 */
public abstract class EncodeContext {
    /**
     * The int is the marker R8 added when it merged constructors; it carries nothing.
     */
    protected EncodeContext(int marker) {
    }

    public abstract String transform(String name);
}
