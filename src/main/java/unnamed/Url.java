package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * okhttp's HttpUrl: an http or https URL and its host. It prints as the text it was parsed from.
 */
public final class Url {
    public final String url;
    public final String host;

    // Throws IllegalArgumentException for anything but an http or https URL with a host.
    public Url(String url) {
        URL parsed;
        try {
            parsed = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Expected URL scheme 'http' or 'https' but was '" + url + "'", e);
        }
        String scheme = parsed.getProtocol();
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("Expected URL scheme 'http' or 'https' but was '" + scheme + "'");
        }
        if (parsed.getHost() == null || parsed.getHost().isEmpty()) {
            throw new IllegalArgumentException("Invalid URL host: '" + url + "'");
        }
        this.url = url;
        this.host = parsed.getHost();
    }

    @Override
    public String toString() {
        return this.url;
    }
}
