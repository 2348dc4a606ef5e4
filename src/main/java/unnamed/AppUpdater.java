/*
 * Checks a configured HTTPS manifest for a newer build of the running Android app, downloads that
 * package into the cache, verifies it, and hands it to the system installer. checkForUpdate and
 * install share one busy flag, so only one of them runs at a time. cancel, called from another
 * thread, sets a flag and disconnects the open connection so a blocked read fails. Every phase
 * change goes through publishState, which updates the shared state object under the instance lock
 * and sends a copy to the listener. Two atomic JSON files carry progress across restarts:
 * pending.json lets the constructor restore a verified download, and update-install.json lets it
 * recognize a finished install.
 */
package unnamed;

import static unnamed.ByteArrays.concat;
import static unnamed.ByteArrays.copyRange;
import static unnamed.JsonUtils.buildJsonObject;
import static unnamed.ListUtil.listOf;
import static unnamed.Charsets.US_ASCII;
import static unnamed.Charsets.UTF_8;
import static unnamed.PathChecks.startsWith;
import static unnamed.PathUtils.split;
import static unnamed.PathUtils.splitLines;
import static unnamed.PathUtils.trim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs an Activity whose assets contain updates.json; construction does disk and package-manager
 * work and rethrows any failure unchecked.
 */
public final class AppUpdater {
    public final Activity activity;
    public final EventChannel listener;
    public final SessionCloser workGuard;
    /**
     * Parsed updates.json, read later for manifestUrl, downloadPrefix, publicKey and
     * certificateSha256.
     */
    public final JSONObject config;
    public final PackageInfo packageInfo;
    public final File updatesDir;
    public final File pendingApk;
    /**
     * Holds the manifest entry of a fully downloaded and verified package, so the constructor can
     * restore the ready phase.
     */
    public final AtomicFile pendingState;
    /**
     * Written just before the system installer is launched, in no-backup storage; on the next
     * start it is matched against the running version code and name to detect a finished install.
     */
    public final AtomicFile installState;
    /**
     * Mutable status shared by all threads, changed under the instance lock and handed out only as
     * copies through currentState.
     */
    public final JSONObject state;
    /**
     * Set while checkForUpdate or install runs; a second call gets the current state instead of
     * waiting.
     */
    public final AtomicBoolean busy;
    /**
     * Cleared at the start of each check or install; cancel sets it and throwIfCancelled reports
     * it between steps.
     */
    public final AtomicBoolean cancelRequested;
    /**
     * Its monitor guards lastCheckAt, the elapsed-realtime stamp of the last allowed check.
     */
    public final CheckThrottle throttle = new CheckThrottle();
    /**
     * The connection currently being read, exposed so cancel can disconnect it.
     */
    public volatile HttpURLConnection connection;
    /**
     * The update being downloaded or ready to install; publishState copies its version and size
     * into the state.
     */
    public AndroidUpdate pendingUpdate;
    /**
     * When true, publishState drops updates and throwIfCancelled reports cancellation.
     */
    public volatile boolean stopped;

    public AppUpdater(Activity activity, EventChannel listener, SessionCloser workGuard) {
        try {
            this.activity = activity;
            this.listener = listener;
            this.workGuard = workGuard;
            String text;
            try (InputStream input = activity.getAssets().open("updates.json");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(input, UTF_8))) {
                text = AppUtils.readFully(reader);
            }
            config = new JSONObject(text);
            updatesDir = new File(activity.getCacheDir(), "updates");
            // The result of mkdirs is ignored; after the first run the directory normally exists
            // already.
            updatesDir.mkdirs();
            pendingApk = new File(updatesDir, "pending.apk");
            pendingState = new AtomicFile(new File(updatesDir, "pending.json"));
            installState = new AtomicFile(new File(activity.getNoBackupFilesDir(), "update-install.json"));
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            busy = new AtomicBoolean(false);
            cancelRequested = new AtomicBoolean(false);
            state = buildJsonObject(
                    new KeyValuePair("phase", "idle"),
                    new KeyValuePair("currentVersion", packageInfo.versionName),
                    new KeyValuePair("bytes", 0),
                    new KeyValuePair("restartRequired", false),
                    new KeyValuePair("message", "自动检查新版本，安装前请保存工作。"));
            String manifestUrl = config.getString("manifestUrl");
            // Only the scheme of the configured manifest URL is checked, and a mismatch is passed
            // to ErrorReporter.
            if (!Check.equal(new URL(manifestUrl).getProtocol(), "https")) {
                ErrorReporter.report("UPDATE_CONFIG", "更新服务必须使用 HTTPS。");
            }
            Object installedResult;
            // A missing or unreadable install record becomes a FailureResult, which here just
            // means no install was in flight.
            try {
                byte[] rawInstalled = installState.readFully();
                installedResult = new JSONObject(new String(rawInstalled, UTF_8));
            } catch (Throwable error) {
                installedResult = new FailureResult(error);
            }
            JSONObject installed = installedResult instanceof FailureResult ? null : (JSONObject) installedResult;
            // An install counts as finished only when both the version code and the version name
            // of the running package equal the recorded ones, for example a record of 42 and 1.3
            // with the app now running 42 and 1.3.
            if (installed != null
                    && packageInfo.getLongVersionCode() == installed.optLong("versionCode")
                    && Check.equal(packageInfo.versionName, installed.optString("version"))) {
                state.put("phase", "updated").put("message", "更新已完成，本机资料已保留。");
                // Once the new version runs, neither the record nor the cached package is needed.
                installState.delete();
                clearPending();
            } else {
                Object pendingResult;
                try {
                    // Otherwise a download from an earlier run is resumed: the saved entry is
                    // parsed with the same prefix and package rules, and the file is fully
                    // reverified before pendingUpdate is set.
                    byte[] raw = pendingState.readFully();
                    JSONObject pending = new JSONObject(new String(raw, UTF_8));
                    AndroidUpdate update = Check.parseUpdate(pending, config.getString("downloadPrefix"),
                            activity.getPackageName());
                    verifyPending(update);
                    pendingUpdate = update;
                    pendingResult = state.put("phase", "ready").put("version", update.version)
                            .put("bytes", update.size).put("total", update.size)
                            .put("message", "更新包已校验，等待你确认安装。");
                } catch (Throwable error) {
                    pendingResult = new FailureResult(error);
                }
                // Any failure while restoring, including a missing pending.json, discards all
                // cached files, so a later check downloads afresh.
                if ((pendingResult instanceof FailureResult ? ((FailureResult) pendingResult).error : null) != null) {
                    clearPending();
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions from asset, JSON and package lookups leave the constructor
            // unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Manual entry point: passing false means neither the throttle nor the pending-phase skip
     * applies.
     */
    public static JSONObject checkNow(AppUpdater updater) throws JSONException {
        return updater.checkForUpdate(false);
    }

    public static void setState(AppUpdater updater, String phase, String message) throws JSONException {
        // Keeps the byte count already in the state, so a phase change does not reset progress.
        updater.publishState(phase, message, updater.state.optLong("bytes"));
    }

    public synchronized JSONObject cancel() throws JSONException {
        // Cancelling has an effect only while a check is transferring or verifying; in any other
        // phase the call just returns the state.
        if (busy.get() && listOf("checking", "downloading", "verifying")
                .contains(currentState().optString("phase"))) {
            cancelRequested.set(true);
            HttpURLConnection active = this.connection;
            if (active != null) {
                // Disconnecting makes a blocked read on the worker thread fail, which reaches
                // checkForUpdate's catch and produces the paused phase.
                active.disconnect();
            }
        }
        return currentState();
    }

    public JSONObject checkForUpdate(boolean automatic) {
        try {
            // A caller arriving while another check or install runs gets a snapshot rather than
            // blocking.
            if (!busy.compareAndSet(false, true)) {
                return currentState();
            }
            long now = SystemClock.elapsedRealtime();
            String phase = currentState().optString("phase");
            boolean allowed = true;
            // 自动检查在已有待安装更新时跳过，且 6 小时内只检查一次。
            synchronized (throttle) {
                if (automatic && listOf("ready", "paused", "installing").contains(phase)) {
                    allowed = false;
                } else if (automatic) {
                    Long lastCheckAt = (Long) throttle.lastCheckAt;
                    // Example: with a check stamped at 1,000,000 ms and an automatic call at
                    // 5,000,000 ms, the gap of 4,000,000 is under the limit, so the call is
                    // skipped.
                    if (lastCheckAt != null && now - lastCheckAt < 21_600_000L) {
                        allowed = false;
                    }
                }
                if (allowed) {
                    // The stamp is taken before any network work, so a failed check still counts
                    // toward the interval.
                    throttle.lastCheckAt = now;
                }
            }
            if (!allowed) {
                // busy was already claimed above, so this early return must release it.
                busy.set(false);
                return currentState();
            }
            cancelRequested.set(false);
            boolean downloadStarted = false;
            try {
                throwIfCancelled();
                publishState("checking", "正在检查更新…", 0);
                // A changing query parameter keeps intermediate caches from serving an old
                // manifest.
                String manifestUrl = config.getString("manifestUrl") + "?check=" + System.currentTimeMillis();
                HttpURLConnection manifestConnection = openConnection(manifestUrl);
                JSONObject manifest;
                try {
                    int responseCode = manifestConnection.getResponseCode();
                    // HTTP 204 means the server offers no update, and any cached package is
                    // discarded.
                    if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        clearPending();
                        // publishState adds version and total only while pendingUpdate is set and
                        // never removes them, so clearPending alone would leave stale values in
                        // the state.
                        synchronized (this) {
                            state.remove("version");
                            state.remove("total");
                        }
                        publishState("idle", "暂时没有可用更新。", 0);
                        return currentState();
                    }
                    // openConnection turns redirects off, so a 3xx answer also ends here.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new TransferException("UPDATE_NETWORK", "暂时无法检查更新，请稍后重试。");
                    }
                    try (InputStream input = manifestConnection.getInputStream()) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        while (true) {
                            throwIfCancelled();
                            int count = input.read(buffer);
                            if (count < 0) {
                                break;
                            }
                            // The manifest is capped at 65,536 bytes: with 65,000 bytes buffered,
                            // a further 4,096-byte read would make 69,096 and fail.
                            if (output.size() + count > 64 * 1024) {
                                throw new TransferException("UPDATE_INVALID", "更新清单过大。");
                            }
                            output.write(buffer, 0, count);
                        }
                        manifest = new JSONObject(output.toString("UTF-8"));
                    }
                } finally {
                    manifestConnection.disconnect();
                    this.connection = null;
                }
                // The manifest is checked by Check.parseUpdate against the configured download
                // prefix and this package name; any exception it throws lands in the catch below.
                AndroidUpdate update = Check.parseUpdate(manifest, config.getString("downloadPrefix"),
                        activity.getPackageName());
                // An equal or lower version code is treated as no update, which matches the first
                // test in verifyPending.
                if (update.versionCode <= packageInfo.getLongVersionCode()) {
                    clearPending();
                    synchronized (this) {
                        state.remove("version");
                        state.remove("total");
                    }
                    publishState("idle", "当前已是最新版本。", 0);
                    return currentState();
                }
                // If the same update is already on disk, the file is reverified instead of
                // downloaded again; if that verification fails, the code goes on to a fresh
                // download.
                if (Check.equal(pendingUpdate, update) && pendingApk.isFile()) {
                    Object verification;
                    try {
                        verifyPending(update);
                        verification = Unit.INSTANCE;
                    } catch (Throwable error) {
                        verification = new FailureResult(error);
                    }
                    boolean verificationFailed = verification instanceof FailureResult;
                    throwIfCancelled();
                    if (!verificationFailed) {
                        publishState("ready", "更新包已校验，保存工作后即可安装。", update.size);
                        return currentState();
                    }
                }
                // From here on a failure must delete the partial files, and downloadStarted tells
                // the catch block so.
                clearPending();
                downloadStarted = true;
                // Set before the transfer, so every downloading state carries the target version
                // and total size.
                pendingUpdate = update;
                publishState("downloading", "发现 " + update.version + "，正在下载…", 0);
                File partial = new File(updatesDir, "pending.apk.part");
                HttpURLConnection downloadConnection = openConnection(update.url);
                try {
                    // A missing Content-Length, reported as -1, is accepted and the size is
                    // enforced while reading; a declared length must equal the manifest size.
                    if (downloadConnection.getResponseCode() != HttpURLConnection.HTTP_OK
                            || (downloadConnection.getContentLengthLong() >= 0
                            && downloadConnection.getContentLengthLong() != update.size)) {
                        throw new TransferException(
                                downloadConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                                        ? "UPDATE_INVALID"
                                        : "UPDATE_NETWORK",
                                downloadConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                                        ? "更新包长度不符。"
                                        : "下载未完成，请重新检查更新。");
                    }
                    try (InputStream input = downloadConnection.getInputStream();
                         FileOutputStream output = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[64 * 1024];
                        int count;
                        long received = 0;
                        long lastPublishedAt = 0;
                        while (true) {
                            throwIfCancelled();
                            count = input.read(buffer);
                            if (count < 0) {
                                break;
                            }
                            received += count;
                            // Stops as soon as the body runs past the expected size, rather than
                            // writing an oversized file.
                            if (received > update.size) {
                                throw new TransferException("UPDATE_INVALID", "更新包长度不符。");
                            }
                            output.write(buffer, 0, count);
                            long chunkTime = SystemClock.elapsedRealtime();
                            // Progress goes out at most every 250 ms, and the first chunk always
                            // publishes because lastPublishedAt starts at 0.
                            if (chunkTime - lastPublishedAt >= 250) {
                                publishState("downloading", "正在下载更新…", received);
                                lastPublishedAt = chunkTime;
                            }
                        }
                        // The data is synced to the device before the rename, so the renamed file
                        // holds the whole body.
                        output.getFD().sync();
                        // A body shorter than the manifest size, as when an unknown-length
                        // response ends early, is rejected here.
                        if (received != update.size) {
                            throw new TransferException("UPDATE_INVALID", "更新包下载不完整。");
                        }
                    }
                } finally {
                    downloadConnection.disconnect();
                    this.connection = null;
                }
                throwIfCancelled();
                publishState("verifying", "正在校验签名与安装包…", update.size);
                // The rename comes before verification because verifyPending reads pendingApk, not
                // the part file.
                if (!partial.renameTo(pendingApk)) {
                    throw new TransferException("UPDATE_CACHE", "无法保存更新包，请检查可用空间。");
                }
                verifyPending(update);
                throwIfCancelled();
                // Written only after verification succeeds, so pending.json always describes a
                // checked package the constructor can restore.
                writeJson(pendingState, update.toJson());
                // setState keeps bytes at update.size from the verifying phase.
                setState(this, "ready", "更新包已校验，保存工作后即可安装。");
                return currentState();
            } catch (Exception inner) {
                // A failure in the manifest stage keeps any package cached earlier; only a started
                // download is thrown away.
                if (downloadStarted) {
                    clearPending();
                }
                // Cancellation and stop are reported as paused rather than error; while stopped,
                // publishState sends nothing at all.
                if (!cancelRequested.get() && !stopped) {
                    TransferException error = inner instanceof TransferException ? (TransferException) inner : null;
                    String message = error == null || error.getMessage() == null
                            ? "更新未完成，请检查网络与可用空间后重试。"
                            : error.getMessage();
                    publishState("error", message, 0);
                } else {
                    publishState("paused", "下载已取消，当前版本可继续使用。", 0);
                }
                return currentState();
            } finally {
                this.connection = null;
                // busy is released on every way out of the check, including the returns inside the
                // try.
                busy.set(false);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Launches the system installer for the pending package or, when this app may not yet install
     * packages, the settings page that grants that permission.
     */
    public JSONObject install() throws JSONException {
        if (!busy.compareAndSet(false, true)) {
            return currentState();
        }
        cancelRequested.set(false);
        try {
            AndroidUpdate update = pendingUpdate;
            if (update == null) {
                throw new TransferException("UPDATE_MISSING", "请先检查并下载更新。");
            }
            // isBusy returns an object that is cast to Boolean; while it is true, the install is
            // refused with a message asking the user to save and disconnect first.
            if ((Boolean) workGuard.isBusy()) {
                throw new TransferException("UPDATE_ACTIVE_WORK", "请先保存文件并断开连接，再安装更新。");
            }
            // The cached file is checked again at the moment of use, not only at download time.
            verifyPending(update);
            throwIfCancelled();
            Intent intent;
            boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
            // Without the install permission the user is sent to settings and no install record is
            // written, because no install starts yet.
            if (!canInstall) {
                intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
            } else {
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", pendingApk);
                intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Only a system activity that handles ACTION_VIEW for the package type is
                // accepted, and the intent is then pinned to that component.
                ResolveInfo resolved = activity.getPackageManager().resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY);
                ActivityInfo target = resolved == null ? null : resolved.activityInfo;
                if (target == null) {
                    throw new TransferException("UPDATE_INSTALLER", "没有找到系统安装器，当前版本和资料已保留。");
                }
                intent.setClassName(target.packageName, target.name);
                // The record is written before launching, so on the next start the constructor
                // recognizes the finished install even though this process is replaced.
                writeJson(installState, update.toJson());
            }
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            // startActivity runs on the UI thread, and the future carries its outcome back to the
            // calling thread.
            activity.runOnUiThread(() -> {
                try {
                    activity.startActivity(intent);
                    future.complete(true);
                } catch (Exception ignored) {
                    future.complete(false);
                }
            });
            // Waits at most 10 seconds; a timeout throws and is reported through the catch as an
            // unconfirmed install.
            Boolean opened = future.get(10L, TimeUnit.SECONDS);
            if (!opened) {
                throw new TransferException("UPDATE_INSTALLER", "无法打开系统安装页面，请稍后重试。");
            }
            setState(this, "ready", canInstall
                    ? "已打开系统安装器，请在系统页面确认；取消后可再次安装。"
                    : "请在系统设置允许安装，然后回到这里点击安装更新。");
        } catch (Exception inner) {
            TransferException error = inner instanceof TransferException ? (TransferException) inner : null;
            // With a pending update the phase stays ready so the user can retry; without one it
            // becomes error.
            setState(this, pendingUpdate == null ? "error" : "ready", error == null || error.getMessage() == null
                    ? "安装未确认，当前版本和本机资料已保留。"
                    : error.getMessage());
        } finally {
            busy.set(false);
        }
        return currentState();
    }

    /**
     * Fallback that opens a fixed download page in a browser; if no activity takes the intent, it
     * passes UPDATE_BROWSER to ErrorReporter and then returns null.
     */
    public JSONObject openInBrowser() throws InterruptedException, ExecutionException, TimeoutException, JSONException {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://downloads.example/clients/app.apk"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                activity.startActivity(intent);
                future.complete(true);
            } catch (Exception ignored) {
                future.complete(false);
            }
        });
        // Same 10-second wait on the UI-thread result as in install.
        Boolean opened = future.get(10L, TimeUnit.SECONDS);
        if (!opened) {
            ErrorReporter.report("UPDATE_BROWSER", "无法打开浏览器，请访问 downloads.example/clients/app.apk 下载。");
            return null;
        }
        return currentState();
    }

    public HttpURLConnection openConnection(String value) throws IOException {
        throwIfCancelled();
        URL url = new URL(value);
        HttpURLConnection result = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so callers see a redirect as a status other than 200.
        result.setInstanceFollowRedirects(false);
        result.setConnectTimeout(15_000);
        result.setReadTimeout(20_000);
        result.setUseCaches(false);
        // Identity encoding keeps the byte count read equal to the bytes of the file, which the
        // download compares with the manifest size.
        result.setRequestProperty("Accept-Encoding", "identity");
        result.setRequestProperty("Cache-Control", "no-cache");
        // Stored before the caller reads from it, so cancel can reach it.
        connection = result;
        return result;
    }

    public void throwIfCancelled() {
        // Called between reads and before network and state steps; a stop or a cancel request is
        // passed to ErrorReporter as UPDATE_CANCELLED.
        if (stopped || cancelRequested.get()) {
            ErrorReporter.report("UPDATE_CANCELLED", "已取消下载，当前版本可继续使用。");
        }
    }

    public synchronized void publishState(String phase, String message, long bytes) throws JSONException {
        if (stopped) {
            return;
        }
        // A ready state is published only when no stop or cancel is pending.
        if (phase.equals("ready")) {
            throwIfCancelled();
        }
        // restartRequired is reset to false on every publish.
        state.put("phase", phase).put("message", message).put("bytes", bytes).put("restartRequired", false);
        AndroidUpdate update = this.pendingUpdate;
        if (update != null) {
            state.put("version", update.version).put("total", update.size);
        }
        // The listener gets a copy, so later changes to state do not alter events already sent.
        listener.success(buildJsonObject(
                new KeyValuePair("type", "update"),
                new KeyValuePair("update", new JSONObject(state.toString()))));
    }

    public synchronized JSONObject currentState() throws JSONException {
        // Going through text gives callers a separate object they can change freely.
        return new JSONObject(state.toString());
    }

    /**
     * Deletion results are ignored, so a missing file is fine; pendingUpdate is cleared, but the
     * version and total already in state stay until removed.
     */
    public void clearPending() {
        pendingApk.delete();
        new File(updatesDir, "pending.apk.part").delete();
        pendingState.delete();
        pendingUpdate = null;
    }

    /**
     * Checks run in this order: newer version code, exact file size, SHA-256 against the manifest,
     * Ed25519 signatures over the BLAKE2b-512 digest and over the trusted comment, then package
     * name, version and signing certificate. Each failed check reports its own code and returns.
     */
    public void verifyPending(AndroidUpdate update) {
        try {
            if (update.versionCode <= packageInfo.getLongVersionCode()) {
                ErrorReporter.report("UPDATE_OLD", "不会安装旧版本。");
                return;
            }
            String publicKey = config.getString("publicKey");
            // The cheap size check runs before the whole file is hashed.
            if (pendingApk.length() != update.size) {
                ErrorReporter.report("UPDATE_INVALID", "更新包长度不符，请重新下载。");
                return;
            }
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            Blake2bDigest blake = new Blake2bDigest(512);
            // One pass feeds both digests, and cancellation is checked per 64 KiB block, so cancel
            // can interrupt a long verification.
            try (FileInputStream input = new FileInputStream(pendingApk)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while (true) {
                    throwIfCancelled();
                    count = input.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    sha256.update(buffer, 0, count);
                    blake.update(buffer, 0, count);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte value : sha256.digest()) {
                // Each byte becomes two lowercase hex digits, so the manifest's sha256 must also
                // be lowercase; byte 0x0A becomes 0a.
                hex.append(String.format("%02x", value));
            }
            String actualSha256 = hex.toString();
            if (!actualSha256.equals(update.sha256)) {
                ErrorReporter.report("UPDATE_INVALID", "更新包摘要不符，请重新下载。");
                return;
            }
            byte[] digest = new byte[64];
            blake.doFinal(digest, 0);
            String globalSignature = update.signature;
            String trustedMagic = "version:" + update.version;
            // 先用公钥校验文件摘要的签名，再校验可信注释的签名，并要求注释中的版本与更新一致。
            try {
                // publicKey and the signature are base64 text whose decoded form is split into
                // lines. Index 1 holds the key or signature bytes; the signature text also has the
                // trusted comment at index 2 and its signature at index 3. Bad base64 or too few
                // lines throw and end in UPDATE_SIGNATURE.
                List<String> keyLines = splitLines(trim(new String(
                        Base64.getDecoder().decode(publicKey),
                        UTF_8
                )).toString());
                List<String> signatureLines = splitLines(trim(new String(
                                Base64.getDecoder().decode(globalSignature),
                                UTF_8
                        )).toString());
                byte[] publicFile = Base64.getDecoder().decode(keyLines.get(1));
                byte[] detachedSignatureFile = Base64.getDecoder().decode(signatureLines.get(1));
                // Layout check: the 74 signature bytes are the ASCII tag ED, an 8-byte key id and
                // a 64-byte signature, and the key id must equal bytes 2 to 9 of the 42-byte key.
                // Bytes 0 and 1 of the key are not checked.
                if (publicFile.length != 42
                        || detachedSignatureFile.length != 74
                        || !new String(copyRange(detachedSignatureFile, 0, 2), US_ASCII).equals("ED")
                        || !Arrays.equals(copyRange(detachedSignatureFile, 2, 10),
                        copyRange(publicFile, 2, 10))
                        || !startsWith(signatureLines.get(2), "trusted comment: ", false)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                String trustedComment = signatureLines.get(2).substring("trusted comment: ".length());
                byte[] signature = copyRange(detachedSignatureFile, 10, 74);
                Ed25519Signer fileVerifier = new Ed25519Signer();
                // The key starts at offset 10 of the 42-byte key data, leaving exactly 32 bytes;
                // the signed message is the BLAKE2b-512 digest, not the file itself.
                fileVerifier.init(false, new Ed25519PublicKeyParameters(publicFile, 10));
                fileVerifier.update(digest, 0, digest.length);
                if (!fileVerifier.verifySignature(signature)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                byte[] comment = trustedComment.getBytes(UTF_8);
                // The second signature covers the 64-byte file signature followed by the UTF-8
                // comment, which ties the comment to this exact file.
                byte[] signedTrustedComment = concat(signature, comment);
                byte[] globalSig = Base64.getDecoder().decode(signatureLines.get(3));
                Ed25519Signer trusted = new Ed25519Signer();
                trusted.init(false, new Ed25519PublicKeyParameters(publicFile, 10));
                trusted.update(signedTrustedComment, 0, signedTrustedComment.length);
                if (!trusted.verifySignature(globalSig)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                boolean trustedBound = false;
                // Only the first tab-separated field that starts with version: counts, and it must
                // match exactly: for version 2.1.0 the field version:2.1.0 passes, while
                // version:2.1.0-beta or no such field fails.
                for (String field : split(trustedComment, new char[]{'\t'}, 6)) {
                    if (startsWith(field, "version:", false)) {
                        trustedBound = Check.equal(field, trustedMagic);
                        break;
                    }
                }
                if (!trustedBound) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            } catch (Exception signatureError) {
                ErrorReporter.report("UPDATE_SIGNATURE", "更新包签名或版本校验失败，请重新检查更新。");
                return;
            }
            // 更新包须与本应用同包名、同版本，且更新包与已安装应用的签名证书都须与配置的指纹一致。
            Context context = this.activity;
            PackageManager packageManager = context.getPackageManager();
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
            PackageInfo pending = packageManager.getPackageArchiveInfo(
                    pendingApk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo installed = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            String certificateFingerprint = config.getString("certificateSha256");
            // The configured fingerprint must be exactly 64 lowercase hex characters, the same
            // form signingSha256 produces.
            if (!(Check.equal(pending == null ? null : pending.packageName, context.getPackageName())
                    && Check.equal(pending.versionName, update.version)
                    && pending.getLongVersionCode() == update.versionCode
                    && certificateFingerprint.matches("[a-f0-9]{64}")
                    && Check.equal(signingSha256(pending), certificateFingerprint)
                    && Check.equal(signingSha256(installed), certificateFingerprint))) {
                ErrorReporter.report("UPDATE_IDENTITY", "更新包版本或签名身份不符，已停止安装。");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void writeJson(AtomicFile file, JSONObject value) throws IOException {
        // AtomicFile writes to a new file and replaces the old one only on finishWrite; failWrite
        // discards the partial write before the error is rethrown.
        FileOutputStream output = file.startWrite();
        try {
            output.write(value.toString().getBytes(UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            file.failWrite(output);
            throw error;
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the one signing certificate, or null when there is no
     * signing info or the number of signers is not one.
     */
    public static String signingSha256(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        if (info == null || info.signingInfo == null) {
            return null;
        }
        Signature[] signatures = info.signingInfo.getApkContentsSigners();
        // 只接受唯一的签名者。
        if (signatures == null || signatures.length != 1) {
            return null;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        StringBuilder result = new StringBuilder();
        for (byte value : digest) {
            result.append(String.format("%02x", value));
        }
        return result.toString();
    }

    // 不声明受检异常地重新抛出任意异常。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...) to end a
        // code path.
        throw (T) thrown;
    }

}
