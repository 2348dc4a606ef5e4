package unnamed;

/**
 * okhttp's RequestBody over a byte array: the first byteCount bytes of content, sent with
 * contentType (null sends no Content-Type).
 */
public final class ByteRequestBody extends RequestBody {
    public final MediaType contentType;
    public final int byteCount;
    public final byte[] content;

    public ByteRequestBody(MediaType contentType, int byteCount, byte[] content) {
        this.contentType = contentType;
        this.byteCount = byteCount;
        this.content = content;
    }
}
