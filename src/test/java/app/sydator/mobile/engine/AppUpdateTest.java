/*
 * Drives the app update flow through a TauriHost and an UpdateServer on port 8444: each test
 * publishes or withdraws a package, asks for a check, and reads the phase both from the call's
 * answer and from the "update" events the host records. Setup waits out the automatic check
 * started at load, then runs one check of its own, so every test starts idle with an empty event
 * list. Robolectric's package-manager shadow is given the downloaded archive's version and signer.
 * Install and browser requests are observed as the next activity the host started.
 */
package app.sydator.mobile.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import app.sydator.host.TauriHost;
import app.sydator.host.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

/** App update against the update server stand-in: check, download and verify, install, cancel, browser. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Used as the archive's package name, as the installed package whose signing info is replaced,
     * and as the prefix of the content provider authority.
     */
    static final String PACKAGE = "app.sydator.android";
    /** The tests' update key: src/test/assets/updates.json holds its public key. */
    static final UpdateServer.Key KEY = new UpdateServer.Key(
            "d5a8df232d3752c1b46826e819d053052a2c5e8102f987a75a006fc86cd16d5f56c0e238be00c79d");
    /** The same key id with another secret. */
    static final UpdateServer.Key FORGED = new UpdateServer.Key(
            "d5a8df232d3752c1000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
    /** The signing certificate whose SHA-256 the tests' updates.json pins. */
    static final Signature SIGNER = new Signature("026018526b7cb5e39e237ffdbe569a72354d9d12bb847aa71912447fadbcf98b");

    private UpdateServer server;
    private TauriHost host;
    private File apk;
    /**
     * Where the host keeps a downloaded package; tests check its bytes or that it was removed.
     */
    private File pendingApk;

    @Before
    public void start() throws Exception {
        server = new UpdateServer(8444);
        host = new TauriHost(event -> {});
        apk = File.createTempFile("update", ".apk");
        // Seed 7 gives the same 300,000 bytes on every run, and later assertions compare the
        // download byte for byte with this file.
        byte[] content = new byte[300_000];
        new Random(7).nextBytes(content);
        Files.write(apk.toPath(), content);
        // Must be the exact path the host downloads to, since showIdentity keys the archive info
        // by it.
        pendingApk = new File(host.activity.getCacheDir(), "updates/pending.apk");
        // The automatic check at load asks first; once it has ended, a check of our own follows.
        while (server.manifestRequests.get() == 0 || List.of("checking", "downloading", "verifying")
                .contains(((JSONObject) host.call("update-state", new JSONObject())).getString("phase"))) {
            // Both halves of the condition matter: before the first manifest request the phase can
            // still read idle, so idle alone would not prove that the automatic check ran.
            Thread.sleep(10);
        }
        // Nothing is published yet, so this check must end idle.
        assertEquals("idle", check().getString("phase"));
        // Clearing here lets updatePhases see only the events of the test itself.
        host.events.clear();
    }

    @After
    public void stop() {
        host.destroy();
        server.close();
        apk.delete();
    }

    /** Asks for a check until the server sees one (a call while another check runs only answers the state). */
    private JSONObject check() {
        // The answer kept is from the call during which the counter moved, and callers read it as
        // that check's outcome: idle, ready or error.
        int before = server.manifestRequests.get();
        JSONObject state;
        do {
            state = (JSONObject) host.call("update-check", new JSONObject());
        } while (server.manifestRequests.get() == before);
        return state;
    }

    /** Lets the phone's package manager show the downloaded package and this app as signed by SIGNER. */
    private void showIdentity(String version, long versionCode, Signature signer) {
        // Both the archive and this installed app get the same signer, so a mismatch can come only
        // from the certificate digest pinned in updates.json, not from the two sides differing.
        ShadowPackageManager packages = shadowOf(host.activity.getPackageManager());
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {signer});
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.versionName = version;
        // Version code 2 matches what downloadReady publishes; the installed app reports 1.0.0.
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signing;
        packages.setPackageArchiveInfo(pendingApk.getAbsolutePath(), archive);
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signing;
    }

    private JSONObject downloadReady() throws Exception {
        // The identity must be registered before the check, because verifying runs inside the same
        // check call.
        showIdentity("1.1.0", 2, SIGNER);
        server.publish(apk, PACKAGE, "1.1.0", 2, KEY);
        JSONObject state = check();
        // The whole state is the failure message, so an unexpected phase shows its error text.
        assertEquals(state.toString(), "ready", state.getString("phase"));
        return state;
    }

    private List<String> updatePhases() throws Exception {
        List<String> phases = new ArrayList<>();
        for (JSONObject event : host.events) {
            // Events of other types are skipped; phases keep their arrival order.
            if (event.getString("type").equals("update")) {
                phases.add(event.getJSONObject("update").getString("phase"));
            }
        }
        return phases;
    }

    @Test
    public void checksDownloadsAndVerifiesAnUpdate() throws Exception {
        JSONObject ready = downloadReady();
        assertEquals("1.1.0", ready.getString("version"));
        // Once ready, the bytes received and the total both equal the published file's length.
        assertEquals(apk.length(), ready.getLong("bytes"));
        assertEquals(apk.length(), ready.getLong("total"));
        assertEquals("1.0.0", ready.getString("currentVersion"));
        // The exact sequence holds only because setup cleared the events of its own check.
        assertEquals(List.of("checking", "downloading", "verifying", "ready"), updatePhases());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(pendingApk.toPath()));
        assertEquals("ready", ((JSONObject) host.call("update-state", new JSONObject())).getString("phase"));
    }

    @Test
    public void installOpensTheUnknownSourcesSettingsThenTheSystemInstaller() throws Exception {
        downloadReady();
        // Installs from unknown sources are not yet allowed, so the first call sends the user to
        // that setting for this package.
        host.call("update-install", new JSONObject());
        host.idle();
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());

        ShadowPackageManager packages = shadowOf(host.activity.getPackageManager());
        // With the permission granted and a system activity that views content URIs of the APK
        // type, the second call resolves to that installer.
        packages.setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        ActivityInfo installerInfo = packages.addActivityIfNotPresent(installer);
        installerInfo.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        packages.addIntentFilterForActivity(installer, filter);
        JSONObject state = (JSONObject) host.call("update-install", new JSONObject());
        host.idle();
        // Launching the installer leaves the phase at ready.
        assertEquals("ready", state.getString("phase"));
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(installer, install.getComponent());
        assertEquals("content", install.getData().getScheme());
        // The package is shared through the app's own provider with a read grant rather than as a
        // file path; reading the URI must yield the published bytes.
        assertEquals(PACKAGE + ".updates", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream shared = host.activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), shared.readAllBytes());
        }
        JSONObject marker = new JSONObject(new String(Files.readAllBytes(
                new File(host.activity.getNoBackupFilesDir(), "update-install.json").toPath()), "UTF-8"));
        // The marker in the no-backup directory records the version code of the package handed to
        // the installer.
        assertEquals(2, marker.getLong("versionCode"));
    }

    @Test
    public void resumingSixHoursAfterTheLastCheckChecksAgain() throws Exception {
        int before = server.manifestRequests.get();
        // Six hours after the last check, a pause and resume must trigger exactly one more
        // manifest request.
        ShadowSystemClock.advanceBy(Duration.ofHours(6));
        host.pause();
        host.resume();
        while (!host.awaitEvent("update").getJSONObject("update").getString("phase").equals("idle")) {
            // The automatic check ends idle: the server has no update.
        }
        assertEquals(before + 1, server.manifestRequests.get());
    }

    @Test
    public void opensTheDownloadPageInTheBrowser() throws Exception {
        host.call("update-open-browser", new JSONObject());
        host.idle();
        Intent page = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https", page.getData().getScheme());
    }

    @Test
    public void cancelLeavesTheStatePaused() throws Exception {
        // Holding downloads keeps the transfer open, so the cancel lands while the phase is
        // downloading; send returns a future instead of blocking.
        server.holdDownloads();
        server.publish(apk, PACKAGE, "1.1.0", 2, KEY);
        CompletableFuture<Object> checking = host.send("update-check", new JSONObject());
        while (!host.awaitEvent("update").getJSONObject("update").getString("phase").equals("downloading")) {
            // Only the download matters here.
        }
        host.call("update-cancel", new JSONObject());
        // Released only after the cancel, so the pending check's answer reflects the cancel and
        // reads paused.
        server.release();
        assertEquals("paused", ((JSONObject) host.await(checking)).getString("phase"));
        assertEquals("paused", ((JSONObject) host.call("update-state", new JSONObject())).getString("phase"));
        // The partial download is deleted on cancel.
        assertFalse(pendingApk.exists());
    }

    @Test
    public void noUpdateDiscardsTheDownloadedPackage() throws Exception {
        downloadReady();
        // With the update withdrawn, a later check drops the ready package and its version, and
        // install is refused until a new check and download.
        server.withdraw();
        JSONObject state = check();
        assertEquals("idle", state.getString("phase"));
        assertFalse(state.has("version"));
        assertFalse(pendingApk.exists());
        state = (JSONObject) host.call("update-install", new JSONObject());
        assertEquals("请先检查并下载更新。", state.getString("message"));
    }

    @Test
    public void aVersionThatIsNotNewerIsNotDownloaded() throws Exception {
        // Version code 1 is not newer than the installed app, so the check goes straight from
        // checking to idle without downloading.
        server.publish(apk, PACKAGE, "1.0.0", 1, KEY);
        JSONObject state = check();
        assertEquals("idle", state.getString("phase"));
        assertEquals("当前已是最新版本。", state.getString("message"));
        assertEquals(List.of("checking", "idle"), updatePhases());
    }

    @Test
    public void aWrongHashSignatureOrIdentityStopsTheUpdate() throws Exception {
        // The key id matches but the secret differs, so the manifest signature fails before any
        // download counts.
        server.publish(apk, PACKAGE, "1.1.0", 2, FORGED);
        JSONObject state = check();
        assertEquals("error", state.getString("phase"));
        assertEquals("更新包签名或版本校验失败，请重新检查更新。", state.getString("message"));

        server.publish(apk, PACKAGE, "1.1.0", 2, KEY);
        // Published first, so the manifest's digest covers the unchanged bytes while the served
        // file differs by one bit at offset 1000.
        byte[] changed = Files.readAllBytes(apk.toPath());
        changed[1000] ^= 1;
        Files.write(apk.toPath(), changed);
        state = check();
        assertEquals("更新包摘要不符，请重新下载。", state.getString("message"));

        // Republishing makes the digest match the changed file; only the signer digest, which no
        // longer matches the pin, now fails, and the downloaded package is deleted.
        server.publish(apk, PACKAGE, "1.1.0", 2, KEY);
        showIdentity("1.1.0", 2, new Signature("00"));
        state = check();
        assertEquals("更新包版本或签名身份不符，已停止安装。", state.getString("message"));
        assertFalse(pendingApk.exists());
    }

    @Test
    public void installIsRefusedWhileWorkRuns() throws Exception {
        downloadReady();
        // A saved host and an open SSH connection count as running work.
        host.call("store-setup", new JSONObject().put("password", "local secret"));
        JSONObject saved = new JSONObject().put("id", WorkbenchTest.HOST_ID).put("name", "lab").put("hostname", "127.0.0.1")
                .put("port", 22).put("username", "me").put("auth", "password");
        host.call("host-save", new JSONObject().put("host", saved));
        host.call("ssh-connect", new JSONObject().put("host", saved)
                .put("secret", new JSONObject().put("kind", "password").put("password", "pw")));
        JSONObject state = (JSONObject) host.call("update-install", new JSONObject());
        // The refusal keeps the phase at ready and starts no activity, so the install can be
        // retried after disconnecting.
        assertEquals("ready", state.getString("phase"));
        assertEquals("请先保存文件并断开连接，再安装更新。", state.getString("message"));
        host.idle();
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
}
