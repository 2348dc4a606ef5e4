package unnamed;

/**
 * okio's hex digit decoder.
 */
public final class HexUtils {
    private HexUtils() {
    }

    // The value of a hex digit in either case, or -1 for any other char.
    public static int decodeHexDigit(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
