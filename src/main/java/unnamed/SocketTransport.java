package unnamed;

/**
 * What a connection carries its bytes over: the socket with its source and sink.
 */
public interface SocketTransport {
    StreamPair getSocket();
}
