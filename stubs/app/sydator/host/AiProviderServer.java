// Stand-in for the AI providers an AI profile names by its base URL: a local HTTPS server (the
// localhost certificate of LocalTls) that speaks the three streaming formats the app reads,
// OpenAI chat completions (.../chat/completions), OpenAI responses (.../responses) and Anthropic
// messages (.../messages). It checks the API key the way each provider takes it, and streams as
// its reply "You said: " and the text of the last user message, a few words per event.
// For a trial: java -cp <classes and host classpath> app.sydator.host.AiProviderServer [port [key]].
package app.sydator.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server answers all three formats on any path that ends in their endpoint names. Requests run
 * on a cached thread pool that close shuts down, and each stream's outcome is queued in endings
 * for a test to take. Unlike the real providers, it refuses any request that is not streamed,
 * echoes the user's text instead of generating a reply, and checks only that the key equals the
 * one it was given.
 */
public final class AiProviderServer implements AutoCloseable {
    /** How each stream ended: "complete", or "cut" when the client went away before the end. */
    public final LinkedBlockingQueue<String> endings = new LinkedBlockingQueue<>();

    private final String apiKey;
    private final long chunkDelayMillis;
    private final HttpsServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    /** Listens on the port (0: a free one), accepts the key, waits the delay between events. */
    public AiProviderServer(int port, String apiKey, long chunkDelayMillis) throws Exception {
        this.apiKey = apiKey;
        this.chunkDelayMillis = chunkDelayMillis;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL of a profile that names this server. */
    public String baseUrl() {
        return "https://localhost:" + port() + "/v1";
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        AiProviderServer server = new AiProviderServer(args.length > 0 ? Integer.parseInt(args[0]) : 8450,
                args.length > 1 ? args[1] : "local-key", 30L);
        System.out.println("AI provider stand-in at " + server.baseUrl() + " (chat/completions, responses, messages)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            String format = path.endsWith("/chat/completions") ? "chat" : path.endsWith("/responses") ? "responses"
                    : path.endsWith("/messages") ? "anthropic" : null;
            if (format == null || !exchange.getRequestMethod().equals("POST")) {
                fail(exchange, 404, "chat", "not_found_error", "Unknown endpoint " + exchange.getRequestMethod() + " " + path);
                return;
            }
            String key = format.equals("anthropic") ? exchange.getRequestHeaders().getFirst("x-api-key") : bearer(exchange);
            if (!apiKey.equals(key)) {
                fail(exchange, 401, format, "authentication_error", "Invalid API key");
                return;
            }
            if (format.equals("anthropic") && exchange.getRequestHeaders().getFirst("anthropic-version") == null) {
                fail(exchange, 400, format, "invalid_request_error", "anthropic-version header is required");
                return;
            }
            JSONObject body;
            String text;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                text = lastUserText(format, body);
                body.getString("model");
            } catch (JSONException e) {
                fail(exchange, 400, format, "invalid_request_error", "Malformed request: " + e.getMessage());
                return;
            }
            // Real providers also answer a request with stream false, returning one JSON body;
            // this stub answers such a request with a 400.
            if (text == null || !body.optBoolean("stream")) {
                fail(exchange, 400, format, "invalid_request_error", text == null ? "No user message" : "Only streamed replies are served");
                return;
            }
            stream(exchange, format, body.getString("model"), "You said: " + text);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The key of an OpenAI request: the bearer token, or the Azure api-key header. */
    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            return authorization.substring(7);
        }
        return exchange.getRequestHeaders().getFirst("api-key");
    }

    /** The text of the last user message, or null when there is none. */
    private static String lastUserText(String format, JSONObject body) throws JSONException {
        Object input = format.equals("responses") ? body.get("input") : body.getJSONArray("messages");
        if (input instanceof String) {
            return (String) input;
        }
        JSONArray messages = (JSONArray) input;
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            if ("user".equals(message.optString("role"))) {
                Object content = message.get("content");
                if (content instanceof String) {
                    return (String) content;
                }
                StringBuilder text = new StringBuilder();
                JSONArray parts = (JSONArray) content;
                for (int p = 0; p < parts.length(); p++) {
                    text.append(parts.getJSONObject(p).optString("text"));
                }
                return text.toString();
            }
        }
        return null;
    }

    /** An error reply in the provider's own shape. */
    private static void fail(HttpExchange exchange, int status, String format, String type, String message)
            throws IOException, JSONException {
        JSONObject error = new JSONObject().put("type", type).put("message", message);
        JSONObject reply = format.equals("anthropic") ? new JSONObject().put("type", "error").put("error", error)
                : new JSONObject().put("error", error);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Streams the reply as server-sent events, a few words per event. */
    private void stream(HttpExchange exchange, String format, String model, String reply) throws IOException, JSONException {
        List<String> pieces = new ArrayList<>();
        String[] words = reply.split("(?<= )");
        for (int i = 0; i < words.length; i += 2) {
            pieces.add(words[i] + (i + 1 < words.length ? words[i + 1] : ""));
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        List<JSONObject> events = new ArrayList<>();
        switch (format) {
            case "chat":
                for (String piece : pieces) {
                    // OpenAI's first chunk carries role assistant in its delta, but these chunks
                    // carry only content, followed by an empty delta with finish_reason stop.
                    events.add(chatChunk(id, model, new JSONObject().put("content", piece), null));
                }
                events.add(chatChunk(id, model, new JSONObject(), "stop"));
                break;
            case "responses":
                JSONObject response = new JSONObject().put("id", "resp_" + id).put("object", "response").put("model", model);
                // The real Responses stream also sends output_item and content_part events, added
                // and done, around the deltas; this stub sends only created, the text deltas,
                // output_text.done and completed.
                events.add(new JSONObject().put("type", "response.created").put("response", response.put("status", "in_progress")));
                for (String piece : pieces) {
                    events.add(new JSONObject().put("type", "response.output_text.delta").put("item_id", "msg_" + id)
                            .put("output_index", 0).put("content_index", 0).put("delta", piece));
                }
                events.add(new JSONObject().put("type", "response.output_text.done").put("item_id", "msg_" + id)
                        .put("output_index", 0).put("content_index", 0).put("text", reply));
                events.add(new JSONObject().put("type", "response.completed")
                        .put("response", new JSONObject(response.toString()).put("status", "completed")));
                break;
            default:
                // Anthropic's message_start and message_delta also carry token usage, and real
                // streams may send ping events; this stub sends neither.
                events.add(new JSONObject().put("type", "message_start").put("message", new JSONObject().put("id", "msg_" + id)
                        .put("type", "message").put("role", "assistant").put("model", model).put("content", new JSONArray())));
                events.add(new JSONObject().put("type", "content_block_start").put("index", 0)
                        .put("content_block", new JSONObject().put("type", "text").put("text", "")));
                for (String piece : pieces) {
                    events.add(new JSONObject().put("type", "content_block_delta").put("index", 0)
                            .put("delta", new JSONObject().put("type", "text_delta").put("text", piece)));
                }
                events.add(new JSONObject().put("type", "content_block_stop").put("index", 0));
                events.add(new JSONObject().put("type", "message_delta").put("delta", new JSONObject().put("stop_reason", "end_turn")));
                events.add(new JSONObject().put("type", "message_stop"));
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            for (JSONObject event : events) {
                // Responses and messages streams name each event; chat streams send data only.
                String named = format.equals("chat") ? "" : "event: " + event.getString("type") + "\n";
                out.write((named + "data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(chunkDelayMillis);
            }
            if (format.equals("chat")) {
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
            out.close();
            endings.add("complete");
        } catch (IOException | InterruptedException e) {
            endings.add("cut");
        }
    }

    private static JSONObject chatChunk(String id, String model, JSONObject delta, String finishReason) throws JSONException {
        JSONObject choice = new JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finishReason == null ? JSONObject.NULL : finishReason);
        return new JSONObject().put("id", "chatcmpl-" + id).put("object", "chat.completion.chunk")
                .put("created", System.currentTimeMillis() / 1000L).put("model", model).put("choices", new JSONArray().put(choice));
    }
}
