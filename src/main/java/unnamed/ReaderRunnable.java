package unnamed;

/**
 * okhttp's Http2Connection.ReaderRunnable: reads the peer's frames for its connection.
 */
public final class ReaderRunnable {
    public final Http2Connection connection;

    public ReaderRunnable(Http2Connection connection) {
        this.connection = connection;
    }
}
