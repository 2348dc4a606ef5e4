package unnamed;

/**
 * Kotlin's Ref.BooleanRef: one mutable flag that a step sets so its caller can read it afterwards.
 */
public final class StepFlag {
    public boolean value;
}
