package unnamed;

/**
 * Jackson's JsonGenerator: the writer that nodes and property writers emit JSON through.
 */
public abstract class Generator {
    /**
     * Starts an object; forValue is the value being written.
     */
    public abstract void writeStartObject(Object forValue);

    public abstract void writeEndObject();

    public abstract void writeFieldName(String name);

    /**
     * Writes one scalar: token is its kind, text its text (null when the token says it all).
     */
    public abstract void writeScalar(JsonToken token, String text);
}
