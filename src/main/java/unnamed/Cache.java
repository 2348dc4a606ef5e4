package unnamed;

/**
 * Jackson's coercion settings of a deserialization config (held by type only here).
 */
public final class Cache {
}
