package app.sydator.mobile.engine;

import static app.sydator.mobile.engine.WorkbenchTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import app.sydator.host.TauriHost;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SSH terminal sessions and remote commands against a real SSH server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SshSessionTest {
    private TestSshServer server;
    private TauriHost host;
    private JSONObject savedHost;

    @Before
    public void start() throws Exception {
        server = TestSshServer.start(Files.createTempDirectory("ssh-root"));
        host = new TauriHost(event -> {});
        host.call("store-setup", new JSONObject().put("password", "local secret"));
        // Shared by the tests that need no other login; its id is WorkbenchTest.HOST_ID, and
        // several later saveHost calls save under the same id again.
        savedHost = saveHost(WorkbenchTest.HOST_ID, "password",
                new JSONObject().put("kind", "password").put("password", TestSshServer.PASSWORD));
    }

    @After
    public void stop() throws Exception {
        host.destroy();
        server.close();
    }

    /** Saves a host of the test server with the auth mode and secret, and returns it. */
    private JSONObject saveHost(String id, String auth, JSONObject secret) throws Exception {
        JSONObject saved = new JSONObject().put("id", id).put("name", "lab").put("hostname", "127.0.0.1")
                .put("port", server.port()).put("username", TestSshServer.USER).put("auth", auth);
        // A null secret saves the host without one, as the remembering and interactive tests need.
        host.call("host-save", new JSONObject().put("host", saved).put("secret", secret));
        return saved;
    }

    /** Prepares a session from the saved host and returns its ids. */
    private JSONObject prepare(JSONObject saved) throws Exception {
        // Sends no secret, only useSaved, unlike the prepareWith callers that pass one in the
        // request.
        return prepareWith(new JSONObject().put("host", saved).put("useSaved", true));
    }

    /** Prepares a session with the request's host and secret and returns its ids. */
    private JSONObject prepareWith(JSONObject request) throws Exception {
        JSONObject session = (JSONObject) host.call("ssh-connect", request);
        // Only the two ids are kept, so later requests carry no host or secret.
        return new JSONObject().put("sessionId", session.getString("sessionId")).put("instanceId", session.getString("instanceId"));
    }

    private static JSONObject with(JSONObject ids, String key, Object value) throws Exception {
        // Makes a copy per call, so adding a key never changes the ids the caller holds.
        return new JSONObject(ids.toString()).put(key, value);
    }

    private void answer(JSONObject ids, JSONObject challenge, Object answer) throws Exception {
        // The answers array has one element: a boolean for a host key, a string for a password
        // prompt.
        host.call("ssh-answer", with(ids, "challengeId", challenge.getString("challengeId")).put("answers", new JSONArray().put(answer)));
    }

    /** Waits until the session reaches one of the end phases ready, failed or closed. */
    private JSONObject settled() throws Exception {
        JSONObject state;
        do {
            state = host.awaitEvent("state");
        } while (!state.getString("phase").matches("ready|failed|closed"));
        return state;
    }

    /** Opens the shell of a prepared session, trusting the server's key when asked, and waits until it settles. */
    private JSONObject open(JSONObject ids, boolean asked) throws Exception {
        host.call("ssh-open", ids);
        // Callers pass asked as true when the server's key is not yet trusted; a known key goes on
        // without a host-key event.
        if (asked) {
            answer(ids, host.awaitEvent("host-key"), true);
        }
        return settled();
    }

    /** Reads the terminal, acknowledging each chunk, until the text appears. */
    private String readUntil(JSONObject ids, String text) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (!output.toString("UTF-8").contains(text)) {
            JSONObject data = host.awaitEvent("data");
            output.write(Base64.decode(data.getString("dataBase64"), Base64.DEFAULT));
            // Each chunk is acknowledged by its sequence, or output would stall once 256 KiB wait
            // unacknowledged.
            host.call("ssh-ack", with(ids, "sequence", data.getLong("sequence")));
        }
        return output.toString("UTF-8");
    }

    /** The next keyboard-interactive question; a bare auth-challenge event without one comes before each. */
    private JSONObject authChallenge() throws Exception {
        JSONObject challenge;
        do {
            challenge = host.awaitEvent("auth-challenge");
        } while (!challenge.has("challengeId"));
        return challenge;
    }

    /** Waits for the next event of either type, running the main thread meanwhile. */
    private JSONObject awaitAny(String first, String second) throws Exception {
        // Unlike awaitEvent, this takes whichever of two types comes first and removes it from
        // host.events; it fails after a minute.
        long deadline = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < deadline) {
            host.idle();
            for (JSONObject event : host.events) {
                if (event.optString("type").equals(first) || event.optString("type").equals(second)) {
                    host.events.remove(event);
                    return event;
                }
            }
            Thread.sleep(10L);
        }
        throw new AssertionError("No " + first + " or " + second + " event");
    }

    private void awaitTerminalSize(String size) throws Exception {
        long deadline = System.currentTimeMillis() + 10000L;
        // Polls the server for up to ten seconds, running the host's main thread between checks.
        while (!server.terminalSize().equals(size) && System.currentTimeMillis() < deadline) {
            host.idle();
            Thread.sleep(10L);
        }
        assertEquals(size, server.terminalSize());
    }

    @Test
    public void connectsTrustsTheHostKeyAndRunsTheShell() throws Exception {
        JSONObject ids = prepare(savedHost);
        host.call("ssh-open", with(ids, "cols", 100).put("rows", 30));
        JSONObject challenge = host.awaitEvent("host-key");
        assertTrue(challenge.getString("fingerprint").startsWith("SHA256:"));
        assertTrue(challenge.isNull("previousFingerprint"));
        answer(ids, challenge, true);
        assertEquals("ready", settled().getString("phase"));
        // The size given to ssh-open is the first terminal size, written as cols by rows.
        assertEquals("100x30", server.terminalSize());
        host.call("ssh-resize", with(ids, "cols", 120).put("rows", 40));
        awaitTerminalSize("120x40");

        // The typed line is echoed as hello-$((6*7)); only the shell's output holds hello-42, so
        // the wait ends on the command's result.
        host.call("ssh-input", with(ids, "data", "echo hello-$((6*7))\n"));
        readUntil(ids, "hello-42");
        // Bytes go out as they are: these two are the UTF-8 encoding of "é".
        host.call("ssh-input", with(ids, "data", "echo \u00c3\u00a9-bytes\n").put("type", "input-bytes"));
        readUntil(ids, "\u00e9-bytes");
        JSONObject listed = ((JSONArray) host.call("ssh-list", new JSONObject())).getJSONObject(0);
        assertEquals("ready", listed.getString("phase"));
        assertEquals("lab", listed.getJSONObject("host").getString("name"));

        // After close, input is refused as CANCELLED; once a new prepare replaces the instance,
        // the old ids are refused as STALE_SESSION.
        host.call("ssh-close", ids);
        settled();
        assertEquals("closed", ((JSONArray) host.call("ssh-list", new JSONObject())).getJSONObject(0).getString("phase"));
        assertEquals("CANCELLED", code(() -> host.call("ssh-input", with(ids, "data", "late\n"))));
        // A new connection gets a new instance; the known key passes without asking.
        JSONObject again = prepare(savedHost);
        assertNotEquals(ids.getString("instanceId"), again.getString("instanceId"));
        assertEquals("STALE_SESSION", code(() -> host.call("ssh-input", with(ids, "data", "stale\n"))));
        assertEquals("ready", open(again, false).getString("phase"));
    }

    @Test
    public void typedPasswordIsRememberedForTheNextConnection() throws Exception {
        JSONObject bare = saveHost(UUID.randomUUID().toString(), "password", null);
        // The host was saved without a secret, so the password reaches the connect only in this
        // request.
        JSONObject ids = prepareWith(new JSONObject().put("host", bare).put("remember", true)
                .put("secret", new JSONObject().put("kind", "password").put("password", TestSshServer.PASSWORD)));
        assertEquals("ready", open(ids, true).getString("phase"));
        host.call("ssh-close", ids);
        settled();
        // The next prepare uses the remembered secret and the now-known key, so nothing is asked.
        assertEquals("ready", open(prepare(bare), false).getString("phase"));
    }

    @Test
    public void changedHostKeyAsksWithThePreviousFingerprintAndIsRefused() throws Exception {
        JSONObject ids = prepare(savedHost);
        host.call("ssh-open", ids);
        JSONObject first = host.awaitEvent("host-key");
        answer(ids, first, true);
        assertEquals("ready", settled().getString("phase"));
        host.call("ssh-close", ids);
        settled();
        server.close();
        // A new server on the same root and port but with a new host key, so the saved host meets
        // a different key.
        server = new TestSshServer(server.root, server.port(), TestSshServer.newHostKey());

        JSONObject again = prepare(savedHost);
        host.call("ssh-open", again);
        JSONObject changed = host.awaitEvent("host-key");
        assertEquals(first.getString("fingerprint"), changed.getString("previousFingerprint"));
        assertNotEquals(first.getString("fingerprint"), changed.getString("fingerprint"));
        // Refusing the changed key fails the session with TRUST_REJECTED.
        answer(again, changed, false);
        JSONObject failed = settled();
        assertEquals("failed", failed.getString("phase"));
        assertEquals("TRUST_REJECTED", failed.getString("code"));
    }

    @Test
    public void wrongPasswordIsAskedAgainAndFailsTheAuthentication() throws Exception {
        JSONObject wrong = saveHost(WorkbenchTest.HOST_ID, "password", new JSONObject().put("kind", "password").put("password", "not it"));
        JSONObject ids = prepare(wrong);
        host.call("ssh-open", ids);
        answer(ids, host.awaitEvent("host-key"), true);
        // The server falls back to keyboard-interactive; each wrong answer is asked again until the tries run out.
        int rounds = 0;
        JSONObject event;
        // Loops until a state event with phase failed; bare auth-challenge events without
        // challengeId are passed over.
        while (!(event = awaitAny("auth-challenge", "state")).optString("phase").equals("failed")) {
            if (event.has("challengeId")) {
                // round counts up from one with each question: 1, 2 and so on, until the server
                // gives up.
                assertEquals(++rounds, event.getInt("round"));
                answer(ids, event, "still not it");
            }
        }
        assertTrue(rounds > 0);
        // event is the failed state that ended the loop.
        assertEquals("AUTH_FAILED", event.getString("code"));
    }

    @Test
    public void keyboardInteractivePromptsAreAnswered() throws Exception {
        JSONObject interactive = saveHost(WorkbenchTest.HOST_ID, "interactive", null);
        JSONObject ids = prepare(interactive);
        host.call("ssh-open", ids);
        answer(ids, host.awaitEvent("host-key"), true);
        JSONObject challenge = authChallenge();
        JSONObject prompt = challenge.getJSONArray("prompts").getJSONObject(0);
        assertTrue(prompt.getString("label").startsWith("Password"));
        // With echo false, the answer is not shown while it is typed.
        assertEquals(false, prompt.getBoolean("echo"));
        answer(ids, challenge, TestSshServer.PASSWORD);
        assertEquals("ready", settled().getString("phase"));
    }

    @Test
    public void privateKeysWithAndWithoutPassphraseLogIn() throws Exception {
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        // The server is told to accept this key, given as the raw public key taken from JSch's
        // blob.
        server.acceptKey(new ByteArrayBuffer(key.getPublicKeyBlob()).getRawPublicKey());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The unencrypted private key, sent as base64 without line breaks.
        key.writePrivateKey(plain);
        JSONObject keyed = saveHost(WorkbenchTest.HOST_ID, "key",
                new JSONObject().put("kind", "key").put("privateKey", Base64.encodeToString(plain.toByteArray(), Base64.NO_WRAP)));
        JSONObject ids = prepare(keyed);
        assertEquals("ready", open(ids, true).getString("phase"));
        host.call("ssh-close", ids);
        settled();

        ByteArrayOutputStream locked = new ByteArrayOutputStream();
        // The same key, now encrypted with a passphrase; the host saved under the same id already
        // has its key trusted from the first login.
        key.writePrivateKey(locked, "key words".getBytes(StandardCharsets.UTF_8));
        keyed = saveHost(WorkbenchTest.HOST_ID, "key", new JSONObject().put("kind", "key")
                .put("privateKey", Base64.encodeToString(locked.toByteArray(), Base64.NO_WRAP)).put("passphrase", "key words"));
        assertEquals("ready", open(prepare(keyed), false).getString("phase"));
    }

    @Test
    public void execStreamsItsOutputAndExitCodeAndIsCancelled() throws Exception {
        JSONObject ids = prepare(savedHost);
        open(ids, true);
        JSONObject result = (JSONObject) host.call("ssh-exec", with(ids, "operationId", UUID.randomUUID().toString())
                .put("remoteCommand", "echo out; echo err >&2; exit 3"));
        // The result gathers both streams and the exit status once the command ends.
        assertEquals("out\n", result.getString("stdout"));
        assertEquals("err\n", result.getString("stderr"));
        assertEquals(3, result.getInt("exitCode"));
        StringBuilder streamed = new StringBuilder();
        // The same output also arrives as two execution-data events, in either order, so both are
        // checked by content.
        for (int i = 0; i < 2; i++) {
            JSONObject data = host.awaitEvent("execution-data");
            streamed.append(data.getBoolean("stderr") ? "2:" : "1:").append(data.getString("data"));
        }
        assertTrue(streamed.toString().contains("1:out\n") && streamed.toString().contains("2:err\n"));

        String operationId = UUID.randomUUID().toString();
        // send returns at once with a future, so the sleeping command can be cancelled while it
        // runs.
        CompletableFuture<Object> running = host.send("ssh-exec", with(ids, "operationId", operationId).put("remoteCommand", "echo started; sleep 60"));
        assertEquals("started\n", host.awaitEvent("execution-data").getString("data"));
        host.call("ssh-exec-cancel", with(ids, "operationId", operationId));
        // The cancelled exec ends with EXEC_UNKNOWN rather than a result.
        assertEquals("EXEC_UNKNOWN", code(() -> host.await(running)));
    }

    @Test
    public void outputIsHeldAt256KiBUntilAcknowledged() throws Exception {
        JSONObject ids = prepare(savedHost);
        open(ids, true);
        // Prints 600000 x characters, then done-2 from the shell's arithmetic, well above the
        // 262144-byte window.
        host.call("ssh-input", with(ids, "data", "head -c 600000 /dev/zero | tr '\\0' x; echo; echo done-$((1+1))\n"));
        long unacknowledged = 0;
        long sequence = 0;
        // Collects data events without acknowledging them until 262144 bytes, 256 KiB, are out;
        // sequence keeps the last one.
        while (unacknowledged < 262144) {
            JSONObject data = host.awaitEvent("data");
            unacknowledged += Base64.decode(data.getString("dataBase64"), Base64.DEFAULT).length;
            sequence = data.getLong("sequence");
        }
        // Nothing more is read while 256 KiB wait for their acknowledgement.
        long until = System.currentTimeMillis() + 1000L;
        // For one second the main thread runs, and no further data event may appear.
        while (System.currentTimeMillis() < until) {
            host.idle();
            Thread.sleep(10L);
        }
        for (JSONObject event : host.events) {
            assertNotEquals("data", event.optString("type"));
        }
        // 1000000 is past any sequence sent, so acknowledging it is refused with INPUT.
        assertEquals("INPUT", code(() -> host.call("ssh-ack", with(ids, "sequence", 1000000))));
        host.call("ssh-ack", with(ids, "sequence", sequence));
        // readUntil sees only the bytes after the acknowledgement: if 262144 were held, at least
        // 337856 more must arrive.
        assertTrue(readUntil(ids, "done-2").length() >= 600000 - unacknowledged);
    }

    @Test
    public void sessionLimitCountsOnlyOpenSessions() throws Exception {
        JSONObject[] prepared = new JSONObject[7];
        // Seven hosts: the first six are prepared, which fills the limit, so the seventh is
        // refused with SESSION_LIMIT until one is closed.
        for (int i = 0; i < 7; i++) {
            JSONObject interactive = saveHost(UUID.randomUUID().toString(), "interactive", null);
            if (i < 6) {
                prepared[i] = prepare(interactive);
            } else {
                assertEquals("SESSION_LIMIT", code(() -> prepare(interactive)));
                // A closed session stops counting, so the same prepare succeeds right after.
                host.call("ssh-close", prepared[0]);
                prepare(interactive);
            }
        }
    }

    @Test
    public void stopActionTimeOutAndStopAllEndEverySession() throws Exception {
        JSONObject other = saveHost(UUID.randomUUID().toString(), "interactive", null);
        // Three ways to end all sessions: a STOP start of the service, the service's onTimeout,
        // and the ssh-stop-all call.
        Runnable[] enders = {
            () -> Robolectric.buildService(SessionService.class, new Intent().setAction("STOP")).create().startCommand(0, 1),
            () -> Robolectric.buildService(SessionService.class).create().get().onTimeout(1, 0),
            () -> host.call("ssh-stop-all", new JSONObject()),
        };
        // Each round prepares two more sessions, and every listed session, from this round and the
        // earlier ones, must be closed afterwards.
        for (Runnable ender : enders) {
            prepare(savedHost);
            prepare(other);
            ender.run();
            JSONArray sessions = (JSONArray) host.call("ssh-list", new JSONObject());
            for (int i = 0; i < sessions.length(); i++) {
                assertEquals("closed", sessions.getJSONObject(i).getString("phase"));
            }
        }
    }
}
