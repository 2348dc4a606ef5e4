// Stand-in for the account service that account-public.json names (sign-in, licence lease and
// billing in one): a small HTTPS server on this machine (LocalTls, port 8443 by default) speaking
// the service's JSON envelope, {ok, value} or {ok:false, code, message}. It answers the sign-in
// parameters computed from the e-mail it gets, and it always refuses the licence: it signs no
// lease and opens no session, so a login ends refused, and every call that needs a session is
// answered 401 SESSION_EXPIRED, whatever token it carries.
package app.sydator.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer implements AutoCloseable {
    private static final Pattern AUTH_SECRET = Pattern.compile("^[A-Za-z0-9_-]{43}$");

    private final HttpsServer server;
    /** The paths asked, in order: where each job ended. */
    public final List<String> paths = new CopyOnWriteArrayList<>();

    public AccountServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Runs the stand-in for a trial: {@code AccountServer [port]}, until the process is stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        new AccountServer(port);
        System.out.println("account service stand-in on https://localhost:" + port);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        int status;
        JSONObject reply;
        try {
            JSONObject body = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            if (body == null) {
                status = 405;
                reply = failure("METHOD", "只接受 POST 请求。");
            } else if (path.equals("/v1/auth/parameters")) {
                String email = body.optString("email");
                status = email.isEmpty() ? 400 : 200;
                reply = email.isEmpty() ? failure("INPUT", "请填写邮箱。")
                        : new JSONObject().put("ok", true).put("value", new JSONObject().put("kdfSalt", saltOf(email)));
            } else if (path.equals("/v1/auth/login")) {
                boolean complete = !body.optString("email").isEmpty() && !body.optString("deviceId").isEmpty()
                        && AUTH_SECRET.matcher(body.optString("authSecret")).matches();
                status = complete ? 403 : 400;
                reply = complete ? failure("LICENSE_REFUSED", "账号服务未签发本机授权，仍为访客；基础 SSH/SFTP 可继续使用。")
                        : failure("INPUT", "登录请求不完整。");
            } else if (path.startsWith("/v1/")) {
                // No session was ever opened, so no token is known.
                status = 401;
                reply = failure("SESSION_EXPIRED", "请先登录账号。");
            } else {
                status = 404;
                reply = failure("NOT_FOUND", "没有这个接口。");
            }
        } catch (JSONException e) {
            status = 400;
            reply = failure("INPUT", "请求内容不是 JSON。");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The e-mail's key-derivation salt: 32 bytes that only the e-mail decides, in lowercase hex. */
    private static String saltOf(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("kdf-salt:" + email).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject failure(String code, String message) {
        try {
            return new JSONObject().put("ok", false).put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
