/*
 * JSON object node that keeps its fields in insertion order and writes them in that order.
 * serialize and serializeWithType read two settings from the write options: whether empty arrays
 * are written and whether null properties are written. When either is off, they write fields
 * through serializeFields, which filters entries; otherwise they write every field. The put
 * methods store NullNode for a null value, so the map never holds a Java null.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonObjectNode extends ContainerNode {
    /**
     * LinkedHashMap keeps field order stable for serialization, iteration and equality.
     */
    public final LinkedHashMap<String, JsonNode> properties = new LinkedHashMap<>();

    public JsonObjectNode(NodeFactory nf) {
        super(nf);
    }

    @Override
    public void serialize(Generator g, WriteOptions options) {
        if (options != null) {
            MapperConfig config = options.config;
            // 判断是否忽略空数组
            boolean shouldSkipEmptyArrays = !config.isEnabled(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS);
            // 判断是否忽略 null 属性
            boolean shouldSkipNull = !config.features.select(PropertyFeature.WRITE_NULL_PROPERTIES);

            if (shouldSkipEmptyArrays || shouldSkipNull) {
                g.writeStartObject(this);
                serializeFields(g, options, shouldSkipEmptyArrays, shouldSkipNull);
                g.writeEndObject();
                return;
            }
        }
        // 写入 JSON 对象的起始标记
        g.writeStartObject(this);
        // 遍历 properties 中的键值对并写入对应字段
        for (Map.Entry<String, JsonNode> entry : properties.entrySet()) {
            JsonNode value = entry.getValue();
            g.writeFieldName(entry.getKey());
            value.serialize(g, options);
        }

        g.writeEndObject();
    }

    @Override
    public void serializeWithType(Generator gen, WriteOptions options, TypeSerializer typeSer) {
        boolean skipArrays = false;
        boolean skipNull = false;

        if (options != null) {
            MapperConfig config = options.config;
            skipArrays = !config.isEnabled(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS);
            skipNull = !config.features.select(PropertyFeature.WRITE_NULL_PROPERTIES);
        }

        TokenInfo info = typeSer.writeTypePrefix(gen, typeSer.typeInfo(JsonToken.START_OBJECT, this));
        if (skipArrays || skipNull) {
            serializeFields(gen, options, skipArrays, skipNull);
        } else {
            for (Map.Entry<String, JsonNode> en : properties.entrySet()) {
                JsonNode n = en.getValue();
                gen.writeFieldName(en.getKey());
                n.serialize(gen, options);
            }
        }
        typeSer.writeTypeSuffix(gen, info);
    }

    @Override
    public Iterator<JsonNode> valueIterator() {
        return properties.values().iterator();
    }

    @Override
    public Iterator<Map.Entry<String, JsonNode>> entryIterator() {
        return properties.entrySet().iterator();
    }

    @Override
    public JsonNode get(String s) {
        return properties.get(s);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;

        return (o instanceof JsonObjectNode)
                && ((JsonObjectNode) o).properties.equals(this.properties);
    }

    @Override
    public int getType() {
        return 7;
    }

    public void putString(String key, String value) {
        properties.put(key, (value == null)
                ? NullNode.INSTANCE
                : TextNode.valueOf(value));
    }

    /**
     * Returns the previous value for the key, or null if the key was new.
     */
    public JsonNode put(String key, JsonNode value) {
        if (value == null) {
            value = NullNode.INSTANCE;
        }
        return properties.put(key, value);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    // 忽略空数组或 null 字段
    public void serializeFields(Generator g, WriteOptions options, boolean skipArrays, boolean skipNull) {
        for (Map.Entry<String, JsonNode> entry : properties.entrySet()) {
            BaseNode value = (BaseNode) entry.getValue();

            if (skipArrays && value instanceof ArrayNode && ((ArrayNode) value).items.isEmpty()) {
                continue;
            }
            // 如果是 null 值且忽略它，则跳过
            if (skipNull && (value.getType() == 5)) {
                continue;
            }
            // 写入字段名
            g.writeFieldName(entry.getKey());
            // 写入字段值
            value.serialize(g, options);
        }
    }

    @Override
    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public void set(String nodeName, JsonNode value) {
        if (value == null) {
            value = NullNode.INSTANCE;
        }
        properties.put(nodeName, value);
    }
}
