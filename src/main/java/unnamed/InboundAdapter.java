package unnamed;

/**
 * The source side of a socket wrapped by a kind-3 SessionHub: it reads through source.
 */
public final class InboundAdapter implements ReadStream {
    public final ReadStream source;

    public InboundAdapter(ReadStream source) {
        this.source = source;
    }
}
