/*
 * Collects writes in its own Buffer and, after each write, forwards only the largest multiple of
 * 8192 bytes to the wrapped sink, keeping the remainder until emit, flush or close send it. Writes
 * and emit after close throw IllegalStateException.
 */
package unnamed;

/**
 * okio's RealBufferedSink: collects writes in buffer and passes them on to sink in 8 KiB blocks,
 * or all at once on emit, flush and close.
 */
public final class BufferedByteSink implements DataSink {
    public final DataSink sink;
    public final Buffer buffer = new Buffer();
    public boolean closed;

    public BufferedByteSink(DataSink sink) {
        this.sink = sink;
    }

    private void emitCompleteBlocks() {
        // Rounds down to whole blocks: with 20000 bytes buffered, 16384 are written and 3616 stay.
        long complete = this.buffer.size - this.buffer.size % 8192L;
        if (complete > 0L) {
            this.sink.write(this.buffer, complete);
        }
    }

    @Override
    public void write(Buffer source, long byteCount) {
        if (this.closed) {
            throw new IllegalStateException("closed");
        }
        this.buffer.write(source, byteCount);
        emitCompleteBlocks();
    }

    public BufferedByteSink writeText(String text) {
        if (this.closed) {
            throw new IllegalStateException("closed");
        }
        this.buffer.writeUtf8(text);
        emitCompleteBlocks();
        return this;
    }

    public BufferedByteSink emit() {
        if (this.closed) {
            throw new IllegalStateException("closed");
        }
        if (this.buffer.size > 0L) {
            this.sink.write(this.buffer, this.buffer.size);
        }
        return this;
    }

    @Override
    public void flush() {
        emit();
        this.sink.flush();
    }

    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        // The remainder goes out before closing; even if that write throws, the finally block sets
        // closed and closes the inner sink, so a second close returns at once.
        try {
            if (this.buffer.size > 0L) {
                this.sink.write(this.buffer, this.buffer.size);
            }
        } finally {
            this.closed = true;
            this.sink.close();
        }
    }

    @Override
    public IoTimeout timeout() {
        return this.sink.timeout();
    }
}
