package unnamed;

import java.util.Base64;

/**
 * okio's ByteString: an immutable run of bytes (here mostly an ECH configuration). utf8 caches the
 * text it was encoded from, if any.
 */
public final class EchConfigSource {
    public static final EchConfigSource EMPTY = new EchConfigSource(new byte[0]);

    public final byte[] data;
    public String utf8;

    public EchConfigSource(byte[] data) {
        this.data = data;
    }

    public int size() {
        return this.data.length;
    }

    public byte[] toByteArray() {
        return this.data.clone();
    }

    public String base64() {
        return Base64.getEncoder().encodeToString(this.data);
    }
}
