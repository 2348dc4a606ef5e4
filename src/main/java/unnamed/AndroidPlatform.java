/*
 * Android TLS platform hooks for an HTTP client. The constructor builds an ordered list of socket
 * adapters and keeps the ones the device supports. configureTlsSocket and selectProtocol both hand
 * a socket to the first adapter that claims it. The class also builds certificate chain cleaners
 * from a trust manager, turns ECH retry failures on API 37+ into a retry config, and uses
 * android.util.CloseGuard on API 30+ for leak warnings.
 */
package unnamed;

import android.content.Context;
import android.net.http.X509TrustManagerExtensions;
import android.net.ssl.EchConfigList;
import android.os.Build;
import android.os.StrictMode;
import android.util.CloseGuard;

import java.io.EOFException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

public final class AndroidPlatform extends Defaults implements TlsPlatform {

    public static final boolean API29_OR_LATER = Build.VERSION.SDK_INT >= 29;

    public Context context;

    /**
     * Adapters in preference order; the first adapter whose matchesSocket accepts a socket is the
     * only one used for it.
     */
    public final ArrayList validators;

    public AndroidPlatform() {
        int sdk = Build.VERSION.SDK_INT;
        PlatformSocketAdapter level37Adapter = sdk >= 37 ? new PlatformSocketAdapter((byte) 1) : null;
        // Order is newest platform adapter first, then the lazily loaded adapters, so platform
        // support wins when several adapters match.
        ArrayList candidates = ArrayUtils.listOf(new SslSocketHandler[]{level37Adapter, sdk >= 29 ? new PlatformSocketAdapter((byte) 0) : null, new LazySocketAdapter(FileConstructorAccess.FACTORY), new LazySocketAdapter(KeyRecordBuilder.FACTORY), new LazySocketAdapter(UserProfile.FACTORY)});
        // Keep only the adapters supported on this device.
        ArrayList supported = new ArrayList<>();
        int size = candidates.size();
        int i = 0;
        while (i < size) {
            Object candidate = candidates.get(i);
            i++;
            if (((SslSocketHandler) candidate).isSupported()) {
                supported.add(candidate);
            }
        }
        validators = supported;
    }

    @Override
    public void setContext(Context ctx) {
        context = ctx;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        ExtensionCleaner cleaner = null;
        X509TrustManagerExtensions extensions = null;
        try {
            extensions = new X509TrustManagerExtensions(trustManager);
        } catch (IllegalArgumentException e) {
            // This trust manager does not support the extensions.
        }
        if (extensions != null) {
            cleaner = new ExtensionCleaner(trustManager, extensions);
        }
        if (cleaner != null) {
            return cleaner;
        }
        // Marks the issuer scan as a slow call for StrictMode, since getAcceptedIssuers may load
        // the whole trust store.
        StrictMode.noteSlowCall("buildTrustRootIndex");
        X509Certificate[] acceptedIssuers = trustManager.getAcceptedIssuers();
        // The index is built over a copy of the issuer array, so later changes to the returned
        // array do not alter it.
        X509Certificate[] certificates = Arrays.copyOf(acceptedIssuers, acceptedIssuers.length);
        TrustRootIndex index = new TrustRootIndex(certificates);
        return new BasicCertificateChainCleaner(index);
    }

    @Override
    public void configureTlsSocket(SSLSocket sslSocket, String hostname, List protocols, EchConfigSource echConfigSource) throws EOFException, NoSuchMethodException {
        ArrayList validators = this.validators;
        int size = validators.size();
        int i = 0;
        Object candidate;
        do {
            if (i >= size) {
                candidate = null;
                break;
            }
            candidate = validators.get(i);
            i++;
        } while (!((SslSocketHandler) candidate).matchesSocket(sslSocket));
        SslSocketHandler matchingAdapter = (SslSocketHandler) candidate;
        if (matchingAdapter != null) {
            matchingAdapter.configure(sslSocket, hostname, protocols, echConfigSource);
        }
    }

    @Override
    public EchRetryConfig buildEchRetryConfig(SSLException sSLException) {
        if (Build.VERSION.SDK_INT >= 37 && EchRetryErrors.isEchRetry(sSLException)) {
            String publicHostname = EchRetryErrors.retryInfo(sSLException).getPublicHostname();
            if (publicHostname != null) {
                EchConfigList retryConfigList = EchRetryErrors.retryInfo(sSLException).getRetryConfigList();
                byte[] bytes;
                EchConfigSource retryConfig;
                // A missing retry config list, or one with no bytes, still yields an
                // EchRetryConfig, but one with a null config source.
                if (retryConfigList != null && (bytes = retryConfigList.toBytes()) != null) {
                    retryConfig = RemotePathUtil.fromBytes(bytes);
                } else {
                    retryConfig = null;
                }
                String normalized = IpAddresses.canonicalize(publicHostname);
                if (normalized != null && !IpAddresses.PATTERN.matches(normalized)) {
                    if (!EchRetryConfig.NUMERIC_LAST_LABEL.matches(normalized)) {
                        // The config keeps the hostname as reported by the exception; the
                        // canonical form is used only for the checks.
                        return new EchRetryConfig(retryConfig, publicHostname);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String selectProtocol(SSLSocket sslSocket) throws NoSuchMethodException {
        ArrayList validators = this.validators;
        int size = validators.size();
        int i = 0;
        Object candidate;
        do {
            if (i >= size) {
                candidate = null;
                break;
            }
            candidate = validators.get(i);
            i++;
        } while (!((SslSocketHandler) candidate).matchesSocket(sslSocket));
        SslSocketHandler matchingAdapter = (SslSocketHandler) candidate;
        return matchingAdapter != null ? matchingAdapter.getSelectedProtocol(sslSocket) : null;
    }

    @Override
    public Object createCloseGuard() {
        if (Build.VERSION.SDK_INT >= 30) {
            CloseGuard closeGuard = new CloseGuard();
            closeGuard.open("response.body().close()");
            return closeGuard;
        }
        return super.createCloseGuard();
    }

    @Override
    public void warnIfLeaked(Object closeGuard, String message) {
        if (Build.VERSION.SDK_INT >= 30) {
            ((CloseGuard) closeGuard).warnIfOpen();
        } else {
            super.warnIfLeaked(closeGuard, message);
        }
    }
}
