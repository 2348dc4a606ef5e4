package unnamed;

/**
 * The sink side of a socket wrapped by a kind-3 SessionHub: it writes through target.
 */
public final class OutboundAdapter implements DataSink {
    public final DataSink target;

    public OutboundAdapter(DataSink target) {
        this.target = target;
    }

    @Override
    public void write(Buffer source, long byteCount) {
        this.target.write(source, byteCount);
    }

    @Override
    public void flush() {
        this.target.flush();
    }

    @Override
    public void close() {
        this.target.close();
    }

    @Override
    public IoTimeout timeout() {
        return this.target.timeout();
    }
}
