package unnamed;

/**
 * The namespace bindings in scope where an element name was read.
 */
public interface Namespaces {
}
