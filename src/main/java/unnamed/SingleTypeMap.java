/*
 * Type map holding a single class-to-Sink entry; lookups match only that exact class, and adding
 * an entry returns a new ChainedTypeMap holding both.
 */
package unnamed;

public final class SingleTypeMap extends TypeMap {
    public final Class entryClass;
    public final Sink entryAdapter;

    public SingleTypeMap(TypeMap existing, Class cls, Sink sink) {
        entryClass = cls;
        entryAdapter = sink;
    }

    @Override
    public final TypeMap withEntry(Class type, Sink sink) {
        return new ChainedTypeMap(
                this,
                entryClass,
                entryAdapter,
                type,
                sink
        );
    }

    @Override
    public final Sink find(Class cls) {
        // The comparison is by identity, so a subclass of entryClass gets null.
        if (cls == entryClass) {
            return entryAdapter;
        }
        return null;
    }
}
