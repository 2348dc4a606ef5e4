package unnamed;

/**
 * Jackson's SubtypeResolver: finds the registered subtypes of a type (held by type only here).
 */
public final class ContextProvider {
}
