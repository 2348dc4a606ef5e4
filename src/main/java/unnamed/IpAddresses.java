package unnamed;

import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * okhttp's host name helpers: PATTERN tells a text that may be an IP address from a host name,
 * and canonicalize gives the one form a host is compared in.
 */
public final class IpAddresses {
    public static final Regex PATTERN = new Regex(Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)"));

    private static final Pattern IPV6_TEXT = Pattern.compile("[0-9a-fA-F:.]+");
    private static final Pattern IPV4_TEXT = Pattern.compile("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}");

    private IpAddresses() {
    }

    /**
     * IPv6 literals (bracketed or not) become the address's standard text, with IPv4-mapped ones
     * as IPv4; dotted IPv4 loses leading zeros; names are lower-cased ASCII (IDNA). Returns null
     * for text that is none of these.
     */
    public static String canonicalize(String host) {
        if (host.contains(":")) {
            String literal = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
            if (!IPV6_TEXT.matcher(literal).matches()) {
                return null;
            }
            try {
                // Text with a colon is parsed as an IPv6 literal; no lookup happens.
                return InetAddress.getByName(literal).getHostAddress();
            } catch (UnknownHostException e) {
                return null;
            }
        }
        if (host.matches("[0-9.]+")) {
            if (!IPV4_TEXT.matcher(host).matches()) {
                return null;
            }
            StringBuilder canonical = new StringBuilder();
            for (String part : host.split("\\.")) {
                int value = Integer.parseInt(part);
                if (value > 255) {
                    return null;
                }
                canonical.append(canonical.length() == 0 ? "" : ".").append(value);
            }
            return canonical.toString();
        }
        String ascii;
        try {
            ascii = IDN.toASCII(host).toLowerCase(Locale.US);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (ascii.isEmpty()) {
            return null;
        }
        for (int i = 0; i < ascii.length(); i++) {
            char c = ascii.charAt(i);
            if (c <= ' ' || c >= 0x7f || " #%/:?@[\\]".indexOf(c) != -1) {
                return null;
            }
        }
        return ascii;
    }
}
