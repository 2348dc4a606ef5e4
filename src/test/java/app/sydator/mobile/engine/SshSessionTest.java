package app.sydator.mobile.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.sydator.host.TauriHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        savedHost = new JSONObject().put("id", WorkbenchTest.HOST_ID).put("name", "lab").put("hostname", "127.0.0.1")
                .put("port", server.port()).put("username", TestSshServer.USER).put("auth", "password");
        host.call("host-save", new JSONObject().put("host", savedHost)
                .put("secret", new JSONObject().put("kind", "password").put("password", TestSshServer.PASSWORD)));
    }

    @After
    public void stop() throws Exception {
        host.destroy();
        server.close();
    }

    @Test
    public void connectsTrustsTheHostKeyAndRunsTheShell() throws Exception {
        JSONObject session = (JSONObject) host.call("ssh-connect", new JSONObject().put("host", savedHost).put("useSaved", true));
        JSONObject ids = new JSONObject().put("sessionId", session.getString("sessionId")).put("instanceId", session.getString("instanceId"));
        host.call("ssh-open", new JSONObject(ids.toString()).put("cols", 100).put("rows", 30));
        JSONObject challenge = host.awaitEvent("host-key");
        assertTrue(challenge.getString("fingerprint").startsWith("SHA256:"));
        host.call("ssh-answer", new JSONObject(ids.toString()).put("challengeId", challenge.getString("challengeId"))
                .put("answers", new JSONArray().put(true)));
        JSONObject state;
        do {
            state = host.awaitEvent("state");
        } while (!state.getString("phase").equals("ready") && !state.getString("phase").equals("failed"));
        assertEquals("ready", state.getString("phase"));
        host.call("ssh-input", new JSONObject(ids.toString()).put("data", "echo hello-$((6*7))\n"));
        StringBuilder output = new StringBuilder();
        while (!output.toString().contains("hello-42")) {
            JSONObject data = host.awaitEvent("data");
            output.append(new String(Base64.decode(data.getString("dataBase64"), Base64.DEFAULT), StandardCharsets.UTF_8));
            host.call("ssh-ack", new JSONObject(ids.toString()).put("sequence", data.getLong("sequence")));
        }
        host.call("ssh-close", ids);
        assertEquals("closed", ((JSONArray) host.call("ssh-list", new JSONObject())).getJSONObject(0).getString("phase"));
    }
}
