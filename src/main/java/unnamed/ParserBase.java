package unnamed;

/**
 * Empty base in the chain of Kotlin's string-function holders; LongParser extends it.
 */
public abstract class ParserBase {
}
