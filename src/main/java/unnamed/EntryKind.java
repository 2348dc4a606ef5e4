package unnamed;

/**
 * The shapes of input a coercion rule can start from; ValueTable keeps one slot per shape.
 */
public enum EntryKind {
    ARRAY,
    OBJECT,
    INTEGER,
    FLOAT,
    BOOLEAN,
    STRING,
    EMPTY_STRING
}
