package unnamed;

import java.util.ArrayList;

/**
 * Jackson's ArrayNode: a container of nodes in order. JsonObjectNode only looks at its items.
 */
public abstract class ArrayNode extends ContainerNode {
    public final ArrayList<JsonNode> items = new ArrayList<>();

    protected ArrayNode(NodeFactory nodeFactory) {
        super(nodeFactory);
    }
}
