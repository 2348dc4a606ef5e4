/*
 * Version-string helpers: a separator pattern, a leading-digit parser and a guard for unreachable
 * code.
 */
package unnamed;

import java.util.regex.Pattern;

public abstract class VersionUtils {

    /**
     * Matches one separator character: '-', '_', '.', '/', ';' or ':'.
     */
    public static final Pattern SEPARATOR_PATTERN = Pattern.compile("[-_./;:]");

    // Parses the leading decimal digits of the string; stops at the first non-digit.
    public static int parseLeadingInt(String text) {
        int length = text.length();
        int result = 0;
        int i = 0;
        while (i < length) {
            int c = text.charAt(i);
            if (c > '9' || c < '0') {
                break;
            }
            // Each digit shifts the total one place: "42b" gives 4, then 4*10+2 = 42, and stops at
            // 'b'; an empty or non-digit start gives 0.
            result = (result * 10) + (c - '0');
            i++;
        }
        return result;
    }

    public static final void throwUnreachable() {
        throw new RuntimeException("Internal error: this code path should never get executed");
    }
}
