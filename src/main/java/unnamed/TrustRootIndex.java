package unnamed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * okhttp's BasicTrustRootIndex: the trusted CA certificates indexed by subject. A certificate's
 * issuer is the CA with its issuer name whose key verifies its signature.
 */
public final class TrustRootIndex implements TrustRootFinder {
    public final Map<X500Principal, List<X509Certificate>> subjectToCaCerts = new LinkedHashMap<>();

    public TrustRootIndex(X509Certificate[] caCerts) {
        for (X509Certificate caCert : caCerts) {
            List<X509Certificate> certs = this.subjectToCaCerts.get(caCert.getSubjectX500Principal());
            if (certs == null) {
                certs = new ArrayList<>(1);
                this.subjectToCaCerts.put(caCert.getSubjectX500Principal(), certs);
            }
            certs.add(caCert);
        }
    }

    @Override
    public X509Certificate findTrustedCert(X509Certificate cert) {
        List<X509Certificate> subjectCaCerts = this.subjectToCaCerts.get(cert.getIssuerX500Principal());
        if (subjectCaCerts == null) {
            return null;
        }
        for (X509Certificate caCert : subjectCaCerts) {
            PublicKey publicKey = caCert.getPublicKey();
            try {
                cert.verify(publicKey);
                return caCert;
            } catch (Exception notThisOne) {
                // Same name, different key: keep looking.
            }
        }
        return null;
    }
}
