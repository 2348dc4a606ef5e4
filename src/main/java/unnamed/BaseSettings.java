package unnamed;

/**
 * Jackson's BaseSettings: the shared settings a deserialization config is built from (held by
 * type only here).
 */
public final class BaseSettings {
}
