// Stand-in for the IP lookup service that IpGeoLookup asks (GET <base>/<address>): a local HTTPS
// server with the localhost certificate. It answers {"ip": address, "location": {"country_code":
// ...}} with the country of the smallest block of its table that holds the address asked ("ZZ"
// when none does). The system property ipquery.baseUrl points the app at it.
package app.sydator.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class IpLookupServer implements AutoCloseable {
    /** Address blocks and their countries. */
    private static final String[][] TABLE = {
        {"1.0.0.0/8", "AU"},
        {"8.8.8.0/24", "US"},
        {"81.0.0.0/8", "GB"},
        {"133.0.0.0/8", "JP"},
        {"2001:200::/23", "JP"},
        {"2a00:1450::/32", "IE"},
    };

    private final HttpsServer server;
    private final Map<String, String> answeredAs = new ConcurrentHashMap<>();
    /** The lookups answered so far. */
    public final AtomicInteger requests = new AtomicInteger();

    public IpLookupServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        server.createContext("/", this::lookup);
        server.start();
    }

    /** The base URL for ipquery.baseUrl. */
    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    /** A test's own call: from now on a lookup of `asked` answers as for `answered`. */
    public void answerAs(String asked, String answered) {
        answeredAs.put(asked, answered);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String asked = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        int status = 200;
        try {
            InetAddress address = InetAddress.getByName(answeredAs.getOrDefault(asked, asked));
            body = new JSONObject().put("ip", address.getHostAddress())
                    .put("location", new JSONObject().put("country_code", countryOf(address)))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (UnknownHostException | JSONException e) {
            status = 400;
            body = "{\"error\":\"invalid ip\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The country of the longest table prefix that holds the address. */
    private static String countryOf(InetAddress address) throws UnknownHostException {
        byte[] bytes = address.getAddress();
        String country = "ZZ";
        int longest = -1;
        for (String[] row : TABLE) {
            String[] block = row[0].split("/");
            byte[] start = InetAddress.getByName(block[0]).getAddress();
            int bits = Integer.parseInt(block[1]);
            if (start.length == bytes.length && bits > longest
                    && new BigInteger(1, start).shiftRight(start.length * 8 - bits)
                    .equals(new BigInteger(1, bytes).shiftRight(bytes.length * 8 - bits))) {
                country = row[1];
                longest = bits;
            }
        }
        return country;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** For trials: IpLookupServer PORT answers lookups until stopped. */
    public static void main(String[] args) throws Exception {
        IpLookupServer server = new IpLookupServer(Integer.parseInt(args[0]));
        System.out.println("serving " + server.baseUrl());
    }
}
