package unnamed;

/**
 * okhttp's Http1ExchangeCodec: one HTTP/1.1 exchange on channel; state 3 means the request body
 * has been fully written.
 */
public final class HttpStreamCodec {
    public final SocketConnection channel;
    public int state;

    public HttpStreamCodec(SocketConnection channel) {
        this.channel = channel;
    }
}
