package unnamed;

/**
 * Jackson's JsonNodeFactory: the factory a container node was made by (nothing is built through
 * it here).
 */
public class NodeFactory {
}
