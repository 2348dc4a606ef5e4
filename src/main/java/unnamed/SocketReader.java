package unnamed;

/**
 * A connection's source as one exchange reads it: source, limited to limit bytes (-1: no limit).
 */
public final class SocketReader implements ReadStream {
    public final SocketConnection connection;
    public final ReadStream source;
    public final long limit;
    // Passed as true by its only caller; what it selects cannot be told from there.
    public final boolean flag;

    public SocketReader(SocketConnection connection, ReadStream source, long limit, boolean flag) {
        this.connection = connection;
        this.source = source;
        this.limit = limit;
        this.flag = flag;
    }
}
