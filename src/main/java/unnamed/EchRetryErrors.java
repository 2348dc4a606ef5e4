package unnamed;

import android.net.ssl.EchConfigList;

import java.lang.reflect.Method;

import javax.net.ssl.SSLException;

/**
 * The ECH retry details an API 37 handshake failure carries: the server's public host name and the
 * ECH configuration to retry with. That exception type is newer than the SDK compiled against, so
 * it is recognised, and read, by its getPublicHostname and getRetryConfigList methods.
 */
public final class EchRetryErrors {
    private final String publicHostname;
    private final EchConfigList retryConfigList;

    public EchRetryErrors(String publicHostname, EchConfigList retryConfigList) {
        this.publicHostname = publicHostname;
        this.retryConfigList = retryConfigList;
    }

    public String getPublicHostname() {
        return this.publicHostname;
    }

    public EchConfigList getRetryConfigList() {
        return this.retryConfigList;
    }

    // The exception itself or the first of its causes that carries retry details, else null.
    private static Throwable carrier(SSLException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            try {
                t.getClass().getMethod("getRetryConfigList");
                t.getClass().getMethod("getPublicHostname");
                return t;
            } catch (NoSuchMethodException ignored) {
                // Not this one; try its cause.
            }
        }
        return null;
    }

    public static boolean isEchRetry(SSLException e) {
        return carrier(e) != null;
    }

    public static EchRetryErrors retryInfo(SSLException e) {
        Throwable carrier = carrier(e);
        if (carrier == null) {
            return new EchRetryErrors(null, null);
        }
        try {
            Method hostname = carrier.getClass().getMethod("getPublicHostname");
            Method configList = carrier.getClass().getMethod("getRetryConfigList");
            return new EchRetryErrors((String) hostname.invoke(carrier), (EchConfigList) configList.invoke(carrier));
        } catch (ReflectiveOperationException | ClassCastException unreadable) {
            return new EchRetryErrors(null, null);
        }
    }
}
