/*
 * Looks up the four socket methods once in the constructor, so a class that lacks any of them
 * fails at construction. The methods are then invoked by reflection for each socket. configure and
 * getSelectedProtocol act only on instances of the wrapped class; for any other socket they do
 * nothing or return null. Reflection errors are rethrown as AssertionError. configure turns
 * session tickets on, sets the host name and passes the ALPN list encoded by RemotePathUtil.
 * getSelectedProtocol decodes the negotiated protocol bytes as UTF-8.
 */
package unnamed;

import java.io.EOFException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * okhttp's AndroidSocketAdapter: drives the session-ticket, host-name and ALPN methods of one
 * OpenSSL socket class through reflection. Throws NoSuchMethodException when the class lacks them.
 */
public class BaseConstructorAccess implements SslSocketHandler {
    public final Class<?> sslSocketClass;
    private final Method setUseSessionTickets;
    private final Method setHostname;
    private final Method getAlpnSelectedProtocol;
    private final Method setAlpnProtocols;

    public BaseConstructorAccess(Class<?> sslSocketClass) throws NoSuchMethodException {
        this.sslSocketClass = sslSocketClass;
        this.setUseSessionTickets = sslSocketClass.getMethod("setUseSessionTickets", boolean.class);
        this.setHostname = sslSocketClass.getMethod("setHostname", String.class);
        this.getAlpnSelectedProtocol = sslSocketClass.getMethod("getAlpnSelectedProtocol");
        this.setAlpnProtocols = sslSocketClass.getMethod("setAlpnProtocols", byte[].class);
    }

    @Override
    public boolean isSupported() {
        // Always true, because the constructor has already found every method.
        return true;
    }

    @Override
    public boolean matchesSocket(SSLSocket socket) {
        return this.sslSocketClass.isInstance(socket);
    }

    @Override
    public void configure(SSLSocket socket, String hostname, List protocols, EchConfigSource echConfig) throws EOFException {
        // A socket of another class is left as it is, instead of failing inside invoke.
        if (!matchesSocket(socket)) {
            return;
        }
        try {
            this.setUseSessionTickets.invoke(socket, true);
            // Only a host name is sent as SNI; a null hostname leaves it unset.
            if (hostname != null) {
                this.setHostname.invoke(socket, hostname);
            }
            // The protocol list is encoded into the byte array this method takes; echConfig is not
            // used here.
            this.setAlpnProtocols.invoke(socket, (Object) RemotePathUtil.encodeProtocols(protocols));
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String getSelectedProtocol(SSLSocket socket) {
        if (!matchesSocket(socket)) {
            return null;
        }
        try {
            byte[] alpnResult = (byte[]) this.getAlpnSelectedProtocol.invoke(socket);
            // A null byte result becomes a null return, not an empty string.
            return alpnResult != null ? new String(alpnResult, StandardCharsets.UTF_8) : null;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new AssertionError(e);
        }
    }
}
