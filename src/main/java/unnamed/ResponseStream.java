package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * okio's BufferedSource as a response body is read through it: chunks into a byte array, or the
 * whole thing as an InputStream.
 */
public final class ResponseStream {
    public final InputStream input;

    public ResponseStream(InputStream input) {
        this.input = input;
    }

    // Bytes read, or -1 at the end; I/O failures pass through undeclared.
    public int read(byte[] sink) {
        try {
            return this.input.read(sink);
        } catch (IOException e) {
            throw ResponseStream.<RuntimeException>sneakyThrow(e);
        }
    }

    public InputStream inputStream() {
        return this.input;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
