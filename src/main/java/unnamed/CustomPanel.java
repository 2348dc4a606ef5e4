package unnamed;

/**
 * A custom panel that an alert dialog shows in place of its standard content.
 */
public interface CustomPanel {
}
