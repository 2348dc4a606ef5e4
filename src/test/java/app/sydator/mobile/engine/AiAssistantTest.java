/*
 * Exercises the AI assistant commands through a TauriHost, against a local AI provider server and
 * a test SSH server serving a temporary directory. Each test gets a fresh host whose store is set
 * up with a password, plus its own provider and SSH server, all closed afterwards. saveProfile
 * points a profile at the provider's base URL plus a format path. startRun copies the connected
 * session's ids and adds a random runId, so a test must connect before starting a run. deltas
 * drains the streamed ai-delta events from host.events.
 */
package app.sydator.mobile.engine;

import static app.sydator.mobile.engine.WorkbenchTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sydator.host.AiProviderServer;
import app.sydator.host.TauriHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AI assistant: profiles, streamed chat runs against the provider stand-in, its tools on a real SSH server, receipts. */
@RunWith(RobolectricTestRunner.class)
public class AiAssistantTest {
    /**
     * The key the provider server accepts; the profile test with "wrong-key" shows that any other
     * key comes back as the provider's error, surfaced as AI_HTTP.
     */
    private static final String KEY = "test-key";

    private Path root;
    private TestSshServer sshServer;
    private AiProviderServer provider;
    private TauriHost host;
    /** The connected session's sessionId and instanceId. */
    private JSONObject session;

    @Before
    public void start() throws Exception {
        // Each test gets its own temporary root for the SSH server, so a remote path such as
        // /notes.txt is root/notes.txt.
        root = Files.createTempDirectory("ai-root");
        sshServer = TestSshServer.start(root);
        provider = new AiProviderServer(0, KEY, 20L);
        host = new TauriHost(event -> {});
        // Every test starts from a store that has already been set up with a password.
        host.call("store-setup", new JSONObject().put("password", "local secret"));
    }

    @After
    public void stop() throws Exception {
        host.destroy();
        provider.close();
        sshServer.close();
    }

    /**
     * Copies by text, so each put on the copy leaves the given ids untouched; the same run object
     * is reused for ai-chat, ai-exec, ai-cancel and others with different extra keys.
     */
    private static JSONObject with(JSONObject ids) throws Exception {
        return new JSONObject(ids.toString());
    }

    /** Saves a profile naming the stand-in at the path with the protocol; returns its id. */
    private String saveProfile(String name, String path, String protocol, String key) throws Exception {
        // The path after the base URL picks the endpoint: empty for chat, "/responses" for
        // responses, "/messages" for anthropic.
        JSONObject profile = new JSONObject().put("name", name).put("baseUrl", provider.baseUrl() + path)
                .put("model", "stand-in-1").put("apiKey", key).put("protocol", protocol);
        // The id is the one the host assigns and returns, not the name.
        return ((JSONObject) host.call("ai-profile-save", new JSONObject().put("profile", profile))).getString("id");
    }

    /** Starts a run with the profile on the connected session; returns the run's ids. */
    private JSONObject startRun(String profileId) throws Exception {
        // session must already be set by sshServer.connect; with(null) would throw
        // NullPointerException on null.toString().
        JSONObject run = with(session).put("runId", UUID.randomUUID().toString());
        JSONObject started = (JSONObject) host.call("ai-start", with(run).put("profileId", profileId));
        assertTrue(started.getBoolean("started"));
        return run;
    }

    /** The text of the ai-delta events sent so far, in order. */
    private String deltas() throws Exception {
        StringBuilder text = new StringBuilder();
        for (JSONObject event : host.events) {
            // Each matched event is removed, so the next call returns only text streamed since; in
            // the format loop each round sees only its own reply.
            if (event.optString("type").equals("ai-delta")) {
                host.events.remove(event);
                text.append(event.getString("text"));
            }
        }
        return text.toString();
    }

    private static JSONObject userMessages(String text) throws Exception {
        // A single user message in the messages shape used by the chat and anthropic formats; the
        // responses format takes an "input" string instead.
        return new JSONObject().put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", text)));
    }

    @Test
    public void profilesAreSavedSelectedTestedAndDeletedAndAProviderHttpErrorSurfaces() throws Exception {
        String chat = saveProfile("chat", "", "chat", KEY);
        String claude = saveProfile("claude", "/messages", "anthropic", KEY);
        JSONObject listed = (JSONObject) host.call("ai-profiles", new JSONObject());
        // The profile saved last becomes the selected one, so claude, saved second, is selected.
        assertEquals(claude, listed.getString("selectedId"));
        assertEquals(2, listed.getJSONArray("profiles").length());
        // Listed profiles leave out the API key.
        assertTrue(!listed.getJSONArray("profiles").getJSONObject(0).has("apiKey"));
        assertEquals(chat, ((JSONObject) host.call("ai-profile-select", new JSONObject().put("id", chat))).getString("selectedId"));

        JSONObject tested = (JSONObject) host.call("ai-profile-test", new JSONObject().put("profileId", claude));
        assertTrue(tested.getBoolean("eventStream"));
        assertTrue(tested.getString("responseBody").contains("\"text\":\"Reply OK\""));
        // An unsaved edit is tested over the saved profile: a wrong key is the provider's 401.
        assertEquals("AI_HTTP", code(() -> host.call("ai-profile-test", new JSONObject().put("profileId", chat)
                .put("config", new JSONObject().put("apiKey", "wrong-key")))));

        JSONObject left = (JSONObject) host.call("ai-profile-delete", new JSONObject().put("id", chat));
        assertEquals(1, left.getJSONArray("profiles").length());
        // Deleting the selected chat profile leaves claude, the one remaining, as the selection.
        assertEquals(claude, left.getString("selectedId"));
    }

    @Test
    public void aProfilePastThirtyTwoIsRefused() throws Exception {
        // Thirty-two saves succeed; the thirty-third is refused with AI_PROFILE_LIMIT and the
        // count stays at 32.
        for (int i = 0; i < 32; i++) {
            saveProfile("profile " + i, "", "chat", KEY);
        }
        assertEquals("AI_PROFILE_LIMIT", code(() -> saveProfile("one more", "", "chat", KEY)));
        assertEquals(32, ((JSONObject) host.call("ai-profiles", new JSONObject())).getJSONArray("profiles").length());
    }

    @Test
    public void aChatTurnStreamsInEachProviderFormat() throws Exception {
        session = sshServer.connect(host);
        // Each pair is the URL path, then the protocol, which also serves as the profile name.
        String[][] formats = {{"", "chat"}, {"/responses", "responses"}, {"/messages", "anthropic"}};
        for (String[] format : formats) {
            JSONObject run = startRun(saveProfile(format[1], format[0], format[1], KEY));
            JSONObject body = format[1].equals("responses") ? new JSONObject().put("input", "hello from " + format[1])
                    : userMessages("hello from " + format[1]);
            JSONObject reply = (JSONObject) host.call("ai-chat", with(run).put("body", body));
            assertTrue(reply.getBoolean("eventStream"));
            // The provider streams back the user text prefixed with "You said: ", so the joined
            // deltas equal that line for every format.
            assertEquals("You said: hello from " + format[1], deltas());
            // Each run is cancelled before the next starts, since a second run while one is busy
            // is refused with AI_BUSY.
            host.call("ai-cancel", run);
        }
    }

    @Test
    public void theToolsWorkOnTheConnectedServer() throws Exception {
        Files.write(root.resolve("notes.txt"), "first line\n".getBytes(StandardCharsets.UTF_8));
        session = sshServer.connect(host);
        JSONObject run = startRun(saveProfile("chat", "", "chat", KEY));

        // The command runs in the remote shell: $((6*7)) expands to 42, so stdout is "tool-42"
        // plus a newline and the exit code is 0.
        JSONObject executed = (JSONObject) host.call("ai-exec", with(run).put("remoteCommand", "echo tool-$((6*7))"));
        assertEquals("tool-42\n", executed.getString("stdout"));
        assertEquals(0, executed.getInt("exitCode"));

        JSONObject opened = (JSONObject) host.call("ai-file-open", with(run).put("path", "/notes.txt"));
        assertEquals("first line\n", opened.getString("text"));
        // The edit names the file by the id ai-file-open returned, not by its path.
        JSONObject saved = (JSONObject) host.call("ai-file-edit", with(run)
                .put("change", new JSONObject().put("id", opened.getString("id")).put("text", "second line\n")));
        assertEquals("second line\n", new String(Files.readAllBytes(root.resolve("notes.txt")), StandardCharsets.UTF_8));
        // backupPath is absolute from the server root; substring(1) drops the leading slash so it
        // resolves under root, where the old text was kept.
        assertEquals("first line\n", new String(Files.readAllBytes(root.resolve(saved.getString("backupPath").substring(1))), StandardCharsets.UTF_8));
        // Releasing the opened file id is confirmed with released true.
        assertTrue(((JSONObject) host.call("ai-release", with(run).put("id", opened.getString("id")))).getBoolean("released"));

        JSONObject fetched = (JSONObject) host.call("ai-fetch", with(run).put("url", provider.baseUrl() + "/models"));
        // The fetch returns the provider's 404 as it is, not as an error, with the provider's JSON
        // error body as text.
        assertEquals(404, fetched.getInt("status"));
        assertEquals("Unknown endpoint GET /v1/models",
                new JSONObject(fetched.getString("text")).getJSONObject("error").getString("message"));
        // Listing the saved hosts is the global assistant's tool.
        assertEquals("AI_SCOPE", code(() -> host.call("ai-hosts", run)));
    }

    @Test
    public void receiptsAreSavedAndDeleted() throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject operation = new JSONObject().put("id", "op-1").put("label", "restart").put("target", "lab").put("status", "done");
        JSONObject receipt = new JSONObject().put("id", id).put("savedAt", System.currentTimeMillis()).put("goal", "restart nginx")
                .put("summary", "restarted").put("operations", new JSONArray().put(operation));
        JSONArray kept = ((JSONObject) host.call("ai-save-receipt", new JSONObject().put("receipt", receipt))).getJSONArray("receipts");
        assertEquals(id, kept.getJSONObject(0).getString("id"));
        // The same receipt with one extra key is refused with AI_RECEIPT_INVALID.
        assertEquals("AI_RECEIPT_INVALID", code(() -> host.call("ai-save-receipt",
                new JSONObject().put("receipt", new JSONObject(receipt.toString()).put("extra", 1)))));
        kept = ((JSONObject) host.call("ai-delete-receipt", new JSONObject().put("id", id))).getJSONArray("receipts");
        assertEquals(0, kept.length());
    }

    @Test
    public void aSecondRunOrProfileChangeWhileARunIsBusyIsRefused() throws Exception {
        session = sshServer.connect(host);
        String profile = saveProfile("chat", "", "chat", KEY);
        JSONObject run = startRun(profile);
        // While the run is busy, starting another run, saving a profile and deleting one are all
        // refused with AI_BUSY.
        assertEquals("AI_BUSY", code(() -> startRun(profile)));
        assertEquals("AI_BUSY", code(() -> saveProfile("other", "", "chat", KEY)));
        assertEquals("AI_BUSY", code(() -> host.call("ai-profile-delete", new JSONObject().put("id", profile))));
        host.call("ai-cancel", run);
        // A stopped run's id cannot start again, and its ids no longer reach the tools.
        assertEquals("AI_CANCELLED", code(() -> host.call("ai-start", with(run).put("profileId", profile))));
        assertEquals("AI_CANCELLED", code(() -> host.call("ai-exec", with(run).put("remoteCommand", "true"))));
        // A new run id starts once the earlier run has been cancelled.
        startRun(profile);
    }

    @Test
    public void aCancelledRunStopsItsStreamAndACancelledTestDoesNotStart() throws Exception {
        session = sshServer.connect(host);
        String profile = saveProfile("chat", "", "chat", KEY);
        String testId = UUID.randomUUID().toString();
        // Cancelling a test id before the test runs makes the later profile test with that id end
        // as AI_CANCELLED.
        host.call("ai-test-cancel", new JSONObject().put("id", testId));
        assertEquals("AI_CANCELLED", code(() -> host.call("ai-profile-test", new JSONObject().put("profileId", profile).put("testId", testId))));
        JSONObject run = startRun(profile);
        // A 400-word message makes a long stream; send returns a future, so the run can be
        // cancelled after the first delta and before the stream ends.
        CompletableFuture<Object> chat = host.send("ai-chat", with(run).put("body", userMessages("word ".repeat(400))));
        host.awaitEvent("ai-delta");
        host.call("ai-cancel", run);
        assertEquals("AI_CANCELLED", code(() -> host.await(chat)));
        // The provider records how each stream ended: this single stream is reported as "cut", and
        // no other ending follows.
        assertEquals("cut", provider.endings.poll(60L, TimeUnit.SECONDS));
        assertTrue(provider.endings.isEmpty());
    }

    @Test
    public void theGlobalAssistantNeedsVip() throws Exception {
        saveProfile("chat", "", "chat", KEY);
        // The global assistant uses "global" for both session and instance ids, and its start is
        // refused with VIP_REQUIRED here.
        JSONObject global = new JSONObject().put("runId", UUID.randomUUID().toString()).put("sessionId", "global").put("instanceId", "global");
        assertEquals("VIP_REQUIRED", code(() -> host.call("ai-start", global)));
    }
}
