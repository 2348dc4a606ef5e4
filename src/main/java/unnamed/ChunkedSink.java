/*
 * Writes a message body onto the exchange's buffered sink using HTTP/1.1 chunked transfer
 * encoding. Each non-empty write becomes one chunk. Close appends the terminating chunk, flushes,
 * detaches the timeout and updates the exchange state. Writes after close fail, and flushes after
 * close do nothing.
 */
package unnamed;

public final class ChunkedSink implements DataSink {
    public boolean closed;
    public final HttpStreamCodec exchange;
    public final DelegatingTimeout timeout;

    public ChunkedSink(HttpStreamCodec exchange) {
        this.exchange = exchange;
        // The timeout wraps the underlying sink's own timeout, so close can swap it out without
        // touching the sink.
        this.timeout = new DelegatingTimeout(((BufferedByteSink) exchange.channel.sink).sink.timeout());
    }

    @Override
    public final IoTimeout timeout() {
        return this.timeout;
    }

    @Override
    public final void write(Buffer source, long byteCount) {
        if (!this.closed) {
            // An empty write is skipped because a zero-size chunk would mark the end of the body;
            // for example, a 255-byte write gets the header ff followed by CRLF.
            if (byteCount == 0) {
                return;
            }
            BufferedByteSink bufferedSink = (BufferedByteSink) this.exchange.channel.sink;
            if (!bufferedSink.closed) {
                // Chunk header: size in hex followed by CRLF, then the data and CRLF.
                bufferedSink.buffer.writeHex(byteCount);
                bufferedSink.emit();
                bufferedSink.writeText("\r\n");
                bufferedSink.write(source, byteCount);
                bufferedSink.writeText("\r\n");
                return;
            }
            Platform.fail("closed");
            return;
        }
        Platform.fail("closed");
    }

    @Override
    public final synchronized void close() {
        // A second close returns early, so the terminating chunk is written only once.
        if (this.closed) {
            return;
        }
        this.closed = true;
        BufferedByteSink bufferedSink = (BufferedByteSink) this.exchange.channel.sink;
        // Terminating zero-length chunk.
        bufferedSink.writeText("0\r\n\r\n");
        bufferedSink.flush();
        DelegatingTimeout timeout = this.timeout;
        IoTimeout delegate = timeout.delegate;
        // NONE is swapped in before the old delegate is cleared, so later timeout calls on this
        // sink stop reaching the underlying timeout.
        timeout.delegate = IoTimeout.NONE;
        delegate.clearDeadline();
        delegate.clearTimeout();
        this.exchange.state = 3;
    }

    @Override
    public final synchronized void flush() {
        if (this.closed) {
            return;
        }
        ((BufferedByteSink) this.exchange.channel.sink).flush();
    }
}
