/*
 * Maps each TLS or SSL version to the protocol name Java's TLS API uses, and finds a version by
 * that name.
 */
package unnamed;

/**
 * okhttp's TlsVersion: a TLS protocol version by its Java name.
 */
public enum TlsProtocolVersion {
    TLS_1_3("TLSv1.3"),
    TLS_1_2("TLSv1.2"),
    TLS_1_1("TLSv1.1"),
    TLS_1_0("TLSv1"),
    SSL_3_0("SSLv3");

    public final String javaName;

    TlsProtocolVersion(String javaName) {
        this.javaName = javaName;
    }

    /**
     * Exact, case-sensitive match; an unknown name throws rather than giving null.
     */
    public static TlsProtocolVersion forJavaName(String javaName) {
        for (TlsProtocolVersion version : values()) {
            if (version.javaName.equals(javaName)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unexpected TLS version: " + javaName);
    }
}
