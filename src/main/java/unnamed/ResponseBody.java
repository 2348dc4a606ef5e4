package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * okhttp's ResponseBody: the content type and length of a reply and its bytes, streamed from the
 * connection. A body made by Response.peekBody also holds its bytes in source.
 */
public class ResponseBody implements Closeable {
    public final MediaType contentType;
    public final long contentLength;
    public final Buffer source;
    InputStream stream;
    private ResponseStream opened;

    public ResponseBody(MediaType contentType, long contentLength, Buffer source, InputStream stream) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.source = source;
        this.stream = stream;
    }

    public MediaType contentType() {
        return this.contentType;
    }

    // -1 when unknown.
    public long contentLength() {
        return this.contentLength;
    }

    public synchronized ResponseStream source() {
        if (this.opened == null) {
            this.opened = new ResponseStream(this.stream);
        }
        return this.opened;
    }

    @Override
    public void close() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
        } catch (IOException ignored) {
            // Closing only releases the connection; a failure there changes nothing for the caller.
        }
    }
}
