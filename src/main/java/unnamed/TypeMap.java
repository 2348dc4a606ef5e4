package unnamed;

/**
 * Jackson's PropertySerializerMap: a small immutable map from class to sink; adding an entry
 * gives a new map.
 */
public abstract class TypeMap {
    /**
     * The sink for exactly this class, or null.
     */
    public abstract Sink find(Class cls);

    public abstract TypeMap withEntry(Class cls, Sink sink);
}
