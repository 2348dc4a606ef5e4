/*
 * Drives the plugin's Android-side work through a host whose main thread runs on idle, and watches
 * started and stopped services, notifications, activity requests and events on Robolectric
 * shadows. The foreground session service follows the open sessions and is started only while the
 * host is resumed. A start carrying the STOP action closes the sessions. Other tests check the
 * phone-side requests, the conversion of window insets from pixels to dp, and that the cloud loop
 * schedules itself again.
 */
package app.sydator.mobile.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Insets;
import android.view.WindowInsets;

import app.sydator.host.TauriHost;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** The plugin's own jobs: the foreground service, the background loops and the phone-side requests. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    private TauriHost host;
    private ShadowApplication application;

    @Before
    public void start() throws Exception {
        host = new TauriHost(event -> {});
        application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Sets up the local store before any test saves a host into it.
        host.call("store-setup", new JSONObject().put("password", "local secret"));
    }

    /** Saves a host on a port nothing listens on and opens a session to it; the session stays listed until closed. */
    private JSONObject openSession(String id) throws Exception {
        JSONObject server = new JSONObject().put("id", id).put("name", "down").put("hostname", "localhost")
                .put("port", 9).put("username", "nobody").put("auth", "interactive");
        host.call("host-save", new JSONObject().put("host", server));
        // ssh-connect yields the session object; ssh-open takes the same object, and so later does
        // ssh-close.
        JSONObject session = (JSONObject) host.call("ssh-connect", new JSONObject().put("host", server));
        host.call("ssh-open", session);
        return session;
    }

    private Intent nextStartedService() {
        // Runs the host's pending work first, so any start it requested has reached the shadow.
        host.idle();
        return application.getNextStartedService();
    }

    @Test
    public void theServiceRunsWhileSessionsAreOpenAndOnlyStartsInTheForeground() throws Exception {
        // Drains earlier stop records, so the assertNull further down sees only stops caused by
        // this test.
        while (application.getNextStoppedService() != null) {
            // Loading found no sessions and stopped the service.
        }
        // While paused, opening a session must not start the service; resuming then starts it for
        // the session already open.
        host.pause();
        JSONObject first = openSession(WorkbenchTest.HOST_ID);
        assertNull(nextStartedService());
        host.resume();
        assertEquals(SessionService.class.getName(), nextStartedService().getComponent().getClassName());
        JSONObject second = openSession("0b5c3d2a-8f1e-4c7b-9d6a-2e4f6a8b0c1d");
        // The second session is still open, so closing the first leaves the service running; only
        // closing the last one stops it.
        host.call("ssh-close", first);
        host.idle();
        assertNull(application.getNextStoppedService());
        host.call("ssh-close", second);
        host.idle();
        assertEquals(SessionService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theServicePostsItsNotificationAndStopEndsEverySession() throws Exception {
        openSession(WorkbenchTest.HOST_ID);
        // Start id 1 with flags 0; the built service posts its foreground notification on the
        // ssh-work channel with one action.
        SessionService service = Robolectric.buildService(SessionService.class).create().startCommand(0, 1).get();
        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        assertEquals("ssh-work", notification.getChannelId());
        assertEquals(1, notification.actions.length);
        // A start carrying the STOP action makes the service stop itself and leaves the session
        // from openSession listed as closed.
        SessionService stopped = Robolectric.buildService(SessionService.class, new Intent().setAction("STOP"))
                .create().startCommand(0, 2).get();
        assertTrue(Shadows.shadowOf(stopped).isStoppedBySelf());
        JSONObject listed = ((org.json.JSONArray) host.call("ssh-list", new JSONObject())).getJSONObject(0);
        assertEquals("closed", listed.getString("phase"));
    }

    @Test
    public void phoneSideRequestsReachTheActivity() throws Exception {
        JSONObject opened = (JSONObject) host.call("app-open-url", new JSONObject().put("url", "https://example.org/help"));
        assertTrue(opened.getBoolean("opened"));
        // The URL reaches the activity as the data of the next started intent.
        assertEquals("https://example.org/help", Shadows.shadowOf(host.activity).getNextStartedActivity().getDataString());
        host.call("app-background", new JSONObject());
        // Idle lets the posted move-to-back and permission request run before the shadow is
        // checked.
        host.idle();
        assertTrue(Shadows.shadowOf(host.activity).isTaskMovedToBack());
        host.call("app-notification-permission", new JSONObject());
        host.idle();
        assertEquals("android.permission.POST_NOTIFICATIONS",
                Shadows.shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.call("app-keyboard-picker", new JSONObject());
        JSONObject status = (JSONObject) host.call("account-refresh", new JSONObject());
        assertEquals("guest", status.getString("status"));
        // The refreshed status is also pushed as an account event with the same guest status.
        assertEquals("guest", host.awaitEvent("account").getJSONObject("account").getString("status"));
    }

    @Test
    public void windowInsetsGoOutAsSystemInsetsInDp() throws Exception {
        float density = host.activity.getResources().getDisplayMetrics().density;
        // Insets are set in pixels, dp times density, so the event must divide back: at density 2,
        // 48 px top and 96 px bottom come out as 24 and 48.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, Math.round(24 * density), 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, Math.round(48 * density)))
                .build();
        host.idle();
        // Drops insets events queued earlier, so awaitEvent returns the one caused by this
        // dispatch.
        host.events.removeIf(queued -> "system-insets".equals(queued.optString("type")));
        host.webView.dispatchApplyWindowInsets(insets);
        JSONObject event = host.awaitEvent("system-insets");
        assertEquals(24, event.getDouble("top"), 0.5);
        assertEquals(48, event.getDouble("bottom"), 0.5);
    }

    @Test
    public void theCloudLoopRunsAgainHalfAMinuteLaterWhileNothingFails() throws Exception {
        // Runs the cloud task at once; once it has run, it should sit rescheduled about half a
        // minute out.
        host.plugin.scheduleDelayedTask(0L);
        long deadline = System.currentTimeMillis() + 60000L;
        // Polls every 20 ms for up to a minute until the remaining delay passes 20 s, which shows
        // the next run is queued.
        while (host.plugin.cloudLoop.getDelay(TimeUnit.MILLISECONDS) < 20000L && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
        }
        assertTrue(host.plugin.cloudLoop.getDelay(TimeUnit.MILLISECONDS) > 20000L);
        assertEquals(10000L, host.plugin.timeoutMillis);
        assertNotNull(host.plugin.getCloudService().stateSnapshot());
    }
}
