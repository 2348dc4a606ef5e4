package unnamed;

import java.util.regex.Pattern;

/**
 * A compiled regular expression (Kotlin's Regex) that tests whole inputs.
 */
public final class Listener {
    public final Pattern pattern;

    public Listener(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /** True when the entire input matches. */
    public boolean matches(CharSequence input) {
        return pattern.matcher(input).matches();
    }
}
