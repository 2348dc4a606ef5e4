/*
 * Recognizes an SSLSocket and yields its SslSocketHandler.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

public interface TlsSocketAdapter {

    boolean matchesSocket(SSLSocket sSLSocket);

    SslSocketHandler getSocketAdapter(SSLSocket sSLSocket) throws NoSuchMethodException;
}
