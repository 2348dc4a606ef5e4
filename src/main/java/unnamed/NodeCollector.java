package unnamed;

/**
 * Receives the nodes that a SessionHub of kind 9 (the parse stack) completes at the top level.
 */
public interface NodeCollector {
}
