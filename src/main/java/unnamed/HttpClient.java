package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * okhttp's OkHttpClient: the settings a ClientBuilder chose, shared by every Call made with it.
 * Its dispatcher runs the asynchronous calls. The requests themselves go through
 * java.net.HttpURLConnection (see Call).
 */
public final class HttpClient {
    // The default connection specs by name: modern TLS for https, plain text for http.
    public static final List CONNECTION_SPECS = Collections.unmodifiableList(Arrays.asList("MODERN_TLS", "CLEARTEXT"));
    public static final List PROTOCOLS = Collections.unmodifiableList(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));

    public final CallDispatcher dispatcher;
    public final Object eventListenerFactory;
    public final boolean followRedirects;
    public final boolean followSslRedirects;
    // Milliseconds; 0 means no limit.
    public final int connectTimeout;
    public final int readTimeout;
    public final int callTimeout;
    public final int pingInterval;

    public HttpClient(ClientBuilder builder) {
        this.dispatcher = builder.connectionPool;
        this.eventListenerFactory = builder.eventListenerFactory;
        this.followRedirects = builder.followRedirects;
        this.followSslRedirects = builder.followSslRedirects;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.callTimeout = builder.callTimeout;
        this.pingInterval = builder.pingInterval;
    }
}
