package unnamed;

import java.util.LinkedHashMap;

/**
 * okhttp's CipherSuite: a TLS cipher suite by its Java name. INSTANCES holds every suite made so
 * far by name; Companion looks them up (RemotePathUtil.lookupProtocol).
 */
public final class CipherSuite {
    public static final LinkedHashMap INSTANCES = new LinkedHashMap();
    public static final RemotePathUtil Companion = new RemotePathUtil((byte) 0);

    public final String javaName;

    public CipherSuite(String javaName) {
        this.javaName = javaName;
    }

    @Override
    public String toString() {
        return this.javaName;
    }
}
