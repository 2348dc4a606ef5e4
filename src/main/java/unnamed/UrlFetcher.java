package unnamed;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The AI assistant's URL fetch tool: one GET of an http or https URL, without following
 * redirects, whose text is handed back to the AI.
 */
public abstract class UrlFetcher {
    /**
     * The largest body read, 2 MiB, the same size as the longest conversation sent to the AI.
     */
    private static final int MAX_BODY_BYTES = 2097152;

    public static final HttpClient httpClient;

    static {
        // Timeouts are 20 s to connect and 30 s to read; redirects are returned, not followed.
        ClientBuilder builder = new ClientBuilder();
        builder.connectTimeout = TimeUtil.durationMillis(20L);
        builder.readTimeout = TimeUtil.durationMillis(30L);
        builder.followRedirects = false;
        builder.followSslRedirects = false;
        httpClient = new HttpClient(builder);
    }

    /**
     * Returns {url, status, contentType, text}; any status is returned as it is. The call is
     * handed to registrar before it starts, so that stopping the run cancels it.
     */
    public static JSONObject fetch(String url, SessionCallback registrar) throws URISyntaxException {
        URI uri = new URI(url);
        String scheme = uri.getScheme();
        SyncUtils.checkInput(("https".equals(scheme) || "http".equals(scheme)) && uri.getHost() != null);
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.url(url);
        requestBuilder.header("Accept", "text/html, text/plain, application/json;q=0.9, */*;q=0.5");
        requestBuilder.header("User-Agent", "UP-Shell-AI-fetch/1.0");
        Call call = new Call(httpClient, new WebBridge(requestBuilder));
        registrar.apply(call);
        Response response = null;
        try {
            response = call.execute();
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            ResponseStream stream = response.body.source();
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                if (captured.size() + read > MAX_BODY_BYTES) {
                    throw new TransferException("AI_FETCH_LIMIT", "网页内容超过 2 MiB，未交给 AI。");
                }
                captured.write(buffer, 0, read);
            }
            // Without a charset in the content type the text is read as UTF-8.
            MediaType contentType = response.body.contentType;
            Charset charset = contentType != null ? MediaType.charset(contentType) : null;
            String text = new String(captured.toByteArray(), charset != null ? charset : StandardCharsets.UTF_8);
            return SyncUtils.buildJsonObject(
                    new KeyValuePair("url", url),
                    new KeyValuePair("status", response.code),
                    new KeyValuePair("contentType", response.headers.get("Content-Type")),
                    new KeyValuePair("text", text));
        } catch (TransferException e) {
            throw e;
        } catch (Exception e) {
            // A failure after the run was stopped is the stop, not a network problem.
            if (call.canceled) {
                throw new TransferException("AI_CANCELLED", "本轮 AI 已停止。");
            }
            throw new TransferException("AI_FETCH", "网页无法访问或超时，未自动重试。");
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
