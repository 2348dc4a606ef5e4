package unnamed;

/**
 * Jackson's WritableTypeId: the value whose type id is written, and the token its body starts
 * with.
 */
public final class TokenInfo {
    public final Object forValue;
    public final JsonToken valueShape;

    public TokenInfo(Object forValue, JsonToken valueShape) {
        this.forValue = forValue;
        this.valueShape = valueShape;
    }
}
