package unnamed;

import android.os.Build;

import java.io.EOFException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/**
 * okhttp's Platform: what the HTTP stack asks of the platform it runs on (TLS extensions, the
 * negotiated protocol, certificate chain cleaning, leak tracking, logging). INSTANCE is
 * AndroidPlatform on Android 10 and later, and these plain defaults otherwise.
 */
public class Defaults {
    public static final Defaults INSTANCE = Build.VERSION.SDK_INT >= 29 ? new AndroidPlatform() : new Defaults();

    private static final Logger logger = Logger.getLogger(HttpClient.class.getName());

    public CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        return new BasicCertificateChainCleaner(new TrustRootIndex(trustManager.getAcceptedIssuers()));
    }

    // No ECH retry support by default.
    public EchRetryConfig buildEchRetryConfig(SSLException sSLException) {
        return null;
    }

    // By default no TLS extensions are set.
    public void configureTlsSocket(SSLSocket sslSocket, String hostname, List protocols, EchConfigSource echConfigSource) throws EOFException, NoSuchMethodException {
    }

    public String selectProtocol(SSLSocket sslSocket) throws NoSuchMethodException {
        return null;
    }

    // Where a closeable was made, recorded only while the logger shows FINE messages.
    public Object createCloseGuard() {
        if (logger.isLoggable(Level.FINE)) {
            return new Throwable("response.body().close()");
        }
        return null;
    }

    public void warnIfLeaked(Object closeGuard, String message) {
        if (closeGuard == null) {
            message = message + " To see where this was allocated, set the " + HttpClient.class.getName() + " logger level to FINE.";
        }
        log(5, message, (Throwable) closeGuard);
    }

    // Level 5 is a warning, anything else information.
    public void log(int level, String message, Throwable t) {
        logger.log(level == 5 ? Level.WARNING : Level.INFO, message, t);
    }
}
