package unnamed;

/**
 * A connection's sink as one exchange writes it: sink, limited to limit bytes (-1: no limit).
 * Writing past the limit fails.
 */
public final class SocketWriter implements DataSink {
    public final SocketConnection connection;
    public final DataSink sink;
    public final long limit;
    // Passed as true by its only caller; what it selects cannot be told from there.
    public final boolean flag;
    private long written;

    public SocketWriter(SocketConnection connection, DataSink sink, long limit, boolean flag) {
        this.connection = connection;
        this.sink = sink;
        this.limit = limit;
        this.flag = flag;
    }

    @Override
    public void write(Buffer source, long byteCount) {
        if (this.limit != -1L && this.written + byteCount > this.limit) {
            throw new IllegalStateException("expected " + this.limit + " bytes but received " + (this.written + byteCount));
        }
        this.sink.write(source, byteCount);
        this.written += byteCount;
    }

    @Override
    public void flush() {
        this.sink.flush();
    }

    @Override
    public void close() {
        this.sink.close();
    }

    @Override
    public IoTimeout timeout() {
        return this.sink.timeout();
    }
}
