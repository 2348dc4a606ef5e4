package unnamed;

/**
 * Jackson's WritableTypeId: the value whose type id is written, and the token its body starts
 * with.
 */
public final class TokenInfo {
    public final Object forValue;
    public final ft valueShape;

    public TokenInfo(Object forValue, ft valueShape) {
        this.forValue = forValue;
        this.valueShape = valueShape;
    }
}
