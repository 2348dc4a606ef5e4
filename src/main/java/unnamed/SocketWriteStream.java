package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * okio's sink over a java.net.Socket's output, for the socket held by a kind-1 CallDispatcher
 * (executor is the socket, buffer counts the closed directions). The socket closes when both of
 * its directions are closed.
 */
public final class SocketWriteStream implements DataSink {
    public final CallDispatcher socket;
    private final IoTimeout timeout = new IoTimeout();
    private boolean closed;

    public SocketWriteStream(CallDispatcher socket) {
        this.socket = socket;
    }

    private OutputStream output() throws IOException {
        return ((Socket) this.socket.executor).getOutputStream();
    }

    @Override
    public void write(Buffer source, long byteCount) {
        try {
            output().write(source.readByteArray(byteCount));
        } catch (IOException e) {
            throw SocketWriteStream.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public void flush() {
        try {
            output().flush();
        } catch (IOException e) {
            throw SocketWriteStream.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public synchronized void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        try {
            Socket socket = (Socket) this.socket.executor;
            if (((AtomicInteger) this.socket.buffer).incrementAndGet() == 2) {
                socket.close();
            } else if (!socket.isClosed()) {
                socket.shutdownOutput();
            }
        } catch (IOException e) {
            throw SocketWriteStream.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public IoTimeout timeout() {
        return this.timeout;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
