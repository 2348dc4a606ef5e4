package unnamed;

/**
 * Jackson's TextNode: a JSON string value.
 */
public final class TextNode extends ValueNode {
    public final String value;

    public TextNode(String value) {
        this.value = value;
    }

    /**
     * A node for the string; null gives null.
     */
    public static TextNode valueOf(String value) {
        return value == null ? null : new TextNode(value);
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public JsonToken asToken() {
        return JsonToken.VALUE_STRING;
    }

    @Override
    public void serialize(Generator gen, WriteOptions options) {
        gen.writeScalar(JsonToken.VALUE_STRING, value);
    }
}
