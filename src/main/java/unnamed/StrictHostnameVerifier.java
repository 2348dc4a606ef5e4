/*
 * Checks that a TLS peer certificate is valid for a host name using only its subject alternative
 * names. IP-address hosts are compared with IP entries after both sides are canonicalized. Other
 * hosts are compared with DNS entries, lowercased when ASCII, and a wildcard is allowed only as
 * the whole left-most label. verify rejects non-ASCII host names and checks only the first peer
 * certificate. The subject's common name is not read, so a certificate without alternative names
 * does not match.
 */
package unnamed;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class StrictHostnameVerifier implements HostnameVerifier {
    public static final StrictHostnameVerifier INSTANCE = new StrictHostnameVerifier();

    /**
     * type is the X.509 GeneralName tag matched against each entry's first element: 2 for DNS
     * names and 7 for IP addresses. An absent extension or a parsing failure gives an empty list.
     */
    public static List getSubjectAltNames(X509Certificate x509Certificate, int type) {
        try {
            Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames != null) {
                List<String> arrayList = new ArrayList<>();
                for (List<?> list : subjectAlternativeNames) {
                    if (list != null) {
                        if (list.size() >= 2) {
                            if (FileUtils.areEqual(list.get(0), type)) {
                                Object name = list.get(1);
                                if (name == null) {
                                    continue;
                                }
                                // For DNS and IP entries the JDK supplies the name as a String, so
                                // the cast holds for the two tags used here.
                                arrayList.add((String) name);
                            }
                        }
                    }
                }
                return arrayList;
            }
        } catch (CertificateParsingException unused) {
        }
        return EmptyLists.LIST;
    }

    // True when the UTF-8 byte length equals the character count, i.e. the text is plain ASCII.
    public static boolean isAsciiOnly(String text) {
        // Counts UTF-8 bytes per char: 1 below U+0080, 2 below U+0800, 3 otherwise, 4 for a valid
        // surrogate pair (two chars) and 1 for a lone surrogate. E.g. "abc" gives 3 and 3 bytes,
        // so true, while "é" gives length 1 and 2 bytes, so false.
        int length = text.length();
        int endIndex = text.length();
        if (endIndex < 0) {
            Require.fail(Texts.surround(endIndex, "endIndex < beginIndex: ", " < 0"));
            return false;
        }
        if (endIndex > text.length()) {
            ArgumentChecks.failRange("endIndex > string.length: ", endIndex, " > ", text.length());
            return false;
        }
        int i = 0;
        long j = 0;
        while (i < length) {
            char charAt = text.charAt(i);
            if (charAt < '\u0080') {
                j++;
            } else {
                long j2;
                if (charAt < '\u0800') {
                    j2 = 2;
                } else if (charAt < '\ud800' || charAt > '\udfff') {
                    j2 = 3;
                } else {
                    int i2 = i + 1;
                    char nextChar = i2 < length ? text.charAt(i2) : (char) 0;
                    if (charAt > '\udbff' || nextChar < '\udc00' || nextChar > '\udfff') {
                        j++;
                        i = i2;
                    } else {
                        j += 4;
                        i += 2;
                    }
                    continue;
                }
                j += j2;
            }
            i++;
        }
        return length == ((int) j);
    }

    public static boolean matchesHostname(X509Certificate x509Certificate, String hostname) {
        hostname.getClass();
        boolean matched = false;
        String host;
        // An IP literal that canonicalizes to null cannot match anything.
        if (IpAddresses.PATTERN.matches(hostname)) {
            hostname = IpAddresses.canonicalize(hostname);
            if (hostname == null) {
                return false;
            }
            List subjectAltNames = getSubjectAltNames(x509Certificate, 7);
            if (subjectAltNames.isEmpty()) {
                return false;
            }
            Iterable<String> iterable = subjectAltNames;
            for (String altName : iterable) {
                // Each alternative name is canonicalized the same way before the equality test.
                if (hostname.equals(IpAddresses.canonicalize(altName))) {
                    matched = true;
                    break;
                }
            }
            if (matched) {
                return true;
            }
        } else {
            // Lowercasing with Locale.US keeps case folding independent of the default locale;
            // non-ASCII names keep their case.
            if (isAsciiOnly(hostname)) {
                Locale locale2 = Locale.US;
                locale2.getClass();
                host = hostname.toLowerCase(locale2);
                host.getClass();
            } else {
                host = hostname;
            }
            List<String> dnsNames = getSubjectAltNames(x509Certificate, 2);
            if (dnsNames.isEmpty()) {
                return false;
            }
            for (String altName : dnsNames) {
                // Empty names, names starting with a dot and names ending in two dots are skipped,
                // both for the host and for each alternative name.
                if (!(host.length() == 0 || PathChecks.startsWith(host, ".", false) || host.endsWith("..") || altName == null || altName.length() == 0 || PathChecks.startsWith(altName, ".", false))) {
                    if (!altName.endsWith("..")) {
                        String dot = ".";
                        // Both names get a trailing dot, so "example.com" and "example.com."
                        // compare as the same name.
                        String concat = host.endsWith(".") ? host : host.concat(dot);
                        if (!altName.endsWith(".")) {
                            altName = altName.concat(dot);
                        }
                        if (isAsciiOnly(altName)) {
                            Locale locale3 = Locale.US;
                            locale3.getClass();
                            altName = altName.toLowerCase(locale3);
                            altName.getClass();
                        }
                        // Without a star the match is exact, e.g. host "api.example.com." equals
                        // alternative name "api.example.com.".
                        if (!PathUtils.contains(altName, "*", false)) {
                            if (concat.equals(altName)) {
                                return true;
                            }
                        } else if (PathChecks.startsWith(altName, "*.", false) && PathUtils.indexOf(altName, '*', 1, 4) == -1 && concat.length() >= altName.length() && !"*.".equals(altName)) {
                            // Only reached for a name starting with "*." that has no other star
                            // from index 1, is not "*." alone, and is no longer than the host.
                            String substring = altName.substring(1);
                            if (concat.endsWith(substring)) {
                                // E.g. host "a.example.com." with "*.example.com.": the suffix
                                // ".example.com." leaves the prefix "a", which has no dot, so it
                                // matches; host "b.a.example.com." leaves "b.a", which has a dot,
                                // and fails.
                                int length = concat.length() - substring.length();
                                // The wildcard covers exactly one label.
                                if (length <= 0 || PathUtils.lastIndexOf(concat, '.', length - 1, 4) == -1) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final boolean verify(String hostname, SSLSession sSLSession) {
        hostname.getClass();
        sSLSession.getClass();
        // Non-ASCII host names are rejected before any certificate is read, so internationalized
        // names must arrive in ASCII form.
        if (isAsciiOnly(hostname)) {
            try {
                // The first certificate is the peer's own; an SSLException, such as an unverified
                // peer, ends in false.
                Certificate certificate = sSLSession.getPeerCertificates()[0];
                certificate.getClass();
                return matchesHostname((X509Certificate) certificate, hostname);
            } catch (SSLException unused) {
            }
        }
        return false;
    }
}
