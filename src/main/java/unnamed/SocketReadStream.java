package unnamed;

/**
 * okio's source over a java.net.Socket's input, for the socket held by a kind-1 CallDispatcher.
 */
public final class SocketReadStream implements ReadStream {
    public final CallDispatcher socket;

    public SocketReadStream(CallDispatcher socket) {
        this.socket = socket;
    }
}
