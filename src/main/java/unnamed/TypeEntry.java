package unnamed;

/**
 * One class-to-sink pair of a SmallTypeMap.
 */
public final class TypeEntry {
    public final Class type;
    public final Sink sink;

    public TypeEntry(Class type, Sink sink) {
        this.type = type;
        this.sink = sink;
    }
}
