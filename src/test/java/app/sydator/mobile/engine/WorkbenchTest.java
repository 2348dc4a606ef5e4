/*
 * Each test builds its own TauriHost with events discarded and drives the store and workbench by
 * request name with JSON arguments, checking either the returned snapshot or, through code, the
 * rejection code. No workbench request is accepted until store-setup has set the local password,
 * so every test that saves anything calls it first. HOST_ID and code are also used by the transfer
 * tests and their SSH server helper, so a host saved there carries this same id.
 */
package app.sydator.mobile.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.sydator.host.TauriHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local password and the workbench: hosts, credentials and commands, through the request command. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchTest {
    /**
     * A fixed id, so the host can be deleted by it and the credential saved with it can be matched
     * through hostId.
     */
    static final String HOST_ID = "6f1c2f4e-3b7a-4d2e-9a57-0c8e2f1b9d11";

    private TauriHost host;

    @Before
    public void start() throws Exception {
        // A new host for each test starts with no local password set up.
        host = new TauriHost(event -> {});
    }

    static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Lets a lambda that throws checked exceptions be handed to assertThrows through
     * request::send.
     */
    interface Request {
        Object send() throws Exception;
    }

    /** The code of the rejection the request ends in. */
    static String code(Request request) {
        // Fails the test if the request returns normally or throws anything but a Rejection.
        // Otherwise it returns that rejection's code, e.g. "INPUT".
        return assertThrows(TauriHost.Rejection.class, request::send).code;
    }

    private JSONObject snapshot() throws Exception {
        return (JSONObject) host.call("workbench-snapshot", new JSONObject());
    }

    @Test
    public void passwordIsSetUpOnceAndChangedWithTheCurrentOne() throws Exception {
        // Even reading the workbench is refused before the password exists.
        assertEquals("SETUP_REQUIRED", code(() -> host.call("workbench-snapshot", new JSONObject())));
        JSONObject ready = (JSONObject) host.call("store-setup", json("{\"password\":\"first secret\"}"));
        assertEquals("ready", ready.getString("state"));
        // A second setup is refused whatever password it carries.
        assertEquals("ALREADY_SETUP", code(() -> host.call("store-setup", new JSONObject().put("password", "again"))));
        assertEquals("PASSWORD_WRONG", code(() -> host.call("store-change-password",
                new JSONObject().put("current", "not it").put("next", "second secret"))));
        host.call("store-change-password", json("{\"current\":\"first secret\",\"next\":\"second secret\"}"));
        // Once changed, the old password no longer counts as the current one.
        assertEquals("PASSWORD_WRONG", code(() -> host.call("store-change-password",
                new JSONObject().put("current", "first secret").put("next", "third secret"))));
    }

    @Test
    public void hostsCredentialsAndCommandsAreSavedAndDeleted() throws Exception {
        host.call("store-setup", json("{\"password\":\"secret\"}"));
        JSONObject server = json("{\"id\":\"" + HOST_ID + "\",\"name\":\"lab\",\"hostname\":\"127.0.0.1\",\"port\":22,"
                + "\"username\":\"me\",\"auth\":\"password\"}");
        // Saving a host with a password secret also stores a credential linked to it by hostId.
        host.call("host-save", new JSONObject().put("host", server).put("secret", json("{\"kind\":\"password\",\"password\":\"pw\"}")));
        JSONObject saved = snapshot();
        assertEquals("lab", saved.getJSONArray("hosts").getJSONObject(0).getString("name"));
        JSONArray credentials = saved.getJSONArray("credentials");
        assertEquals(1, credentials.length());
        assertEquals(HOST_ID, credentials.getJSONObject(0).getString("hostId"));

        host.call("credential-save", new JSONObject().put("credential", json("{\"name\":\"desk\",\"protocol\":\"rdp\","
                + "\"secret\":{\"password\":\"pw\",\"username\":\"ann\"},"
                + "\"endpoint\":{\"hostname\":\"desk.lan\",\"port\":3389,\"username\":\"ann\"}}")));
        host.call("command-save", new JSONObject().put("entry", json("{\"id\":\"0b5c3d2a-8f1e-4c7b-9d6a-2e4f6a8b0c1d\","
                + "\"name\":\"disk\",\"command\":\"df -h\",\"group\":\"\"}")));
        saved = snapshot();
        // Two credentials now: the host's and the RDP one.
        assertEquals(2, saved.getJSONArray("credentials").length());
        assertEquals("df -h", saved.getJSONArray("commands").getJSONObject(0).getString("command"));

        host.call("host-delete", new JSONObject().put("id", HOST_ID));
        String rdpId = null;
        // The credentials' order is not relied on, so both are checked to find the RDP one's id.
        for (int i = 0; i < 2; i++) {
            JSONObject credential = snapshot().getJSONArray("credentials").getJSONObject(i);
            if (credential.getString("protocol").equals("rdp")) {
                rdpId = credential.getString("id");
            }
        }
        host.call("credential-delete", new JSONObject().put("id", rdpId));
        saved = snapshot();
        assertEquals(0, saved.getJSONArray("hosts").length());
        assertEquals(1, saved.getJSONArray("credentials").length());
        // Deleting the host kept its credential but left it linked to no host, shown as an empty
        // hostId.
        assertEquals("", saved.getJSONArray("credentials").getJSONObject(0).getString("hostId"));
    }

    @Test
    public void savesWithAnEmptyNameOrAnotherProtocolAreRefused() throws Exception {
        host.call("store-setup", json("{\"password\":\"secret\"}"));
        // A name of only spaces counts as empty.
        assertEquals("INPUT", code(() -> host.call("credential-save", new JSONObject().put("credential",
                new JSONObject().put("name", "  ").put("protocol", "ssh")))));
        assertEquals("INPUT", code(() -> host.call("credential-save", new JSONObject().put("credential",
                new JSONObject().put("name", "files").put("protocol", "ftp")))));
        assertEquals("INPUT", code(() -> host.call("command-save", new JSONObject().put("entry", new JSONObject()
                .put("id", "0b5c3d2a-8f1e-4c7b-9d6a-2e4f6a8b0c1d").put("name", "").put("command", "ls")))));
        // None of the refused saves stored anything.
        assertEquals(0, snapshot().getJSONArray("credentials").length());
    }
}
