// Stand-in for the certificates of the servers that this machine stands in for (account,
// updates, IP lookup): one self-signed certificate for "localhost" in stubs/localhost.p12
// (password "changeit"). The stand-in servers present it, and trustLocalhost adds it to the
// trust store of the phone this process stands in for.
package app.sydator.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class LocalTls {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private LocalTls() {}

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/localhost.p12")) {
            store.load(input, PASSWORD);
        }
        return store;
    }

    /** The TLS context of a stand-in server: it presents the localhost certificate. */
    public static SSLContext serverContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Makes HTTPS connections of this process trust the localhost certificate besides the usual ones. */
    public static void trustLocalhost() throws Exception {
        TrustManagerFactory local = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        local.init(keyStore());
        TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        system.init((KeyStore) null);
        X509TrustManager localTrust = (X509TrustManager) local.getTrustManagers()[0];
        X509TrustManager systemTrust = (X509TrustManager) system.getTrustManagers()[0];
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                systemTrust.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                try {
                    localTrust.checkServerTrusted(chain, authType);
                } catch (java.security.cert.CertificateException e) {
                    systemTrust.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return systemTrust.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {both}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
