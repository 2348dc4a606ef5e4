package unnamed;

import java.util.regex.Pattern;

/**
 * A compiled regular expression (Kotlin's Regex); nativePattern is the Java pattern behind it.
 */
public final class Regex {
    public final Pattern nativePattern;

    public Regex(Pattern nativePattern) {
        this.nativePattern = nativePattern;
    }

    // Whether the whole input matches.
    public boolean matches(CharSequence input) {
        return this.nativePattern.matcher(input).matches();
    }
}
