package unnamed;

import android.net.http.X509TrustManagerExtensions;

import javax.net.ssl.X509TrustManager;

/**
 * okhttp's AndroidCertificateChainCleaner: cleans chains with the platform's
 * X509TrustManagerExtensions for the given trust manager.
 */
public final class ExtensionCleaner extends CertificateChainCleaner {
    public final X509TrustManager trustManager;
    public final X509TrustManagerExtensions extensions;

    public ExtensionCleaner(X509TrustManager trustManager, X509TrustManagerExtensions extensions) {
        this.trustManager = trustManager;
        this.extensions = extensions;
    }
}
