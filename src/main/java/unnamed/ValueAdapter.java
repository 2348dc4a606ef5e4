package unnamed;

/**
 * Jackson's ValueInstantiator: makes the value a deserializer then fills.
 */
public abstract class ValueAdapter {
}
