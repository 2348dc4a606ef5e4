package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * okhttp's RealCall: one request on a client, run once, either on the caller's thread (execute) or
 * on the dispatcher's pool (AsyncCall). The work is done by java.net.HttpURLConnection with the
 * client's timeouts and redirect setting. cancel() disconnects it, and the call timeout or a
 * deadline set on timeout cancels it when it passes, until the response is closed.
 */
public final class Call {
    public final HttpClient client;
    public final WebBridge request;
    public final Object listener;
    public final WatchdogTimeout timeout;
    public final AtomicBoolean executed = new AtomicBoolean();
    public volatile boolean canceled;
    public Object callStackTrace;
    private volatile HttpURLConnection connection;

    public Call(HttpClient client, WebBridge request) {
        this.client = client;
        this.request = request;
        this.listener = client.eventListenerFactory;
        this.timeout = new WatchdogTimeout() {
            @Override
            protected void timedOut() {
                cancel();
            }
        };
        this.timeout.timeoutNanos = TimeUnit.MILLISECONDS.toNanos(client.callTimeout);
    }

    /**
     * Runs the call on this thread, counted among the dispatcher's running calls meanwhile. I/O
     * failures pass through undeclared.
     */
    public Response execute() {
        if (!this.executed.compareAndSet(false, true)) {
            throw new IllegalStateException("Already Executed");
        }
        this.callStackTrace = Defaults.INSTANCE.createCloseGuard();
        CallDispatcher dispatcher = this.client.dispatcher;
        synchronized (dispatcher) {
            ((ArrayDeque) dispatcher.queue).add(this);
        }
        try {
            return getResponse();
        } catch (IOException e) {
            throw Call.<RuntimeException>sneakyThrow(e);
        } finally {
            CallDispatcher.dispatch(dispatcher, null, this, null, 5);
        }
    }

    public void cancel() {
        this.canceled = true;
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    // Ends the call with e: its timeout stops and its connection is dropped.
    public IOException failWith(IOException e) {
        this.timeout.exit();
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
        return e;
    }

    // Sends the request and returns the reply once its status and headers have arrived.
    Response getResponse() throws IOException {
        if (this.canceled) {
            throw new IOException("Canceled");
        }
        this.timeout.enter();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(this.request.url.toString()).openConnection();
            this.connection = connection;
            // A cancel that came before the connection was stored is honoured here.
            if (this.canceled) {
                connection.disconnect();
                throw new IOException("Canceled");
            }
            connection.setInstanceFollowRedirects(this.client.followRedirects);
            connection.setConnectTimeout(this.client.connectTimeout);
            connection.setReadTimeout(this.client.readTimeout);
            connection.setUseCaches(false);
            connection.setRequestMethod(this.request.method);
            for (Map.Entry<String, String> header : this.request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            ByteRequestBody body = this.request.body;
            if (body != null) {
                if (body.contentType != null && connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", body.contentType.toString());
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.byteCount);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.content, 0, body.byteCount);
                }
            }
            int code = connection.getResponseCode();
            TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // The status line is listed under a null name.
                if (field.getKey() != null && !field.getValue().isEmpty()) {
                    headers.put(field.getKey(), connection.getHeaderField(field.getKey()));
                }
            }
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) {
                input = new ByteArrayInputStream(new byte[0]);
            }
            MediaType contentType = null;
            String contentTypeHeader = connection.getContentType();
            if (contentTypeHeader != null) {
                try {
                    contentType = ParseUtils.parseContentType(contentTypeHeader);
                } catch (IllegalArgumentException ignored) {
                    // An unparsable Content-Type leaves the body without a type.
                }
            }
            return new Response(this, code, headers, new ResponseBody(contentType, connection.getContentLengthLong(), null, input));
        } catch (IOException | RuntimeException e) {
            if (this.timeout.exit()) {
                InterruptedIOException timedOut = new InterruptedIOException("timeout");
                timedOut.initCause(e);
                throw timedOut;
            }
            if (this.canceled && e instanceof IOException && !"Canceled".equals(e.getMessage())) {
                throw new IOException("Canceled", e);
            }
            throw e;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
