package unnamed;

/**
 * Jackson's TypeSerializer: writes the type id around a polymorphic value (prefix before its
 * body, suffix after).
 */
public abstract class TypeSerializer {
    public TokenInfo typeInfo(JsonToken valueShape, Object value) {
        return new TokenInfo(value, valueShape);
    }

    public abstract TokenInfo writeTypePrefix(Generator g, TokenInfo typeId);

    public abstract TokenInfo writeTypeSuffix(Generator g, TokenInfo typeId);
}
