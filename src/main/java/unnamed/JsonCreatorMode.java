package unnamed;

/**
 * Jackson's JsonCreator.Mode: how a creator takes its arguments.
 */
public enum JsonCreatorMode {
    DEFAULT,
    PROPERTIES
}
