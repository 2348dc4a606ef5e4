package unnamed;

/**
 * A function of no argument (Kotlin's Function0); invoke returns its result, Unit.INSTANCE when
 * it has none.
 */
public interface StateListener {
    Object invoke();
}
