package unnamed;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * okhttp's Http2Stream, its sending half: the id and connection, the sink that frames its data,
 * the send window (bytesWritten against writeLimit, which the peer's settings grow) and the error
 * that closed it. writeTimeout bounds waits for window and writes.
 */
public final class DataStream {
    public final int streamId;
    public final Http2Connection connection;
    public long bytesWritten;
    public long writeLimit;
    public final StreamSink sink;
    public final WatchdogTimeout writeTimeout = new WatchdogTimeout() {
        @Override
        protected void timedOut() {
            close(ErrorCode.CANCEL, new SocketTimeoutException("timeout"));
        }
    };
    private ErrorCode errorCode;
    private IOException errorException;

    public DataStream(int streamId, Http2Connection connection, boolean outFinished, long writeLimit) {
        this.streamId = streamId;
        this.connection = connection;
        this.writeLimit = writeLimit;
        this.sink = new StreamSink(this, outFinished);
    }

    public synchronized ErrorCode getErrorCode() {
        return this.errorCode;
    }

    // Fails (undeclared IOException) once the sink is closed or finished or the stream has failed.
    public void ensureWritable() {
        IOException failure = null;
        if (this.sink.closed) {
            failure = new IOException("stream closed");
        } else if (this.sink.finished) {
            failure = new IOException("stream finished");
        } else if (this.errorCode != null) {
            failure = this.errorException != null ? this.errorException : new IOException("stream was reset: " + this.errorCode);
        }
        if (failure != null) {
            throw DataStream.<RuntimeException>sneakyThrow(failure);
        }
    }

    // Once nothing more can be sent, the connection forgets the stream.
    public void cancelIfNeeded() {
        boolean open;
        synchronized (this) {
            open = this.errorCode == null && !this.sink.finished && !this.sink.closed;
        }
        if (!open) {
            synchronized (this.connection) {
                this.connection.streams.remove(this.streamId);
            }
        }
    }

    // Closes the stream with code; waiting writers wake and fail. A second close changes nothing.
    public void close(ErrorCode code, IOException cause) {
        synchronized (this) {
            if (this.errorCode != null) {
                return;
            }
            this.errorCode = code;
            this.errorException = cause;
            notifyAll();
        }
        synchronized (this.connection) {
            this.connection.streams.remove(this.streamId);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
