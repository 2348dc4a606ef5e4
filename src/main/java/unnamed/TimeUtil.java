package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client helpers: a timeout in whole seconds as milliseconds, and the charset a body
 * announces with its byte-order mark.
 */
public final class TimeUtil {
    private TimeUtil() {
    }

    /** seconds as milliseconds; negative or too large for an int fails. */
    public static int durationMillis(long seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }
        long millis = seconds * 1000L;
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("timeout too large.");
        }
        return (int) millis;
    }

    /**
     * The charset named by a leading byte-order mark, which is consumed; with no mark, fallback.
     */
    public static Charset selectCharset(Buffer source, Charset fallback) {
        long size = source.size;
        int b0 = size > 0 ? source.getByte(0) & 0xff : -1;
        int b1 = size > 1 ? source.getByte(1) & 0xff : -1;
        int b2 = size > 2 ? source.getByte(2) & 0xff : -1;
        int b3 = size > 3 ? source.getByte(3) & 0xff : -1;
        if (b0 == 0xef && b1 == 0xbb && b2 == 0xbf) {
            source.skip(3);
            return StandardCharsets.UTF_8;
        }
        if (b0 == 0x00 && b1 == 0x00 && b2 == 0xfe && b3 == 0xff) {
            source.skip(4);
            return Charset.forName("UTF-32BE");
        }
        if (b0 == 0xff && b1 == 0xfe && b2 == 0x00 && b3 == 0x00) {
            source.skip(4);
            return Charset.forName("UTF-32LE");
        }
        if (b0 == 0xfe && b1 == 0xff) {
            source.skip(2);
            return StandardCharsets.UTF_16BE;
        }
        if (b0 == 0xff && b1 == 0xfe) {
            source.skip(2);
            return StandardCharsets.UTF_16LE;
        }
        return fallback;
    }
}
