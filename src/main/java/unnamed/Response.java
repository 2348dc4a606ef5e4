package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * okhttp's Response: status code, headers (looked up without case; the last value of a repeated
 * header wins) and body of a reply. Closing it closes the body and ends the call's timeout.
 */
public final class Response implements Closeable {
    final Call call;
    public final int code;
    public final boolean successful;
    public final Map<String, String> headers;
    public final ResponseBody body;

    public Response(Call call, int code, Map<String, String> headers, ResponseBody body) {
        this.call = call;
        this.code = code;
        this.successful = code >= 200 && code < 300;
        this.headers = headers;
        this.body = body;
    }

    /**
     * Reads the rest of the body into memory and returns it as a separate body; this response's
     * body then reads the same bytes from memory.
     */
    public ResponseBody peekBody() {
        try {
            InputStream input = this.body.stream;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (input != null) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) >= 0) {
                    out.write(chunk, 0, read);
                }
                input.close();
            }
            byte[] bytes = out.toByteArray();
            this.body.stream = new ByteArrayInputStream(bytes);
            Buffer buffer = new Buffer();
            for (byte b : bytes) {
                buffer.writeByte(b);
            }
            return new ResponseBody(this.body.contentType, bytes.length, buffer, new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            throw Response.<RuntimeException>sneakyThrow(e);
        }
    }

    public ResponseBuilder toBuilder() {
        return new ResponseBuilder(this);
    }

    @Override
    public void close() {
        if (this.body != null) {
            this.body.close();
        }
        this.call.timeout.exit();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
