/*
 * Holds the mutable settings for an HTTP client and fills in defaults at construction. Redirects
 * are followed, DNS is system DNS and the socket factory is the platform default. Connection
 * specs, protocols and the certificate pinner are the shared defaults, and the connect and read
 * timeouts start at 10000. The interceptor lists start empty and are final, so callers add to them
 * rather than replace them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.net.SocketFactory;

public final class ClientBuilder {
    public TaggedHolder cache;
    public final List connectionSpecs;
    public final Failures eventListenerFactory;
    public boolean followRedirects;
    public boolean followSslRedirects;
    public final CallDispatcher connectionPool = new CallDispatcher((byte) 2);
    public final ArrayList interceptors = new ArrayList();
    public final ArrayList networkInterceptors = new ArrayList();
    public Dns dns;
    public final SocketFactory socketFactory;
    public final List protocols;
    public final CertificatePinner certificatePinner;
    /**
     * pingInterval and callTimeout are never set in the constructor, so they stay 0 until a caller
     * changes them.
     */
    public int connectTimeout;
    public int readTimeout;
    public int pingInterval;
    public int callTimeout;

    public ClientBuilder() {
        TimeZone timeZone = TimeZones.UTC;
        this.eventListenerFactory = new Failures((byte) 11);
        this.followRedirects = true;
        this.followSslRedirects = true;
        this.dns = Dns.SYSTEM;
        Defaults defaults = Defaults.INSTANCE;
        Defaults.INSTANCE.getClass();
        SocketFactory socketFactory = SocketFactory.getDefault();
        // getClass makes a null default socket factory fail here with NullPointerException rather
        // than later.
        socketFactory.getClass();
        this.socketFactory = socketFactory;
        this.connectionSpecs = HttpClient.CONNECTION_SPECS;
        this.protocols = HttpClient.PROTOCOLS;
        this.certificatePinner = CertificatePinner.DEFAULT;
        this.connectTimeout = 10000;
        this.readTimeout = 10000;
    }
}
