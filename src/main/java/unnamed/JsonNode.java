package unnamed;

/**
 * Jackson's JsonNode: one node of a JSON tree. getType gives its kind (1 array, 5 null,
 * 7 object, 9 string).
 */
public abstract class JsonNode {
    public abstract int getType();

    public abstract void serialize(Generator g, WriteOptions options);
}
