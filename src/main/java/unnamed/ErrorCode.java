package unnamed;

/**
 * okhttp's http2 ErrorCode: why a stream or connection was closed.
 */
public enum ErrorCode {
    PROTOCOL_ERROR,
    CANCEL
}
