package unnamed;

/**
 * Jackson's OptBoolean: an annotation's yes/no setting, or DEFAULT to leave it to the config.
 */
public enum OptionalFlag {
    TRUE,
    DEFAULT
}
