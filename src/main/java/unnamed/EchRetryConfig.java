package unnamed;

import java.util.regex.Pattern;

/**
 * okhttp's ECH retry: the configuration and public host name to retry a rejected ECH handshake
 * with. listener matches names whose last label is all digits or 0x-hex, which ECH forbids as a
 * public name because they read as IPv4 addresses.
 */
public final class EchRetryConfig {
    public static final Regex NUMERIC_LAST_LABEL = new Regex(Pattern.compile("(?:.*\\.)?(?:[0-9]+|0[xX][0-9a-fA-F]*)\\.?"));

    public final EchConfigSource retryConfig;
    public final String publicHostname;

    public EchRetryConfig(EchConfigSource retryConfig, String publicHostname) {
        this.retryConfig = retryConfig;
        this.publicHostname = publicHostname;
    }
}
