package unnamed;

import java.util.regex.Matcher;

/**
 * One match of a regular expression in input (Kotlin's MatcherMatchResult); the matcher stays
 * positioned on that match.
 */
public final class MatcherHolder {
    public final Matcher matcher;
    public final CharSequence input;

    public MatcherHolder(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
