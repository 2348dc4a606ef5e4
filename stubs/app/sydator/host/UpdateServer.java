// Stand-in for the app's update server (updates.json: manifestUrl and downloadPrefix): a local
// HTTPS server with the localhost certificate. It serves the manifest of the package file it is
// given and the file itself; the manifest carries the file's size, SHA-256 and minisign signature
// (Ed25519 over the BLAKE2b-512 of the file, with a signed trusted comment naming the version),
// computed with the key it is given. Until a package is given, or after it is withdrawn, the
// manifest answers 204 (no update). The file is read again for every download.
package app.sydator.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;

public final class UpdateServer implements AutoCloseable {
    /** A minisign key: its 8-byte key id and the 32-byte Ed25519 seed, given as 80 hex digits. */
    public static final class Key {
        final byte[] id;
        final Ed25519PrivateKeyParameters secret;

        public Key(String hex) {
            byte[] raw = HexFormat.of().parseHex(hex);
            id = Arrays.copyOfRange(raw, 0, 8);
            secret = new Ed25519PrivateKeyParameters(raw, 8);
        }

        /** The public key as updates.json's publicKey holds it: Base64 of the minisign .pub text. */
        public String publicKey() {
            byte[] file = concat("Ed".getBytes(StandardCharsets.US_ASCII), id, secret.generatePublicKey().getEncoded());
            String text = "untrusted comment: minisign public key " + HexFormat.of().withUpperCase().formatHex(id) + "\n"
                    + Base64.getEncoder().encodeToString(file) + "\n";
            return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }

        /** The prehashed minisign signature of the file as the manifest holds it: Base64 of the .minisig text. */
        String sign(byte[] content, String name, String version) {
            Blake2bDigest blake = new Blake2bDigest(512);
            blake.update(content, 0, content.length);
            byte[] digest = new byte[64];
            blake.doFinal(digest, 0);
            byte[] signature = ed25519(digest);
            String comment = "timestamp:" + System.currentTimeMillis() / 1000 + "\tfile:" + name + "\tversion:" + version;
            byte[] global = ed25519(concat(signature, comment.getBytes(StandardCharsets.UTF_8)));
            String text = "untrusted comment: signature from minisign secret key\n"
                    + Base64.getEncoder().encodeToString(concat("ED".getBytes(StandardCharsets.US_ASCII), id, signature)) + "\n"
                    + "trusted comment: " + comment + "\n"
                    + Base64.getEncoder().encodeToString(global) + "\n";
            return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }

        private byte[] ed25519(byte[] message) {
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, secret);
            signer.update(message, 0, message.length);
            return signer.generateSignature();
        }
    }

    private final HttpsServer server;
    private final String base;
    private volatile JSONObject manifest;
    private volatile File file;
    private volatile CountDownLatch hold;
    /** The manifest requests answered so far. */
    public final AtomicInteger manifestRequests = new AtomicInteger();

    public UpdateServer(int port) throws Exception {
        base = "https://localhost:" + port + "/";
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        server.createContext("/manifest.json", this::manifest);
        server.createContext("/packages/", this::download);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Offers the file as the update to version/versionCode of the package, signed with the key. */
    public synchronized void publish(File apk, String packageName, String version, long versionCode, Key key) throws Exception {
        byte[] content = Files.readAllBytes(apk.toPath());
        String name = apk.getName();
        file = apk;
        manifest = new JSONObject().put("version", version).put("versionCode", versionCode)
                .put("packageName", packageName).put("url", base + "packages/" + name).put("size", content.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)))
                .put("signature", key.sign(content, name, version));
    }

    /** No update from now on: the manifest answers 204. */
    public void withdraw() {
        manifest = null;
    }

    /** Downloads from now on send the first half of the file and only trickle until release(). */
    public void holdDownloads() {
        hold = new CountDownLatch(1);
    }

    public void release() {
        CountDownLatch held = hold;
        if (held != null) {
            held.countDown();
        }
    }

    private void manifest(HttpExchange exchange) throws IOException {
        manifestRequests.incrementAndGet();
        JSONObject current = manifest;
        if (current == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] body = current.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private void download(HttpExchange exchange) throws IOException {
        File current = file;
        if (current == null || !exchange.getRequestURI().getPath().equals("/packages/" + current.getName())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] content = Files.readAllBytes(current.toPath());
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream output = exchange.getResponseBody()) {
            CountDownLatch held = hold;
            int sent = held == null ? content.length : content.length / 2;
            output.write(content, 0, sent);
            output.flush();
            // While held, one byte follows every 20 ms, so the app's reads keep returning and a
            // cancel in the app can close the connection; the download never completes meanwhile.
            while (held != null && !held.await(20, TimeUnit.MILLISECONDS) && sent < content.length - 1) {
                output.write(content, sent++, 1);
                output.flush();
            }
            output.write(content, sent, content.length - sent);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException ignored) {
            // The app hung up (a cancelled download).
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        release();
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            joined.write(part, 0, part.length);
        }
        return joined.toByteArray();
    }

    /**
     * For trials: UpdateServer PORT KEY_HEX FILE VERSION VERSION_CODE [PACKAGE] serves FILE as the
     * update until stopped, and prints the public key that the trial's updates.json must hold.
     */
    public static void main(String[] args) throws Exception {
        Key key = new Key(args[1]);
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]));
        server.publish(new File(args[2]), args.length > 5 ? args[5] : "app.sydator.android", args[3], Long.parseLong(args[4]), key);
        System.out.println("publicKey " + key.publicKey());
        System.out.println("serving " + server.base + "manifest.json");
    }
}
