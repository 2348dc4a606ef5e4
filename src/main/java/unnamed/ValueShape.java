package unnamed;

/**
 * Jackson's JsonFormat.Shape: the shape a value is written in; ANY leaves it to the type.
 */
public enum ValueShape {
    ANY
}
