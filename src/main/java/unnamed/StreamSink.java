/*
 * Outgoing data side of one multiplexed stream: writes collect in a local Buffer and go out as
 * data frames on the stream's connection, limited by the stream's writeLimit window. write passes
 * chunks on once 16384 bytes are buffered, flush drains everything, and close drains with the
 * final flag set or sends an empty final frame. The stream object serves as lock and monitor:
 * emitBuffer waits on it for window space, and the notifyAll in close wakes those waiters.
 */
package unnamed;

import java.io.InterruptedIOException;
import java.util.TimeZone;

public final class StreamSink implements DataSink {
    /**
     * Guarded by the stream's monitor; once set, waiting emitBuffer calls stop waiting.
     */
    public boolean closed;
    public final DataStream stream;
    /**
     * When true, emitBuffer does not wait for window space.
     */
    public final boolean finished;
    public final Buffer buffer;

    public StreamSink(DataStream stream, boolean finished) {
        this.stream = stream;
        this.finished = finished;
        buffer = new Buffer();
    }

    @Override
    public final IoTimeout timeout() {
        return stream.writeTimeout;
    }

    @Override
    public final void write(Buffer source, long byteCount) {
        TimeZone utc = TimeZones.UTC;
        Buffer buffer = this.buffer;
        buffer.write(source, byteCount);
        // Sends only while 16384 or more bytes are buffered, so a smaller tail stays for the next
        // write, flush or close.
        while (buffer.size >= 16384L) {
            emitBuffer(false);
        }
    }

    @Override
    public final void close() {
        DataStream stream = this.stream;
        TimeZone utc = TimeZones.UTC;
        boolean noError;
        synchronized (stream) {
            if (closed) {
                return;
            }
            noError = stream.getErrorCode() == null;
        }
        // Drains with outFinished true so the chunk that empties the buffer carries the final
        // flag.
        if (!stream.sink.finished) {
            if (buffer.size > 0L) {
                while (buffer.size > 0L) {
                    emitBuffer(true);
                }
            } else if (noError) {
                // Sends an empty final frame.
                stream.connection.writeData(stream.streamId, true, null, 0L);
            }
        }
        synchronized (stream) {
            closed = true;
            stream.notifyAll();
        }
        this.stream.connection.writer.flush();
        this.stream.cancelIfNeeded();
    }

    // Writes as much buffered data as the stream's write limit allows, waiting while it is exhausted.
    public final void emitBuffer(boolean outFinished) {
        try {
            DataStream stream = this.stream;
            long toWrite;
            boolean last;
            synchronized (stream) {
                stream.writeTimeout.enter();
                try {
                    // Waits while the window is used up, unless the sink is finished or closed or
                    // the stream has an error; the write timeout covers the wait.
                    while (stream.bytesWritten >= stream.writeLimit && !finished && !closed
                            && stream.getErrorCode() == null) {
                        try {
                            stream.wait();
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag before turning the interrupt into
                            // InterruptedIOException.
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }
                } finally {
                    stream.writeTimeout.exit();
                }
                stream.ensureWritable();
                // For example, writeLimit 65535, bytesWritten 60000 and 16384 buffered give
                // toWrite 5535, so last stays false and the rest waits for more window.
                toWrite = Math.min(stream.writeLimit - stream.bytesWritten, buffer.size);
                // Reserved under the lock before the unlocked write, so concurrent senders cannot
                // overspend the window.
                stream.bytesWritten += toWrite;
                last = outFinished && toWrite == buffer.size;
            }
            // The network write happens outside the stream lock, under the write timeout.
            this.stream.writeTimeout.enter();
            try {
                DataStream current = this.stream;
                current.connection.writeData(current.streamId, last, buffer, toWrite);
            } finally {
                this.stream.writeTimeout.exit();
            }
        } catch (Throwable t) {
            // Lets InterruptedIOException and other I/O failures reach the caller as they are, not
            // wrapped.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void flush() {
        DataStream stream = this.stream;
        TimeZone utc = TimeZones.UTC;
        synchronized (stream) {
            stream.ensureWritable();
        }
        // Flushes the connection writer after every chunk, not only at the end.
        while (buffer.size > 0L) {
            emitBuffer(false);
            this.stream.connection.writer.flush();
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, so the original throwable itself is thrown and
        // no RuntimeException is ever returned.
        throw (T) thrown;
    }
}
