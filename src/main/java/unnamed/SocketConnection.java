package unnamed;

/**
 * okhttp's RealConnection as its exchanges see it: the transport with the socket, and the buffered
 * sink requests are written to.
 */
public final class SocketConnection {
    public final SocketTransport transport;
    public final DataSink sink;

    public SocketConnection(SocketTransport transport, DataSink sink) {
        this.transport = transport;
        this.sink = sink;
    }
}
