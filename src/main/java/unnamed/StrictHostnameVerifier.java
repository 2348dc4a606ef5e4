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

/**
 * Matches hostnames only against subject alternative names of the leaf certificate.
 */
public final class StrictHostnameVerifier implements HostnameVerifier {
    public static final StrictHostnameVerifier INSTANCE = new StrictHostnameVerifier();

    /**
     * Type 2 selects DNS names and type 7 IP addresses, per the X.509 GeneralName tags. Returns an
     * empty list when there are none or the extension cannot be parsed.
     */
    public static List getSubjectAltNames(X509Certificate x509Certificate, int i) {
        try {
            Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames != null) {
                List<String> arrayList = new ArrayList<>();
                for (List<?> list : subjectAlternativeNames) {
                    if (list != null) {
                        if (list.size() >= 2) {
                            if (FileUtils.areEqual(list.get(0), i)) {
                                Object obj = list.get(1);
                                if (obj == null) {
                                    continue;
                                }
                                arrayList.add((String) obj);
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
    public static boolean isAsciiOnly(String str) {
        int length = str.length();
        int endIndex = str.length();
        if (endIndex < 0) {
            Require.fail(Texts.surround(endIndex, "endIndex < beginIndex: ", " < 0"));
            return false;
        }
        if (endIndex > str.length()) {
            ArgumentChecks.failRange("endIndex > string.length: ", endIndex, " > ", str.length());
            return false;
        }
        int i = 0;
        long j = 0;
        while (i < length) {
            char charAt = str.charAt(i);
            if (charAt < '\u0080') {
                j++;
            } else {
                long j2;
                // Counts UTF-8 bytes per char. For example, "café" gives 5 bytes for 4 chars, so
                // it is not ASCII.
                if (charAt < '\u0800') {
                    j2 = 2;
                } else if (charAt < '\ud800' || charAt > '\udfff') {
                    j2 = 3;
                } else {
                    // A valid surrogate pair counts 4 bytes for two chars. A lone surrogate counts
                    // as one byte.
                    int i2 = i + 1;
                    char charAt2 = i2 < length ? str.charAt(i2) : (char) 0;
                    if (charAt > '\udbff' || charAt2 < '\udc00' || charAt2 > '\udfff') {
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

    public static boolean matchesHostname(X509Certificate x509Certificate, String str) {
        str.getClass();
        boolean z = false;
        String str3;
        // IP literals are canonicalized and compared only with IP-address entries. A literal that
        // cannot be canonicalized never matches.
        if (IpAddresses.PATTERN.matches(str)) {
            str = IpAddresses.canonicalize(str);
            if (str == null) {
                return false;
            }
            List subjectAltNames = getSubjectAltNames(x509Certificate, 7);
            if (subjectAltNames.isEmpty()) {
                return false;
            }
            Iterable<String> iterable = subjectAltNames;
            for (String str22 : iterable) {
                if (str.equals(IpAddresses.canonicalize(str22))) {
                    z = true;
                    break;
                }
            }
            if (z) {
                return true;
            }
        } else {
            // Only ASCII names are lower-cased. Other names are compared exactly as given.
            if (isAsciiOnly(str)) {
                Locale locale2 = Locale.US;
                locale2.getClass();
                str3 = str.toLowerCase(locale2);
                str3.getClass();
            } else {
                str3 = str;
            }
            List<String> subjectAltNames2 = getSubjectAltNames(x509Certificate, 2);
            if (subjectAltNames2.isEmpty()) {
                return false;
            }
            for (String str23 : subjectAltNames2) {
                // Empty names, names starting with a dot and names ending in ".." never match,
                // whether hostname or certificate entry.
                if (!(str3.length() == 0 || PathChecks.startsWith(str3, ".", false) || str3.endsWith("..") || str23 == null || str23.length() == 0 || PathChecks.startsWith(str23, ".", false))) {
                    if (!str23.endsWith("..")) {
                        String str4 = ".";
                        // Both sides get a trailing dot, so "example.com" and "example.com."
                        // compare equal.
                        String concat = str3.endsWith(".") ? str3 : str3.concat(str4);
                        if (!str23.endsWith(".")) {
                            str23 = str23.concat(str4);
                        }
                        if (isAsciiOnly(str23)) {
                            Locale locale3 = Locale.US;
                            locale3.getClass();
                            str23 = str23.toLowerCase(locale3);
                            str23.getClass();
                        }
                        if (!PathUtils.contains(str23, "*", false)) {
                            if (concat.equals(str23)) {
                                return true;
                            }
                        } else if (PathChecks.startsWith(str23, "*.", false) && PathUtils.indexOf(str23, '*', 1, 4) == -1 && concat.length() >= str23.length() && !"*.".equals(str23)) {
                            String substring = str23.substring(1);
                            if (concat.endsWith(substring)) {
                                // For "*.example.com.", the hostname "a.example.com." leaves the
                                // prefix "a" and matches. "a.b.example.com." leaves "a.b", which
                                // holds a dot, and does not.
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
    public final boolean verify(String str, SSLSession sSLSession) {
        str.getClass();
        sSLSession.getClass();
        // Non-ASCII hostnames are rejected outright. An unverified peer raises
        // SSLPeerUnverifiedException, an SSLException, and so yields false.
        if (isAsciiOnly(str)) {
            try {
                Certificate certificate = sSLSession.getPeerCertificates()[0];
                certificate.getClass();
                return matchesHostname((X509Certificate) certificate, str);
            } catch (SSLException unused) {
            }
        }
        return false;
    }
}
