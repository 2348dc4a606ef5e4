package unnamed;

/**
 * Empty base in the chain of Kotlin's string-function holders; TextMargins extends it.
 */
public abstract class TextUtilsBase {
}
