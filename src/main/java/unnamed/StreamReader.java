/*
 * Fills a new array of length bytes by reading in a loop, because a single read may return fewer
 * bytes than asked for.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * profileinstaller's Encoding.read: exactly length bytes of a stream.
 */
public abstract class StreamReader {
    public static byte[] readBytes(InputStream input, int length) throws IOException {
        byte[] bytes = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = input.read(bytes, offset, length - offset);
            // The stream ending early fails; for example, a length of 10 with only 6 bytes left
            // throws.
            if (read < 0) {
                throw new IllegalStateException("Not enough bytes to read: " + length);
            }
            offset += read;
        }
        return bytes;
    }
}
