package app.sydator.mobile.engine;

import static app.sydator.mobile.engine.WorkbenchTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import app.sydator.host.AccountServer;
import app.sydator.host.TauriHost;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AccountManager;
import unnamed.TransferException;

/**
 * The account and payment jobs through the request command, against the account service
 * stand-in, which refuses the licence: the rules that hold before it, and where each job ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String ORDER_ID = "UP" + "0123456789abcdef".repeat(3);

    private AccountServer service;
    private TauriHost host;

    @Before
    public void start() throws Exception {
        host = new TauriHost(event -> {});
        // Started after the host, so that it takes the same TLS provider as the phone.
        service = new AccountServer(8443);
        host.call("store-setup", new JSONObject().put("password", "secret"));
    }

    @After
    public void stop() {
        service.close();
    }

    private JSONObject call(String command, JSONObject payload) {
        return (JSONObject) host.call(command, payload);
    }

    private static JSONObject login(String email, String password) throws Exception {
        return new JSONObject().put("email", email).put("password", password);
    }

    @Test
    public void refusedLoginLeavesTheStatusGuest() throws Exception {
        assertEquals("LICENSE_REFUSED", code(() -> call("account-login", login(" Ann@Example.org ", "long enough"))));
        assertEquals(Arrays.asList("/v1/auth/parameters", "/v1/auth/login"), service.paths);
        JSONObject status = call("account-status", new JSONObject());
        assertEquals("guest", status.getString("status"));
        assertFalse(status.has("email"));
        assertEquals(0, status.getJSONArray("features").length());
    }

    @Test
    public void emailOrPasswordOutOfBoundsIsRefused() throws Exception {
        assertEquals("INPUT", code(() -> call("account-login", login("  a@ ", "long enough"))));
        assertEquals("INPUT", code(() -> call("account-login", login("a".repeat(246) + "@mail.org", "long enough"))));
        assertEquals(0, service.paths.size());
        // The password rule is checked once the salt has come, before anything is sent.
        assertEquals("ACCOUNT_INPUT", code(() -> call("account-login", login("ann@example.org", "seven c"))));
        assertEquals("ACCOUNT_INPUT", code(() -> call("account-login", login("ann@example.org", "p".repeat(129)))));
        assertEquals(Arrays.asList("/v1/auth/parameters", "/v1/auth/parameters"), service.paths);
    }

    @Test
    public void statusRefreshAndLogoutOfAGuestStayLocal() throws Exception {
        JSONObject status = call("account-status", new JSONObject());
        assertEquals("guest", status.getString("status"));
        assertEquals(36, status.getString("deviceId").length());
        assertEquals("guest", call("account-refresh", new JSONObject()).getString("status"));
        assertEquals("guest", host.awaitEvent("account").getJSONObject("account").getString("status"));
        assertEquals("guest", call("account-logout", new JSONObject()).getString("status"));
        assertEquals(0, service.paths.size());
    }

    @Test
    public void callsThatNeedASessionAreRefusedWithoutOne() throws Exception {
        JSONObject order = new JSONObject().put("id", ORDER_ID);
        assertEquals("SESSION_EXPIRED", code(() -> call("account-member-name", new JSONObject().put("memberName", "Ann"))));
        assertEquals("SESSION_EXPIRED", code(() -> call("account-revoke-device", new JSONObject().put("deviceId", "6f1c2f4e-3b7a-4d2e-9a57-0c8e2f1b9d11"))));
        assertEquals("SESSION_EXPIRED", code(() -> call("payment-catalog", new JSONObject())));
        assertEquals("SESSION_EXPIRED", code(() -> call("payment-create", new JSONObject().put("plan", "year"))));
        assertEquals("SESSION_EXPIRED", code(() -> call("payment-list", new JSONObject())));
        assertEquals("SESSION_EXPIRED", code(() -> call("payment-get", order)));
        assertEquals("SESSION_EXPIRED", code(() -> call("payment-checkout", order)));
        assertEquals("SESSION_EXPIRED", code(() -> call("payment-cancel", order)));
        assertEquals("SESSION_EXPIRED", code(() -> call("payment-alipay", new JSONObject(order.toString()).put("consent", true))));
        assertEquals(0, service.paths.size());
    }

    @Test
    public void paymentInputIsCheckedBeforeTheSession() throws Exception {
        assertEquals("INPUT", code(() -> call("payment-create", new JSONObject().put("plan", "week"))));
        assertEquals("INPUT", code(() -> call("payment-cancel", new JSONObject().put("id", ORDER_ID.toUpperCase()))));
        assertEquals("INPUT", code(() -> call("payment-cancel", new JSONObject().put("id", ORDER_ID + "0"))));
        assertEquals("PAYMENT_CONSENT", code(() -> call("payment-alipay", new JSONObject().put("id", ORDER_ID).put("consent", false))));
    }

    @Test
    public void memberNamesWithControlCharactersAreRefused() {
        AccountManager.validateName("");
        AccountManager.validateName("安妮");
        for (String name : new String[] {"Ann\u0007", "Ann\nLee", "Ann\u202eX", "A"}) {
            assertEquals(name, "INPUT", assertThrows(TransferException.class, () -> AccountManager.validateName(name)).code);
        }
    }
}
