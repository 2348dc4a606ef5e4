package unnamed;

import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A small holder with three uses: the time of the last update check (lastCheckAt, guarded by
 * the holder's lock), a target kept for a callback, and, when the target is an SSH session, the
 * socket factory JSch connects through, which records the socket so a cancel can close it.
 */
public final class CheckThrottle implements SocketFactory {
    public Object lastCheckAt;
    public final Object target;

    public CheckThrottle() {
        this.target = null;
    }

    public CheckThrottle(Object target) {
        this.target = target;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        ClientSession session = (ClientSession) target;
        Socket socket = new Socket();
        session.socket = socket;
        // A cancel that came before the socket was recorded is honoured here.
        if (session.cancelled.get()) {
            socket.close();
            throw new IOException("Connection cancelled");
        }
        socket.connect(new InetSocketAddress(host, port), 15000);
        return socket;
    }

    @Override
    public InputStream getInputStream(Socket socket) throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream(Socket socket) throws IOException {
        return socket.getOutputStream();
    }
}
