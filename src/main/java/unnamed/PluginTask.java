/*
 * Runs one plugin job, chosen by mode, on whichever thread executes it. The modes cover an account
 * refresh that clears the sync-scheduled flag, starting or stopping the session service, a
 * self-rescheduling cloud sync with backoff, moving the task to the back, requesting notification
 * permission and showing the keyboard picker. Mode 2 keeps its retry delay in the plugin's
 * timeoutMillis, so successive runs share that state.
 */
package unnamed;

import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import app.sydator.mobile.engine.MobileEnginePlugin;
import app.sydator.mobile.engine.SessionService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PluginTask implements Runnable {

    public final byte mode;
    public final MobileEnginePlugin plugin;

    public PluginTask(MobileEnginePlugin plugin, byte mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MobileEnginePlugin plugin = this.plugin;
                AtomicBoolean flag = plugin.syncScheduled;
                try {
                    plugin.refreshAccount(true);
                } finally {
                    // Cleared in finally so the flag resets even when the refresh throws;
                    // otherwise it would stay set.
                    flag.set(false);
                }
                return;
            case 1:
                MobileEnginePlugin plugin2 = this.plugin;
                if (plugin2.closed.get()) {
                    return;
                }
                // With no active sessions the service is stopped; with sessions it is started as
                // foreground only while the plugin is in the foreground, and nothing happens
                // otherwise.
                if (plugin2.getConnectionService().countActiveSessions() == 0) {
                    plugin2.activity.stopService(new Intent(plugin2.activity, SessionService.class));
                } else if (plugin2.foreground) {
                    try {
                        plugin2.activity.startForegroundService(new Intent(plugin2.activity, SessionService.class));
                    } catch (Exception unused) {
                        // A refused start is reported to the plugin as a notice object instead of
                        // propagating.
                        plugin2.emit2(SyncUtils.buildJsonObject(
                                new KeyValuePair("type", "notice"),
                                new KeyValuePair("message", "系统未允许后台服务，切后台后连接可能中断；返回前台会核实。")));
                    }
                }
                return;
            case 2:
                MobileEnginePlugin plugin3 = this.plugin;
                // Skipping when in the background or closed also skips scheduleDelayedTask, so the
                // periodic loop stops until something schedules it again.
                if (plugin3.foreground && !plugin3.closed.get()) {
                    String statusBefore = plugin3.getCloudService().stateSnapshot().toString();
                    long delay = 30000L;
                    try {
                        try {
                            AiRunService aiPending = plugin3.getAiService();

                            // Cloud sync runs only with no pending AI calls or runs and a vip
                            // account status; either way, success resets the backoff to 10 seconds
                            // and keeps the 30-second delay.
                            boolean hasAiWork = !aiPending.calls.isEmpty() || !aiPending.runs.isEmpty();
                            if (!hasAiWork) {
                                if (Check.areEqual(plugin3.getAccountService().status().optString("status"), "vip")) {
                                    plugin3.getCloudService().sync(new JSONObject(), true);
                                }
                            }
                            plugin3.timeoutMillis = 10000L;
                        } catch (Exception ex) {
                            // Transient failures back off exponentially; other transfer errors wait an hour
                            boolean retryable;
                            if (ex instanceof TransferException) {
                                TransferException te = (TransferException) ex;
                                String code = te.code;
                                retryable = CollectionBase.asList(new String[]{
                                        "ACCOUNT_NETWORK",
                                        "ACCOUNT_RESPONSE",
                                        "SERVICE_UNAVAILABLE",
                                        "RETRY",
                                        "CONFLICT",
                                        "RATE_LIMIT",
                                        "LOCAL_CHANGED",
                                        "CLOUD_BUSY",
                                        "CLOUD_UNKNOWN",
                                        "AI_BUSY"
                                }).contains(code);
                            } else {
                                retryable = true;
                            }
                            // For example, starting from 10000 ms, successive retryable failures
                            // wait 10, 20, 40, 80 and 160 seconds, then 300 seconds each, since
                            // the doubled value is capped at 300000; non-retryable failures leave
                            // timeoutMillis unchanged.
                            delay = retryable ? plugin3.timeoutMillis : 3600000L;
                            if (retryable) {
                                long nextBackoff = plugin3.timeoutMillis * 2L;
                                plugin3.timeoutMillis = nextBackoff > 300000L ? 300000L : nextBackoff;
                            }
                        }
                    } finally {
                        // The snapshot taken before the work is compared as a string so that
                        // status is pushed only when the run changed it, and the next run is
                        // scheduled on success and failure alike.
                        boolean statusChanged = !Check.areEqual(plugin3.getCloudService().stateSnapshot().toString(), statusBefore);
                        if (statusChanged) {
                            plugin3.pushCloudStatus();
                        }
                        plugin3.scheduleDelayedTask(delay);
                    }
                }
                return;
            case 3:
                this.plugin.activity.moveTaskToBack(true);
                return;
            case 4:
                MobileEnginePlugin plugin4 = this.plugin;
                // A result other than 0, which is PERMISSION_GRANTED, triggers the request; an
                // already granted permission does nothing.
                if (plugin4.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    plugin4.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4107);
                    return;
                }
                return;
            case 5:
                // input_method is the InputMethodManager service name, so the cast below holds.
                Object imeService = this.plugin.activity.getSystemService("input_method");
                ((InputMethodManager) imeService).showInputMethodPicker();
                return;
            default:
                this.plugin.refreshAccount(false);
                return;
        }
    }
}
