package unnamed;

/**
 * okio's Source: a stream of bytes to read from.
 */
public interface ReadStream {
}
