package unnamed;

import java.util.List;

/**
 * okhttp's Handshake: the TLS version and cipher suite of a session, the certificates this side
 * sent, and the peer's certificates, read when first asked for.
 */
public final class TlsSessionInfo {
    public final TlsProtocolVersion tlsVersion;
    public final CipherSuite cipherSuite;
    public final List localCertificates;
    public final StateListener peerCertificates;

    public TlsSessionInfo(TlsProtocolVersion tlsVersion, CipherSuite cipherSuite, List localCertificates, StateListener peerCertificates) {
        this.tlsVersion = tlsVersion;
        this.cipherSuite = cipherSuite;
        this.localCertificates = localCertificates;
        this.peerCertificates = peerCertificates;
    }
}
