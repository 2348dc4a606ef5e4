package unnamed;

/**
 * Handles one string and returns what the handling gives.
 */
public interface StringHandler {
    Object handle(String value);
}
