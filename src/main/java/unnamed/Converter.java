package unnamed;

/**
 * Jackson's Converter: marks a type that converts values from one type to another (no
 * conversion is called here).
 */
public interface Converter {
}
