package unnamed;

import java.security.cert.X509Certificate;

/**
 * okhttp's TrustRootIndex: finds the trusted certificate that issued a given certificate.
 */
public interface TrustRootFinder {
    // The trusted issuer of cert, or null if none is trusted.
    X509Certificate findTrustedCert(X509Certificate cert);
}
