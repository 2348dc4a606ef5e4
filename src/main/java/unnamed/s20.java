package unnamed;

import java.util.regex.Pattern;

/**
 * A compiled regular expression (Kotlin's Regex); b is the Java pattern behind it.
 */
public final class s20 {
    public final Pattern b;

    public s20(Pattern b) {
        this.b = b;
    }

    // Whether the whole input matches.
    public boolean matches(CharSequence input) {
        return this.b.matcher(input).matches();
    }
}
