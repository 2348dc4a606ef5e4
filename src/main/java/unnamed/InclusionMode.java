package unnamed;

/**
 * Jackson's JsonInclude.Include: which property values are written. NON_EMPTY also serves as
 * the "empty is the default" marker for containers; USE_DEFAULTS defers to the config.
 */
public enum InclusionMode {
    NON_EMPTY,
    USE_DEFAULTS
}
