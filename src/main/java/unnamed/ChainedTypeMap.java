/*
 * Looks up the sink stored for a class among two fixed pairs, comparing by identity so subclasses
 * never match; adding an entry copies both pairs plus the new one into a SmallTypeMap.
 */
package unnamed;

/**
 * Type map of two class-to-sink pairs, matched by class identity; a third pair gives a
 * SmallTypeMap.
 */
public final class ChainedTypeMap extends TypeMap {
    public final Class type1;
    public final Sink sink1;
    public final Class type2;
    public final Sink sink2;

    public ChainedTypeMap(TypeMap base, Class type1, Sink sink1, Class type2, Sink sink2) {
        this.type1 = type1;
        this.sink1 = sink1;
        this.type2 = type2;
        this.sink2 = sink2;
    }

    /**
     * Checks type1 before type2, so if both hold one class, sink1 wins; any other class gives
     * null.
     */
    @Override
    public final Sink find(Class cls) {
        if (cls == type1) {
            return sink1;
        }
        if (cls == type2) {
            return sink2;
        }
        return null;
    }

    /**
     * Leaves this map unchanged; the new entry comes third, after both existing pairs.
     */
    @Override
    public final TypeMap withEntry(Class cls, Sink sink) {
        TypeEntry[] entries = new TypeEntry[]{new TypeEntry(type1, sink1), new TypeEntry(type2, sink2), new TypeEntry(cls, sink)};
        return new SmallTypeMap(this, entries);
    }
}
