package unnamed;

/**
 * Jackson's JsonToken: the kind of token a node is written as.
 */
public enum JsonToken {
    START_OBJECT,
    VALUE_STRING,
    VALUE_NULL
}
