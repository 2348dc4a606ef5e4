package unnamed;

import java.util.Iterator;
import java.util.Map;

/**
 * Jackson's ContainerNode: a node holding other nodes (an object or an array), made by a node
 * factory.
 */
public abstract class ContainerNode extends BaseNode {
    public final NodeFactory nodeFactory;

    protected ContainerNode(NodeFactory nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

    public abstract Iterator<JsonNode> valueIterator();

    public abstract Iterator<Map.Entry<String, JsonNode>> entryIterator();

    /**
     * The child under that name, or null.
     */
    public abstract JsonNode get(String name);

    public abstract boolean isEmpty();

    public abstract void serializeWithType(Generator g, WriteOptions options, TypeSerializer typeSer);
}
