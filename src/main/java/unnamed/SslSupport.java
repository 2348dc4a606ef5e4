package unnamed;

import android.net.ssl.EchConfigList;
import android.net.ssl.SSLSockets;

import java.lang.reflect.InvocationTargetException;

import javax.net.ssl.SSLSocket;

/**
 * okhttp's use of android.net.ssl.SSLSockets: session tickets on before a handshake, and the ECH
 * configuration, whose setter only exists from API 37 and is therefore looked up at run time.
 */
public final class SslSupport {
    private SslSupport() {
    }

    public static void prepareSocket(SSLSocket socket) {
        SSLSockets.setUseSessionTickets(socket, true);
    }

    public static void setEchConfigList(SSLSocket socket, EchConfigList echConfigList) throws ReflectiveOperationException {
        try {
            SSLSockets.class.getMethod("setEchConfigList", SSLSocket.class, EchConfigList.class).invoke(null, socket, echConfigList);
        } catch (InvocationTargetException e) {
            // The setter's own failure is rethrown as itself.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw e;
        }
    }
}
