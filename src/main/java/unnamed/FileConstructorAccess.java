package unnamed;

/**
 * okhttp's AndroidSocketAdapter companion: FACTORY makes adapters for the Google Play Services
 * Conscrypt provider (RemotePathUtil's socket-factory role).
 */
public final class FileConstructorAccess {
    public static final TlsSocketAdapter FACTORY = new RemotePathUtil((byte) 0);

    private FileConstructorAccess() {
    }
}
