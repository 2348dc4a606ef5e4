package unnamed;

/**
 * Empty base of DefaultSubclass; it carries no state and no behaviour of its own.
 */
public abstract class BaseClass {
}
