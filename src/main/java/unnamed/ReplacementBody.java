package unnamed;

/**
 * okhttp's stand-in body for a response whose real body was taken away: it keeps the content type
 * and length, and reading it fails.
 */
public final class ReplacementBody extends ResponseBody {
    public ReplacementBody(MediaType contentType, long contentLength) {
        super(contentType, contentLength, null, null);
    }

    @Override
    public ResponseStream source() {
        throw new IllegalStateException("Unreadable ResponseBody: only its content type and length were kept.");
    }
}
