package unnamed;

/**
 * Jackson's BaseJsonNode: the common base of the tree's concrete nodes.
 */
public abstract class BaseNode extends JsonNode {
}
