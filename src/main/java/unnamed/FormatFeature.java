package unnamed;

/**
 * Jackson's JsonFormat.Feature: format switches an annotation turns on or off. DateFormatSpec
 * only names the type (its with/without lists default to empty), so no constant is used here.
 */
public enum FormatFeature {
}
