package unnamed;

/**
 * The node a NamedTarget was read from.
 */
public interface SourceNode {
}
