/*
 * Abstract Callback implementation that adds no members of its own.
 */
package unnamed;

public abstract class AbstractCallback implements Callback {
}
