package unnamed;

import java.io.EOFException;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * okhttp's platform SocketAdapter: on the SSL sockets it recognises it sets up the TLS extensions
 * (ALPN, and ECH where the platform has it) and reads back the negotiated protocol.
 */
public interface SslSocketHandler {
    // Whether this adapter can work on the running platform.
    boolean isSupported();

    boolean matchesSocket(SSLSocket socket);

    void configure(SSLSocket socket, String hostname, List protocols, EchConfigSource echConfig) throws EOFException, NoSuchMethodException;

    // The ALPN protocol chosen in the handshake, or null.
    String getSelectedProtocol(SSLSocket socket) throws NoSuchMethodException;
}
