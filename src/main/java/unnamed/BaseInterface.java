package unnamed;

/**
 * Marker of Kotlin function types (kotlin.Function), extended by Function and ComputeStep.
 */
public interface BaseInterface {
}
