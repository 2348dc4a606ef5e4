package unnamed;

import javax.net.ssl.SSLSocket;

/**
 * okhttp's socket-adapter factory for a TLS provider known by the package of its socket classes;
 * FACTORY is the one for Conscrypt. A matching socket is driven through BaseConstructorAccess.
 */
public final class KeyRecordBuilder implements TlsSocketAdapter {
    public static final KeyRecordBuilder FACTORY = new KeyRecordBuilder("org.conscrypt.");

    public final String packagePrefix;

    public KeyRecordBuilder(String packagePrefix) {
        this.packagePrefix = packagePrefix;
    }

    @Override
    public boolean matchesSocket(SSLSocket sSLSocket) {
        return sSLSocket.getClass().getName().startsWith(this.packagePrefix);
    }

    @Override
    public SslSocketHandler getSocketAdapter(SSLSocket sSLSocket) throws NoSuchMethodException {
        return new BaseConstructorAccess(sSLSocket.getClass());
    }
}
