package unnamed;

/**
 * Jackson's JsonLocation, known to the value adapters by its class only.
 */
public final class AdaptedType {
}
