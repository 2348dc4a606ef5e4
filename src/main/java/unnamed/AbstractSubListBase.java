/*
 * Abstract base for sublist types that adds nothing beyond CollectionBase.
 */
package unnamed;

public abstract class AbstractSubListBase extends CollectionBase {}
