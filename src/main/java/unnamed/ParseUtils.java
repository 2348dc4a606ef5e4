package unnamed;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * okhttp's parsing helpers: the Content-Type parser behind MediaType and the check for characters
 * that may not appear in a header value.
 */
public final class ParseUtils {
    private static final String TOKEN = "([a-zA-Z0-9!#$%&'*+.^_`{|}~-]+)";
    private static final Pattern TYPE_SUBTYPE = Pattern.compile(TOKEN + "/" + TOKEN);
    private static final Pattern PARAMETER = Pattern.compile(";\\s*(?:" + TOKEN + "=(?:" + TOKEN + "|\"([^\"]*)\"))?");

    private ParseUtils() {
    }

    // Only tab and printable ASCII (space to '~') are safe.
    public static boolean isUnsafeChar(char c) {
        return c != '\t' && (c < ' ' || c > '~');
    }

    /**
     * Parses "type/subtype" followed by ";name=value" parameters; throws IllegalArgumentException
     * for anything else, or for two different charset parameters.
     */
    public static MediaType parseContentType(String text) {
        Matcher typeSubtype = TYPE_SUBTYPE.matcher(text);
        if (!typeSubtype.lookingAt()) {
            throw new IllegalArgumentException("No subtype found for: \"" + text + "\"");
        }
        String type = typeSubtype.group(1).toLowerCase(Locale.US);
        String subtype = typeSubtype.group(2).toLowerCase(Locale.US);
        String charset = null;
        Matcher parameter = PARAMETER.matcher(text);
        int s = typeSubtype.end();
        while (s < text.length()) {
            parameter.region(s, text.length());
            if (!parameter.lookingAt()) {
                throw new IllegalArgumentException("Parameter is not formatted correctly: \"" + text.substring(s) + "\" for: \"" + text + "\"");
            }
            String name = parameter.group(1);
            if (name != null && name.equalsIgnoreCase("charset")) {
                String value = parameter.group(2) != null ? parameter.group(2) : parameter.group(3);
                if (charset != null && !value.equalsIgnoreCase(charset)) {
                    throw new IllegalArgumentException("Multiple charsets defined: \"" + charset + "\" and: \"" + value + "\" for: \"" + text + "\"");
                }
                charset = value;
            }
            s = parameter.end();
        }
        return new MediaType(text, type, subtype, charset);
    }
}
