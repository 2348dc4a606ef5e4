package unnamed;

/**
 * Jackson's BeanPropertyWriter: writes one property of a bean, under its name (tagValue).
 */
public abstract class Codec {
    public final Object tagValue;

    /**
     * A writer built on base, under the given name; the rest of base lives in subclasses.
     */
    protected Codec(Codec base, Object tagValue) {
        this.tagValue = tagValue;
    }

    /**
     * Sets the sink that writes the property's value.
     */
    public abstract void writeTo(Sink sink);

    /**
     * Sets the sink that writes a null value.
     */
    public abstract void readFrom(Sink sink);

    /**
     * A writer like this one whose name goes through transformer.
     */
    public abstract Codec resolve(EncodeContext transformer);

    /**
     * Writes the property of bean as a field.
     */
    public abstract void writeValue(Object bean, Generator generator, WriteOptions options);

    /**
     * Writes the property of bean as an array element.
     */
    public abstract void writeKey(Object bean, Generator generator, WriteOptions options);
}
