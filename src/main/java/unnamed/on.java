package unnamed;

/**
 * okhttp's Http2Connection.ReaderRunnable: reads the peer's frames for connection b.
 */
public final class on {
    public final pn b;

    public on(pn b) {
        this.b = b;
    }
}
