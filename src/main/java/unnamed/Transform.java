/*
 * Single-method interface mapping one `Node` to a `Node`, so it can be a lambda.
 */
package unnamed;

public interface Transform {
    Node apply(Node node);
}
