package unnamed;

/**
 * A clock that cloud sync reads for its check and save times, in milliseconds.
 */
public interface Progress {
    Long now();
}
