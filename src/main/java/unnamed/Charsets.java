package unnamed;

import java.nio.charset.Charset;

/**
 * The charsets Kotlin code names as constants (kotlin.text.Charsets).
 */
public final class Charsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset US_ASCII = Charset.forName("US-ASCII");

    private Charsets() {
    }
}
