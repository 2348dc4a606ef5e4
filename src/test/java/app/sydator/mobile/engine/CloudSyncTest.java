package app.sydator.mobile.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.sydator.host.TauriHost;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CloudModelBackup;
import unnamed.CloudSync;
import unnamed.PluginTask;
import unnamed.SyncUtils;
import unnamed.TransferException;
import unnamed.WorkbenchStore;

/**
 * Cloud sync of the workbench: the job through the request command, which the VIP check ends
 * without a licence, and the rules that hold before that check: the backup format's limits, the
 * three-way merge, and the automatic loop's backoff.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private TauriHost host;

    @Before
    public void start() {
        host = new TauriHost(event -> {});
    }

    interface Check {
        void run() throws Exception;
    }

    /** The code of the coded failure the check ends in. */
    static String refusal(Check check) {
        return assertThrows(TransferException.class, check::run).code;
    }

    @Test
    public void syncWithoutVipEndsAtTheVipCheckWithItsMessage() throws Exception {
        host.call("store-setup", new JSONObject().put("password", "secret"));
        TauriHost.Rejection refused = assertThrows(TauriHost.Rejection.class,
                () -> host.call("cloud-sync", new JSONObject().put("includeLocal", true).put("resolution", "local")));
        assertEquals("VIP_REQUIRED", refused.code);
        JSONObject state = (JSONObject) host.call("cloud-status", new JSONObject());
        assertEquals("error", state.getString("state"));
        assertEquals(refused.getMessage(), state.getString("message"));
        JSONObject pushed;
        do {
            pushed = host.awaitEvent("cloud").getJSONObject("cloud");
        } while (!pushed.getString("state").equals("error"));
        assertEquals(refused.getMessage(), pushed.getString("message"));
    }

    /** Runs one round of the automatic loop here and returns the delay it chose before the next. */
    private long loopRound() {
        new PluginTask(host.plugin, (byte) 2).run();
        return takeNextRound();
    }

    private long takeNextRound() {
        ScheduledFuture<?> next;
        synchronized (host.plugin) {
            next = host.plugin.cloudLoop;
            next.cancel(false);
        }
        return Math.round(next.getDelay(TimeUnit.MILLISECONDS) / 1000.0) * 1000L;
    }

    @Test
    public void automaticLoopBacksOffOnFailuresAndWaitsAnHourOnOtherCodes() throws Exception {
        MobileEnginePlugin plugin = host.plugin;
        // The round that resuming started ends first (it reschedules itself); its next one is
        // dropped, and the rounds below run here one at a time.
        long deadline = System.currentTimeMillis() + 120000L;
        while (true) {
            synchronized (plugin) {
                if (plugin.cloudLoop != null && plugin.cloudLoop.getDelay(TimeUnit.MILLISECONDS) > 1000L) {
                    break;
                }
            }
            assertTrue("the first round did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(10L);
        }
        takeNextRound();
        plugin.timeoutMillis = 10000L;
        // Before the workbench is set up the account cannot be read: an uncoded failure, retried
        // after 10 s, doubling up to 5 min.
        for (long expected : new long[] {10000L, 20000L, 40000L, 80000L, 160000L, 300000L, 300000L}) {
            assertEquals(expected, loopRound());
        }
        // A guest is not synced: the round succeeds, the backoff starts over, the next round
        // comes after 30 s and the state stays as it was.
        host.call("store-setup", new JSONObject().put("password", "secret"));
        assertEquals(30000L, loopRound());
        assertEquals(10000L, plugin.timeoutMillis);
        assertEquals("idle", plugin.getCloudService().stateSnapshot().getString("state"));
        // A coded failure that is not transient (the workbench no longer decrypts) waits an hour
        // and leaves the backoff alone.
        WorkbenchStore store = (WorkbenchStore) plugin.getAccountService().holder.primary;
        try (FileOutputStream damaged = new FileOutputStream(store.file.getBaseFile())) {
            damaged.write(new byte[64]);
        }
        store.cache = null;
        assertEquals(3600000L, loopRound());
        assertEquals(10000L, plugin.timeoutMillis);
    }

    static JSONObject profile(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("baseUrl", "https://models.example/v1")
                .put("model", "m").put("apiKey", "k");
    }

    @Test
    public void modelProfilesOutsideTheBackupLimitsAreRefused() throws Exception {
        JSONArray profiles = new JSONArray();
        for (int i = 0; i < 33; i++) {
            profiles.put(profile(UUID.randomUUID().toString(), "model " + i));
        }
        assertEquals("CLOUD_AI_LIMIT", refusal(() -> CloudModelBackup.validateBackup(profiles)));
        profiles.remove(32);
        CloudModelBackup.validateBackup(profiles);
        String id = "6f1c2f4e-3b7a-4d2e-9a57-0c8e2f1b9d11";
        assertEquals("CLOUD_FORMAT", refusal(() -> CloudModelBackup.validateBackup(
                new JSONArray().put(profile(id, "extra").put("protocol", "chat")))));
        assertEquals("INPUT", refusal(() -> CloudModelBackup.validateBackup(new JSONArray().put(profile("1-2-3-4-5", "short id")))));
        assertEquals("INPUT", refusal(() -> CloudModelBackup.validateBackup(new JSONArray().put(profile(id, "one")).put(profile(id, "two")))));
        for (String name : new String[] {" padded", "tab\tname", "n".repeat(61), ""}) {
            assertEquals(name, "INPUT", refusal(() -> CloudModelBackup.validateBackup(new JSONArray().put(profile(id, name)))));
        }
    }

    @Test
    public void backupsOfAnotherFormVersionOrSizeAreRefused() throws Exception {
        CloudSync.validateBackup(CloudSync.defaultBackup());
        assertEquals("CLOUD_FORMAT", refusal(() -> CloudSync.validateBackup(CloudSync.defaultBackup().put("format", "other"))));
        assertEquals("CLOUD_FORMAT", refusal(() -> CloudSync.validateBackup(CloudSync.defaultBackup().put("version", 6))));
        // Version 4 has no model profiles; version 5 takes no other keys.
        assertEquals("CLOUD_FORMAT", refusal(() -> CloudSync.validateBackup(CloudSync.defaultBackup().put("version", 4))));
        assertEquals("CLOUD_FORMAT", refusal(() -> CloudSync.validateBackup(CloudSync.defaultBackup().put("notes", ""))));
        JSONObject tooMany = CloudSync.defaultBackup();
        for (int i = 0; i < 201; i++) {
            tooMany.getJSONObject("commands").getJSONArray("commands").put(command(i, "ls", ""));
        }
        assertEquals("INPUT", refusal(() -> CloudSync.validateBackup(tooMany)));
        JSONObject large = CloudSync.defaultBackup();
        large.getJSONArray("aiProfiles").put("x".repeat(4194304));
        assertEquals("CLOUD_LIMIT", refusal(() -> CloudSync.encryptBackup(large, new byte[32], "ann@example.org")));
    }

    static JSONObject command(int number, String text, String group) throws Exception {
        return new JSONObject().put("id", new UUID(0L, number).toString()).put("name", "c" + number)
                .put("command", text).put("group", group);
    }

    static JSONObject backup(JSONObject... commands) throws Exception {
        JSONObject backup = CloudSync.defaultBackup();
        backup.getJSONObject("commands").put("commands", new JSONArray(java.util.Arrays.asList(commands)))
                .put("groups", new JSONArray().put("").put("ops"));
        return backup;
    }

    /** The merged commands, by their number, as "text@group". */
    static Map<Long, String> merged(JSONObject baseline, JSONObject local, JSONObject cloud, String strategy) throws Exception {
        // CloudSync hands the merge the baseline, the local side and the cloud side in this order.
        JSONObject result = (JSONObject) SyncUtils.mergeConfigs(baseline, local, cloud, strategy).first;
        JSONArray commands = result.getJSONObject("commands").getJSONArray("commands");
        Map<Long, String> byNumber = new HashMap<>();
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            byNumber.put(UUID.fromString(command.getString("id")).getLeastSignificantBits(),
                    command.getString("command") + "@" + command.getString("group"));
        }
        return byNumber;
    }

    @Test
    public void mergeTakesEachSidesChangeAndTheStrategyDecidesConflicts() throws Exception {
        JSONObject baseline = backup(command(1, "df", ""), command(2, "free", ""), command(3, "uptime", ""), command(4, "w", ""));
        JSONObject local = backup(command(1, "df -h", ""), command(2, "free", ""), command(3, "uptime -p", ""),
                command(5, "ls", ""), command(7, "top", "ops"));
        JSONObject cloud = backup(command(1, "df", ""), command(2, "free -m", ""), command(3, "uptime -s", ""),
                command(4, "w -h", ""), command(6, "ps", ""));
        // The cloud deleted the group "ops" that a new local command uses.
        cloud.getJSONObject("commands").put("groups", new JSONArray().put(""));

        // What both sides changed, and a group deleted under a command, are reported by name.
        assertEquals(java.util.Arrays.asList("自定义命令：c3", "自定义命令：c4", "命令分组已删除：ops"),
                SyncUtils.mergeConfigs(baseline, local, cloud, "local").second);
        String localAsGiven = local.toString();
        Map<Long, String> localWins = merged(baseline, local, cloud, "local");
        Map<Long, String> cloudWins = merged(baseline, local, cloud, "cloud");
        // A change on one side only is taken whatever the strategy; so are additions.
        for (Map<Long, String> result : java.util.Arrays.asList(localWins, cloudWins)) {
            assertEquals("df -h@", result.get(1L));
            assertEquals("free -m@", result.get(2L));
            assertEquals("ls@", result.get(5L));
            assertEquals("ps@", result.get(6L));
        }
        // Both changed: the strategy's side; a local delete against a cloud edit likewise.
        assertEquals("uptime -p@", localWins.get(3L));
        assertEquals("uptime -s@", cloudWins.get(3L));
        assertEquals(null, localWins.get(4L));
        assertEquals("w -h@", cloudWins.get(4L));
        // A command in a group the cloud deleted keeps it when local wins, else goes to the default.
        assertEquals("top@ops", localWins.get(7L));
        assertEquals("top@", cloudWins.get(7L));
        // The merge edits no side: the commit compares the local side with the store.
        assertEquals(localAsGiven, local.toString());
    }

    @Test
    public void mergeOverTwoHundredCommandsIsRefused() throws Exception {
        JSONObject local = backup();
        JSONObject cloud = backup();
        for (int i = 0; i < 201; i++) {
            (i % 2 == 0 ? local : cloud).getJSONObject("commands").getJSONArray("commands").put(command(i, "ls", ""));
        }
        assertEquals("CLOUD_COMMAND_LIMIT", refusal(() -> SyncUtils.mergeConfigs(CloudSync.defaultBackup(), local, cloud, "cloud")));
    }
}
