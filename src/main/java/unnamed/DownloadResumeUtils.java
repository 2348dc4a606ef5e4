/*
 * Keeps resumable downloads on disk and in task records, and also holds general helpers for URLs,
 * digits, HTTP calls, timeouts and Android resources. buildResumeRecord turns the live host, key
 * fingerprint, remote path, remote signature and size into a six-key checkpoint. resumeDownload
 * either saves a fresh checkpoint into the task snapshot through an EventChannel and creates an
 * empty owner-only ".part" file, or checks a stored checkpoint and reopens that file at its
 * current length. The part file lives under "download-resume-v1", which getResumeDirectory
 * prepares and which every file helper expects to exist first. getDownloadCheckpoint,
 * markDownloadCommitting and clearCompletedResume read, advance and remove the "downloadResume"
 * entry whose phase moves from "receiving" to "committing".
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public abstract class DownloadResumeUtils {
    public static boolean reflectionAttempted;
    public static Method reflectedMethod;
    /**
     * Attribute id lists for obtaining TypedArrays. A TypedArray built from one of these is
     * indexed by position in the list, so reordering entries changes which index each attribute is
     * read from.
     */
    public static final int[] VECTOR_DRAWABLE_ATTRS = {android.R.attr.name, android.R.attr.tint, android.R.attr.height,
            android.R.attr.width, android.R.attr.alpha, android.R.attr.autoMirrored, android.R.attr.tintMode,
            android.R.attr.viewportWidth, android.R.attr.viewportHeight};
    public static final int[] VECTOR_GROUP_ATTRS = {android.R.attr.name, android.R.attr.pivotX, android.R.attr.pivotY,
            android.R.attr.scaleX, android.R.attr.scaleY, android.R.attr.rotation, android.R.attr.translateX,
            android.R.attr.translateY};
    /**
     * Path attributes follow the same positional rule: index 0 is the name and index 2 the path
     * data string.
     */
    public static final int[] VECTOR_PATH_ATTRS = {android.R.attr.name, android.R.attr.fillColor, android.R.attr.pathData,
            android.R.attr.strokeColor, android.R.attr.strokeWidth, android.R.attr.trimPathStart,
            android.R.attr.trimPathEnd, android.R.attr.trimPathOffset, android.R.attr.strokeLineCap,
            android.R.attr.strokeLineJoin, android.R.attr.strokeMiterLimit, android.R.attr.strokeAlpha,
            android.R.attr.fillAlpha, android.R.attr.fillType};
    public static final int[] VECTOR_CLIP_PATH_ATTRS = {android.R.attr.name, android.R.attr.pathData, android.R.attr.fillType};
    public static final int[] ANIMATED_VECTOR_ATTRS = {android.R.attr.drawable};
    public static final int[] ANIMATED_VECTOR_TARGET_ATTRS = {android.R.attr.name, android.R.attr.animation};
    /**
     * wrapTheme reads index 0 (android:theme) first and falls back to the app attribute at index 1
     * only when index 0 resolves to no resource.
     */
    public static final int[] THEME_ATTRS = {android.R.attr.theme, 2130904094};
    /**
     * One entry, read at index 0 by wrapTheme as the overlay style resource; 0 there means no
     * overlay.
     */
    public static final int[] THEME_OVERLAY_ATTRS = {2130903766};
    /**
     * Uppercase digits used by percentEncode, so a byte 0xE4 is written as "%E4" rather than
     * "%e4".
     */
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public DownloadResumeUtils() {}

    public DownloadResumeUtils(int i) {}

    /**
     * Takes one of two paths. With a stored checkpoint it validates it against the live connection
     * values and returns the existing or a newly created part file with its current length as the
     * offset. Without one it builds a fresh checkpoint, saves it into the snapshot, then creates
     * an empty part file at offset 0. Every failure is reported through ErrorReporter.error with a
     * code such as RESUME_RECORD or RESUME_STORE_UNKNOWN, after which null is returned.
     */
    public static final ResumeTarget resumeDownload(File downloadDir, String taskId, JSONObject snapshot, JSONObject checkpoint,
            JSONObject host, String fingerprint, String path, String signature, long total, EventChannel saver)
            throws IOException, JSONException {
        // Prepared before either branch, so the private directory exists with owner-only
        // permissions before any part file is looked up or created.
        File resumeDir = getResumeDirectory(downloadDir);
        if (checkpoint != null) {
            // validateResumeCheckpoint compares every stored field with a record rebuilt from the
            // live arguments, so a changed server, path, signature or size is reported before any
            // file is touched.
            validateResumeCheckpoint(checkpoint, host, fingerprint, path, signature, total);
            boolean validTaskId;
            try {
                // The round trip through UUID accepts only the canonical lowercase form. An
                // uppercase id parses but its toString differs, so it fails here, and a malformed
                // one throws and is caught as invalid. This keeps the id usable as a plain file
                // name.
                validTaskId = Check.areEqual(UUID.fromString(taskId).toString(), taskId);
            } catch (Throwable e) {
                validTaskId = false;
            }
            if (validTaskId) {
                File partFile = new File(resumeDir, taskId.concat(".part"));
                File resumeFile;
                try {
                    // NOFOLLOW_LINKS makes a symlink count as present rather than resolving it.
                    // Only NoSuchFileException leads to creating a fresh file; an existing entry
                    // must then pass the checks in getResumeFile.
                    Files.readAttributes(partFile.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    resumeFile = getResumeFile(resumeDir, taskId, total);
                } catch (NoSuchFileException e) {
                    resumeFile = createResumeFile(resumeDir, taskId);
                }
                // The offset is the bytes already on disk. For example, a part file holding 4096
                // bytes of a 10000-byte total resumes the transfer at 4096.
                return new ResumeTarget(resumeDir, resumeFile, resumeFile.length());
            }
            ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u4efb\u52a1\u7f16\u53f7\u65e0\u6548\u3002");
            return null;
        }
        // No stored checkpoint: the record is built from the live values and must be saved before
        // any data is received.
        JSONObject resumeRecord = buildResumeRecord(host, fingerprint, path, signature, total);
        // Read with a bound of 36, the length of a canonical UUID string, and then checked by the
        // same round trip as taskId.
        String recordId = SyncUtils.getBoundedString(snapshot, "id", 36);
        boolean validRecordId;
        try {
            validRecordId = Check.areEqual(UUID.fromString(recordId).toString(), recordId);
        } catch (Throwable e) {
            validRecordId = false;
        }
        // The snapshot must be a running download that has no checkpoint yet and whose path equals
        // the validated path in the new record. Any mismatch reports RESUME_RECORD without saving.
        if (validRecordId && Check.areEqual(snapshot.optString("direction"), "download")
                && Check.areEqual(snapshot.optString("status"), "running") && !snapshot.has("downloadResume")
                && Check.areEqual(resumeRecord.optString("path"), snapshot.optString("path"))) {
            // Confirms the built record holds exactly the six checkpoint keys that
            // validateResumeCheckpoint later requires, so an incomplete record is never stored.
            if (JsonKeys.keysOf(resumeRecord)
                    .equals(SetUtils.setOf(new String[]{"version", "host", "fingerprint", "path", "signature", "total"}))) {
                KeyValuePair[] entries = new KeyValuePair[2];
                entries[0] = new KeyValuePair("phase", "receiving");
                // Re-parsing the string form gives an independent copy, so the stored checkpoint
                // shares no objects with resumeRecord.
                entries[1] = new KeyValuePair("checkpoint", new JSONObject(resumeRecord.toString()));
                JSONObject downloadResume = SyncUtils.buildJsonObject(entries);
                String hostId = resumeRecord.getJSONObject("host").getString("id");
                // The update is applied to a copy of the snapshot. The caller's snapshot is
                // changed only after save succeeds, so a failed save leaves it as it was.
                JSONObject updated = new JSONObject(snapshot.toString()).put("downloadResume", downloadResume)
                        .put("resumeAvailable", true).put("resumeHostId", hostId);
                try {
                    // Saving comes before the part file is created. If the save fails, no file
                    // exists on disk that the records do not know about.
                    saver.save(updated);
                } catch (Exception e) {
                    ErrorReporter.error("RESUME_STORE_UNKNOWN",
                            "\u4e0b\u8f7d\u68c0\u67e5\u70b9\u672a\u80fd\u786e\u8ba4\u4fdd\u5b58\uff0c\u8bf7\u6838\u5b9e\u8bb0\u5f55\uff1b\u672a\u5f00\u59cb\u4e0b\u8f7d\u3002");
                    return null;
                }
                // Mirrors the saved state into the caller's snapshot using a separate copy of
                // downloadResume.
                snapshot.put("downloadResume", new JSONObject(downloadResume.toString()));
                snapshot.put("resumeAvailable", true).put("resumeHostId", hostId);
                // createResumeFile fails if a part file with this id already exists, so a fresh
                // checkpoint always starts from an empty file at offset 0.
                return new ResumeTarget(resumeDir, createResumeFile(resumeDir, taskId), 0L);
            }
            ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u68c0\u67e5\u70b9\u65e0\u6548\u3002");
            return null;
        }
        ErrorReporter.error("RESUME_RECORD",
                "\u4e0b\u8f7d\u4efb\u52a1\u72b6\u6001\u4e0d\u9002\u5408\u521b\u5efa\u68c0\u67e5\u70b9\u3002");
        return null;
    }

    /**
     * Returns a copy of the stored checkpoint only for a download whose status is "unknown" or
     * "failed" and whose downloadResume has exactly the keys phase and checkpoint, with phase
     * "receiving". A record moved to "committing" by markDownloadCommitting is refused with
     * RESUME_STATE, as is a running or completed task.
     */
    public static final JSONObject getDownloadCheckpoint(JSONObject record) throws JSONException {
        if (!Check.areEqual(record.optString("direction"), "download")
                || !SetUtils.setOf(new String[]{"unknown", "failed"}).contains(record.optString("status"))) {
            ErrorReporter.error("RESUME_STATE",
                    "\u539f\u4e0b\u8f7d\u4efb\u52a1\u5c1a\u4e0d\u53ef\u6062\u590d\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
            return null;
        }
        JSONObject downloadResume = record.optJSONObject("downloadResume");
        if (downloadResume == null) {
            ErrorReporter.error("RESUME_MISSING", "\u539f\u4e0b\u8f7d\u6682\u5b58\u8bb0\u5f55\u4e0d\u53ef\u7528\u3002");
            return null;
        }
        // The exact key-set comparison rejects a downloadResume with any extra or missing key, not
        // only a wrong phase.
        if (JsonKeys.keysOf(downloadResume).equals(SetUtils.setOf(new String[]{"phase", "checkpoint"}))
                && Check.areEqual(downloadResume.optString("phase"), "receiving")) {
            JSONObject checkpoint = downloadResume.optJSONObject("checkpoint");
            if (checkpoint != null) {
                // Copied through its string form so callers can change the result without
                // affecting the record.
                return new JSONObject(checkpoint.toString());
            }
            ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u68c0\u67e5\u70b9\u65e0\u6548\u3002");
            return null;
        }
        ErrorReporter.error("RESUME_STATE",
                "\u4e0b\u8f7d\u53ef\u80fd\u5df2\u5f00\u59cb\u4ea4\u4ed8\uff0c\u8bf7\u5148\u6838\u5b9e\u76ee\u6807\u6587\u4ef6\u3002");
        return null;
    }

    // Parses eight digits at once from chars packed into two longs; returns -1 if any char is not a digit.
    public static int parseEightDigits(CharSequence sequence, int index) {
        // Each char fills one 16-bit lane of a long, with the first char in the lowest lane. Chars
        // index through index+3 go into low and index+4 through index+7 into high, so the sequence
        // must have at least index+8 chars.
        long low = sequence.charAt(index) | (long) sequence.charAt(index + 1) << 16
                | (long) sequence.charAt(index + 2) << 32 | (long) sequence.charAt(index + 3) << 48;
        long highPart = sequence.charAt(index + 4) | (long) sequence.charAt(index + 5) << 16
                | (long) sequence.charAt(index + 6) << 32;
        long high = (long) sequence.charAt(index + 7) << 48 | highPart;
        long lowDigits = low - 13511005043687472L;
        long highDigits = high - 13511005043687472L;
        // All eight lane checks are ORed into one value and tested against one mask, so a single
        // bad char anywhere makes the whole result -1.
        if (((high + 19703549022044230L | highDigits | (low + 19703549022044230L | lowDigits)) & ~0x7f007f007f007fL) != 0L) {
            return -1;
        }
        // The first four digits come from low and are scaled by 10000. For example "12345678"
        // gives 1234 * 10000 + 5678.
        return (int) (lowDigits * 281475406208040961L >>> 48) * 10000
                + (int) (highDigits * 281475406208040961L >>> 48);
    }

    // Decodes four hex digit chars packed into a long; returns -1 if any char is not a hex digit.
    public static long parseFourHexDigits(long chars) {
        long digits = chars - 13511005043687472L;
        long letterBits = chars - -9207186978729525190L & 0x8000800080008000L;
        if (letterBits != (chars - -9196209287131529119L & 0x8000800080008000L
                & (0x7fff7fff7fff7fffL ^ digits) + 15481359945891895L)) {
            return -1L;
        }
        // letterBits has bit 15 set in each lane that held a letter. Shifting down to bit 0 and
        // multiplying by 65535 turns each such lane into all ones, giving a per-lane mask.
        long letterMask = (letterBits >>> 15) * 65535L;
        long nibbles = ~letterMask & digits | digits - (letterMask & 0x27002700270027L);
        // Folds the four 4-bit values from their 16-bit lanes into adjacent nibbles; the final
        // mask keeps the 16-bit result, 0 through 65535.
        long packed = nibbles | nibbles >>> 12;
        return (packed | packed >>> 24) & 0xffffL;
    }

    /**
     * Parses chars start (inclusive) to end (exclusive) as a decimal number without stopping at a
     * bad char; any non-digit turns the result into -1. For example "042" gives 42, "4x2" gives
     * -1, and an empty range gives 0.
     */
    public static int parseDigits(CharSequence sequence, int start, int end) {
        int value = 0;
        boolean allDigits = true;
        for (; start < end; start++) {
            char c = sequence.charAt(start);
            allDigits &= isDecimalDigit(c);
            value = value * 10 + c - 48;
        }
        if (allDigits) {
            return value;
        }
        return -1;
    }

    /**
     * Checks a stored checkpoint against a record rebuilt from the live arguments in three stages.
     * First the exact key set is checked (RESUME_RECORD). Then the version, fingerprint, path,
     * signature and total (RESUME_SOURCE). Finally the five host fields (RESUME_IDENTITY). It
     * returns normally only when all three stages match.
     */
    public static final void validateResumeCheckpoint(JSONObject checkpoint, JSONObject host, String fingerprint, String path,
            String signature, long total) throws JSONException {
        // buildResumeRecord also checks the live arguments themselves, so an unusable fingerprint,
        // path or size is reported before the stored record is compared.
        JSONObject expected = buildResumeRecord(host, fingerprint, path, signature, total);
        if (!JsonKeys.keysOf(checkpoint)
                .equals(SetUtils.setOf(new String[]{"version", "host", "fingerprint", "path", "signature", "total"}))) {
            ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u68c0\u67e5\u70b9\u65e0\u6548\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
            return;
        }
        boolean sourceMatches = false;
        // Type checks use instanceof as well as value equality, so a version stored as the string
        // "1" or the number 1.0 fails even though optInt would read both as 1.
        if (checkpoint.opt("version") instanceof Integer && checkpoint.optInt("version", -1) == 1) {
            boolean allStrings = true;
            for (String key : ListUtil.listOf(new String[]{"fingerprint", "path", "signature"})) {
                if (!(checkpoint.opt(key) instanceof String)) {
                    allStrings = false;
                    break;
                }
            }
            if (allStrings && Check.areEqual(checkpoint.optString("fingerprint"), expected.getString("fingerprint"))
                    && Check.areEqual(checkpoint.optString("path"), expected.getString("path"))
                    && Check.areEqual(checkpoint.optString("signature"), expected.getString("signature"))
                    && (checkpoint.opt("total") instanceof Integer || checkpoint.opt("total") instanceof Long)
                    && checkpoint.optLong("total", -1L) == total) {
                sourceMatches = true;
            }
        }
        if (!sourceMatches) {
            ErrorReporter.error("RESUME_SOURCE",
                    "\u539f\u670d\u52a1\u5668\u6216\u6587\u4ef6\u5df2\u53d8\u5316\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
            return;
        }
        JSONObject savedHost = checkpoint.optJSONObject("host");
        if (savedHost == null) {
            ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u68c0\u67e5\u70b9\u65e0\u6548\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
            return;
        }
        JSONObject expectedHost = expected.getJSONObject("host");
        boolean hostMatches = false;
        // The host must have exactly these five keys. The four string fields are compared in the
        // loop and port separately as an Integer, so a port stored as "22" does not match 22.
        if (JsonKeys.keysOf(savedHost)
                .equals(SetUtils.setOf(new String[]{"id", "hostname", "port", "username", "auth"}))) {
            boolean fieldsMatch = true;
            for (String key : ListUtil.listOf(new String[]{"id", "hostname", "username", "auth"})) {
                if (!(savedHost.opt(key) instanceof String
                        && Check.areEqual(savedHost.optString(key), expectedHost.getString(key)))) {
                    fieldsMatch = false;
                    break;
                }
            }
            if (fieldsMatch && savedHost.opt("port") instanceof Integer
                    && savedHost.optInt("port", -1) == expectedHost.getInt("port")) {
                hostMatches = true;
            }
        }
        if (hostMatches) {
            return;
        }
        ErrorReporter.error("RESUME_IDENTITY",
                "\u8fde\u63a5\u4e0e\u539f\u4e0b\u8f7d\u4efb\u52a1\u4e0d\u4e00\u81f4\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
    }

    /**
     * Wraps the context only when the view's attributes name a theme overlay and the context is
     * not already a ThemedContext for that same overlay. An android:theme, or the fallback app
     * theme attribute, is then applied on top of the overlay. Otherwise the original context is
     * returned unchanged.
     */
    public static Context wrapTheme(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(set, THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int overlayId = array.getResourceId(0, 0);
        // Each TypedArray is recycled as soon as its values are read, before the next
        // obtainStyledAttributes call.
        array.recycle();
        // Checking the existing themeResId avoids nesting a second wrapper with the same overlay
        // when a context is passed through twice.
        boolean alreadyWrapped = context instanceof ThemedContext && ((ThemedContext) context).themeResId == overlayId;
        if (overlayId != 0 && !alreadyWrapped) {
            ThemedContext themed = new ThemedContext(context, overlayId);
            TypedArray themeArray = context.obtainStyledAttributes(set, THEME_ATTRS);
            int androidTheme = themeArray.getResourceId(0, 0);
            int appTheme = themeArray.getResourceId(1, 0);
            themeArray.recycle();
            if (androidTheme == 0) {
                androidTheme = appTheme;
            }
            if (androidTheme != 0) {
                // Applied with force set to true, so values from the view's own theme override
                // those from the overlay.
                themed.getTheme().applyStyle(androidTheme, true);
            }
            return themed;
        }
        return context;
    }

    /**
     * Runs the call asynchronously and waits on a CompletableFuture that the callback completes,
     * giving up at the absolute System.nanoTime deadline. On any failure the call is canceled and
     * a response that arrived anyway is closed. The throwable is then rethrown unchanged through
     * sneakyThrow, so checked exceptions propagate without being declared.
     */
    public static final Response executeWithDeadline(Call call, long deadline) {
        try {
            CompletableFuture<Response> future = new CompletableFuture<>();
            call.timeout.setDeadline(deadline);
            try {
                if (call.canceled) {
                    throw new IOException("\u8bf7\u6c42\u5df2\u53d6\u6d88\u3002");
                }
                // An expired deadline fails before dispatch, so no request is sent when no time is
                // left.
                if (deadline <= System.nanoTime()) {
                    throw new SocketTimeoutException("\u8bf7\u6c42\u5df2\u8d85\u65f6\u3002");
                }
                FutureCallback callback = new FutureCallback(future, (byte) 6);
                // The executed flag flips only once, so a Call runs at most once and a second
                // attempt gets IllegalStateException.
                if (!call.executed.compareAndSet(false, true)) {
                    throw new IllegalStateException("Already Executed");
                }
                call.callStackTrace = Defaults.INSTANCE.createCloseGuard();
                CallDispatcher.dispatch(call.client.dispatcher, new AsyncCall(call, callback), null, null, 6);
                while (!call.canceled) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0L) {
                        throw new SocketTimeoutException("\u8bf7\u6c42\u5df2\u8d85\u65f6\u3002");
                    }
                    try {
                        // Waits in slices of at most 100 ms (100000000 ns) so a cancellation is
                        // noticed between slices. For example, 350 ms remaining becomes waits of
                        // 100, 100, 100 and 50 ms.
                        return future.get(Math.min(remaining, 100000000L), TimeUnit.NANOSECONDS);
                    } catch (TimeoutException e) {
                        // Poll again until the deadline passes or the call is canceled.
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        // Unwraps the callback's failure so the caller sees the original
                        // exception, such as an IOException, rather than an ExecutionException.
                        throw cause != null ? cause : e;
                    }
                }
                throw new IOException("\u8bf7\u6c42\u5df2\u53d6\u6d88\u3002");
            } catch (Throwable failure) {
                call.cancel();
                // cancel(false) returns false when the future already finished. If it finished
                // normally, the response produced is closed so its body is not left open.
                if (!future.cancel(false) && !future.isCompletedExceptionally()) {
                    Response response = future.getNow(null);
                    if (response != null) {
                        response.close();
                    }
                }
                throw failure;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Performs one wait of the watchdog loop on the shared timeout heap, where nodes[1] is the
     * earliest. With an empty heap it waits the idle timeout and returns the shared head node only
     * if the heap is still empty after the full idle time. If the earliest node is not due yet, it
     * waits until it is due and returns null so the caller loops. A due node is removed and
     * returned.
     */
    public static WatchdogTimeout awaitTimeout() throws InterruptedException {
        TimeoutNode queue = WatchdogTimeout.queue;
        WatchdogTimeout node = queue.nodes[1];
        if (node == null) {
            long startNanos = System.nanoTime();
            WatchdogTimeout.condition.await(WatchdogTimeout.idleTimeoutMillis, TimeUnit.MILLISECONDS);
            // Rechecked after await because await can return early on a signal or spuriously. A
            // node added meanwhile, or a short wait, yields null instead of head.
            if (queue.nodes[1] == null
                    && System.nanoTime() - startNanos >= WatchdogTimeout.idleTimeoutNanos) {
                return WatchdogTimeout.head;
            }
            return null;
        }
        long now = System.nanoTime();
        long waitNanos = node.timeoutAt - now;
        if (waitNanos > 0L) {
            WatchdogTimeout.condition.await(waitNanos, TimeUnit.NANOSECONDS);
            return null;
        }
        // The node leaves the heap before it is returned, so a later call cannot return it a
        // second time.
        queue.remove(node);
        node.state = 2;
        return node;
    }

    /**
     * Moves a receiving download checkpoint to the "committing" phase, sets status to "unknown"
     * and resumeAvailable to false. This happens only for downloads whose status is "running" or
     * "verifying". The caller's task is changed before the save, so it shows the committing state
     * even when the save fails. From then on getDownloadCheckpoint refuses to resume this task.
     */
    public static final void markDownloadCommitting(JSONObject task, EventChannel saver) throws JSONException {
        if (!Check.areEqual(task.optString("direction"), "download")
                || !SetUtils.setOf(new String[]{"running", "verifying"}).contains(task.optString("status"))) {
            ErrorReporter.error("RESUME_STATE",
                    "\u4e0b\u8f7d\u4efb\u52a1\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
            return;
        }
        JSONObject downloadResume = task.optJSONObject("downloadResume");
        if (downloadResume == null) {
            ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u68c0\u67e5\u70b9\u4e0d\u53ef\u7528\u3002");
            return;
        }
        if (JsonKeys.keysOf(downloadResume).equals(SetUtils.setOf(new String[]{"phase", "checkpoint"}))
                && Check.areEqual(downloadResume.optString("phase"), "receiving")
                && downloadResume.optJSONObject("checkpoint") != null) {
            // A separate copy is what gets saved; the caller's task is updated with the same three
            // changes right after.
            JSONObject updated = new JSONObject(task.toString()).put("status", "unknown").put("resumeAvailable", false);
            updated.getJSONObject("downloadResume").put("phase", "committing");
            task.put("status", "unknown");
            task.put("resumeAvailable", false);
            task.getJSONObject("downloadResume").put("phase", "committing");
            try {
                saver.save(updated);
                return;
            } catch (Exception e) {
                ErrorReporter.error("RESUME_STORE_UNKNOWN",
                        "\u4e0b\u8f7d\u4ea4\u4ed8\u72b6\u6001\u672a\u80fd\u786e\u8ba4\u4fdd\u5b58\uff0c\u8bf7\u5148\u6838\u5b9e\uff1b\u672a\u521b\u5efa\u7cfb\u7edf\u6682\u5b58\u3002");
                return;
            }
        }
        ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u68c0\u67e5\u70b9\u72b6\u6001\u65e0\u6548\u3002");
    }

    /**
     * Returns input[pos, limit) with chars escaped as %XX. Mask bit 1 forces pos to 0 and bit 2
     * forces limit to the input length. Bits 8, 0x10, 0x20 and 0x40 each disable a behaviour when
     * set: keeping existing escapes, checking that a kept '%' is followed by two hex digits,
     * treating '+' specially, and allowing non-ASCII. If nothing needs escaping the plain
     * substring is returned; for example "a b" with ' ' in encodeSet becomes "a%20b".
     */
    public static String percentEncode(String input, int pos, int limit, String encodeSet, int mask) {
        if ((mask & 1) != 0) {
            pos = 0;
        }
        if ((mask & 2) != 0) {
            limit = input.length();
        }
        boolean alreadyEncoded = (mask & 8) == 0;
        boolean strict = (mask & 0x10) == 0;
        boolean plusIsSpace = (mask & 0x20) == 0;
        boolean unicodeAllowed = (mask & 0x40) == 0;
        int index = pos;
        while (index < limit) {
            int codePoint = input.codePointAt(index);
            // A '%' passes through only when existing escapes are kept and, under the strict
            // check, it starts a valid escape. So "%41" stays as is while "%zz" becomes "%25zz".
            if (codePoint >= 32 && codePoint != 127 && (codePoint < 128 || unicodeAllowed)
                    && !PathUtils.containsChar(encodeSet, (char) codePoint)
                    && (codePoint != 37 || alreadyEncoded && (!strict || isPercentEncoded(input, index, limit)))
                    && (codePoint != 43 || !plusIsSpace)) {
                index += Character.charCount(codePoint);
                continue;
            }
            // The prefix that needed no escaping is copied as is, and the rest of the range is
            // processed char by char.
            Buffer out = new Buffer();
            out.writeUtf8Range(input, pos, index);
            Buffer utf8Buffer = null;
            int current;
            for (; index < limit; index += Character.charCount(current)) {
                current = input.codePointAt(index);
                // When existing escapes are kept, tab, line feed, form feed and carriage return
                // are dropped from the output entirely rather than escaped.
                if (!alreadyEncoded || current != 9 && current != 10 && current != 12 && current != 13) {
                    // Identity check: only the form encode set turns spaces into '+'.
                    if (current == 32 && encodeSet == " !\"#$&'()+,/:;<=>?@[\\]^`{|}~") {
                        out.writeUtf8("+");
                    } else if (current == 43 && plusIsSpace) {
                        // With '+' treated specially it stays '+' when existing escapes are kept
                        // and becomes "%2B" otherwise.
                        out.writeUtf8(alreadyEncoded ? "+" : "%2B");
                    } else if (current >= 32 && current != 127 && (current < 128 || unicodeAllowed)
                            && !PathUtils.containsChar(encodeSet, (char) current)
                            && (current != 37 || alreadyEncoded && (!strict || isPercentEncoded(input, index, limit)))) {
                        out.writeCodePoint(current);
                    } else {
                        if (utf8Buffer == null) {
                            utf8Buffer = new Buffer();
                        }
                        // The code point is written as UTF-8 into a scratch buffer and each byte
                        // is escaped. For example 'é' (U+00E9) becomes the bytes C3 A9 and the
                        // output "%C3%A9", and DEL (127) becomes "%7F".
                        utf8Buffer.writeCodePoint(current);
                        while (!utf8Buffer.exhausted()) {
                            byte b = utf8Buffer.readByte();
                            out.writeByte(37);
                            out.writeByte(HEX_DIGITS[(b & 0xff) >> 4 & 0xf]);
                            out.writeByte(HEX_DIGITS[b & 0xf]);
                        }
                    }
                }
            }
            return out.readUtf8();
        }
        return input.substring(pos, limit);
    }

    /**
     * Returns 0 for granted and -1 for denied, like Context.checkPermission. Below API 33,
     * POST_NOTIFICATIONS is not a runtime permission, so it is answered from whether notifications
     * are enabled for the app. Any other permission is checked for this process's pid and uid.
     */
    public static int checkPermission(Context context, String permission) {
        if (permission == null) {
            Validation.fail("permission must be non-null");
            return 0;
        }
        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            return !new NotificationHelper(context).manager.areNotificationsEnabled() ? -1 : 0;
        }
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    /**
     * Returns the existing part file for taskId only if every check passes. The id must be a
     * canonical UUID and length must be within range. The directory must be a real directory, and
     * the file a regular file that is not a symlink and no longer than length, with exactly owner
     * read and write permissions. For example, a 2048-byte part file checked against a total of
     * 1024 is reported as RESUME_MISSING.
     */
    public static final File getResumeFile(File directory, String taskId, long length) throws IOException {
        boolean validTaskId;
        try {
            validTaskId = Check.areEqual(UUID.fromString(taskId).toString(), taskId);
        } catch (Throwable e) {
            validTaskId = false;
        }
        if (!validTaskId) {
            ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u4efb\u52a1\u7f16\u53f7\u65e0\u6548\u3002");
            return null;
        }
        // The accepted range is 0 through 4294967296 bytes inclusive, the same bound
        // buildResumeRecord applies to total.
        if (!(0L <= length && length < 4294967297L)) {
            ErrorReporter.error("FILE_LIMIT", "\u4e0b\u8f7d\u6587\u4ef6\u5927\u5c0f\u65e0\u6548\u3002");
            return null;
        }
        if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            ErrorReporter.error("RESUME_MISSING",
                    "\u672c\u673a\u6682\u5b58\u76ee\u5f55\u4e0d\u53ef\u7528\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
            return null;
        }
        File file = new File(directory, taskId.concat(".part"));
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || file.length() > length) {
            ErrorReporter.error("RESUME_MISSING",
                    "\u672c\u673a\u6682\u5b58\u6587\u4ef6\u4e0d\u53ef\u7528\u6216\u957f\u5ea6\u5f02\u5e38\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
            return null;
        }
        // The permission set must equal rw------- exactly, so even an added group read bit
        // (rw-r-----) is reported as RESUME_PERMISSIONS.
        if (!Check.areEqual(Files.getPosixFilePermissions(file.toPath(), LinkOption.NOFOLLOW_LINKS),
                PosixFilePermissions.fromString("rw-------"))) {
            ErrorReporter.error("RESUME_PERMISSIONS", "\u672c\u673a\u6682\u5b58\u6587\u4ef6\u6743\u9650\u4e0d\u5b89\u5168\u3002");
            return null;
        }
        return file;
    }

    /**
     * Clears resume state once a task is completed, or cancelled unless keepCancelled is set, and
     * returns whether it did. file is passed to deleteResumeFile as its base directory, so it must
     * be the directory that contains "download-resume-v1". The part file is deleted before the
     * save. If the save throws, the file is gone but the caller's record still holds the three
     * keys, because they are removed from record only after the save returns.
     */
    public static final boolean clearCompletedResume(JSONObject record, File file, String taskId, boolean keepCancelled,
            EventChannel saver) throws IOException, JSONException {
        if (!record.has("downloadResume")) {
            return false;
        }
        String status = record.optString("status");
        if (Check.areEqual(status, "completed") || Check.areEqual(status, "cancelled") && !keepCancelled) {
            deleteResumeFile(file, taskId);
            JSONObject updated = new JSONObject(record.toString());
            for (String key : ListUtil.listOf(new String[]{"downloadResume", "resumeAvailable", "resumeHostId"})) {
                updated.remove(key);
            }
            saver.save(updated);
            for (String key : ListUtil.listOf(new String[]{"downloadResume", "resumeAvailable", "resumeHostId"})) {
                record.remove(key);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns a new array of the given size holding the leading values, truncated or padded with
     * zeros. For example [1, 2, 3] with size 2 gives [1, 2], and with size 5 gives [1, 2, 3, 0,
     * 0].
     */
    public static float[] resizeFloatArray(float[] values, int size) {
        if (size < 0) {
            ErrorReporter.negativeSize();
            return null;
        }
        int length = values.length;
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        float[] resized = new float[size];
        System.arraycopy(values, 0, resized, 0, Math.min(size, length));
        return resized;
    }

    /**
     * Encodes content with the charset named in contentType, or with UTF-8 when none is named. In
     * the UTF-8 case "; charset=utf-8" is appended to the type, so "text/plain" is sent as
     * "text/plain; charset=utf-8". If the extended string fails to parse, the body is built with a
     * null content type. A declared charset such as utf-16 is used as is and the type is left
     * unchanged.
     */
    public static ByteRequestBody createStringBody(String content, MediaType contentType) {
        Charset charset = Charsets.UTF_8;
        Charset declared = MediaType.charset(contentType);
        if (declared == null) {
            String withCharset = contentType + "; charset=utf-8";
            try {
                contentType = ParseUtils.parseContentType(withCharset);
            } catch (IllegalArgumentException e) {
                contentType = null;
            }
        } else {
            charset = declared;
        }
        byte[] bytes = content.getBytes(charset);
        int length = bytes.length;
        AppUtils.checkOffsetAndCount(bytes.length, 0L, length);
        return new ByteRequestBody(contentType, length, bytes);
    }

    /**
     * Type 1 yields an EmptyDelegate; 0 and every other value yield a NullStrategy.
     */
    public static AppUtils createStrategy(int type) {
        if (type != 0) {
            return type != 1 ? new NullStrategy() : new EmptyDelegate();
        }
        return new NullStrategy();
    }

    /**
     * Creates a new empty part file for taskId with rw------- applied at creation, then returns it
     * through getResumeFile with length 0. The length of 0 also confirms the new file is empty.
     * Files.createFile throws FileAlreadyExistsException when the file is already there, so an
     * existing part file is never reused or truncated here.
     */
    public static final File createResumeFile(File directory, String taskId) throws IOException {
        boolean validTaskId;
        try {
            validTaskId = Check.areEqual(UUID.fromString(taskId).toString(), taskId);
        } catch (Throwable e) {
            validTaskId = false;
        }
        if (!validTaskId) {
            ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u4efb\u52a1\u7f16\u53f7\u65e0\u6548\u3002");
            return null;
        }
        if (Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            Files.createFile(new File(directory, taskId.concat(".part")).toPath(),
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            return getResumeFile(directory, taskId, 0L);
        }
        ErrorReporter.error("RESUME_MISSING", "\u672c\u673a\u6682\u5b58\u76ee\u5f55\u4e0d\u53ef\u7528\u3002");
        return null;
    }

    /**
     * Splits path data into segments, each starting at a command letter. Every segment is parsed
     * into a PathSegment of that letter and its numbers, and a parse failure reports the segment
     * and returns null. For example "M10,20L30-40z" gives M [10, 20], L [30, -40] and z []. An
     * empty string gives an empty array.
     */
    public static PathSegment[] parsePathData(String pathData) {
        ArrayList list = new ArrayList<>();
        int start = 0;
        int end;
        for (end = 1; end < pathData.length(); end++) {
            for (; end < pathData.length(); end++) {
                char c = pathData.charAt(end);
                // A product of differences that is not positive means c lies between 'A' and 'Z'
                // (or 'a' and 'z') inclusive. 'e' and 'E' are excluded so exponents such as "1e-5"
                // stay inside a number.
                if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e' && c != 'E') {
                    break;
                }
            }
            String segment = pathData.substring(start, end).trim();
            if (!segment.isEmpty()) {
                float[] values;
                if (segment.charAt(0) != 'z' && segment.charAt(0) != 'Z') {
                    try {
                        // The segment length is an upper bound on how many numbers it can hold;
                        // resizeFloatArray trims the array to the real count.
                        float[] results = new float[segment.length()];
                        int length = segment.length();
                        int count = 0;
                        int startPosition = 1;
                        while (startPosition < length) {
                            boolean prevWasExponent = false;
                            boolean seenDot = false;
                            boolean endOfNumber = false;
                            boolean nextStartsHere = false;
                            int position;
                            for (position = startPosition; position < segment.length(); position++) {
                                char c = segment.charAt(position);
                                if (c == ' ') {
                                    prevWasExponent = false;
                                    endOfNumber = true;
                                } else if (c == 'E' || c == 'e') {
                                    prevWasExponent = true;
                                } else {
                                    switch (c) {
                                        case ',':
                                            endOfNumber = true;
                                            break;
                                        case '-':
                                            // A minus sign starts a new number unless it follows an exponent.
                                            if (position != startPosition && !prevWasExponent) {
                                                endOfNumber = true;
                                                nextStartsHere = true;
                                            }
                                            break;
                                        case '.':
                                            if (!seenDot) {
                                                seenDot = true;
                                            } else {
                                                // A second '.' ends the current number and starts
                                                // the next one at that dot, so "0.5.5" gives 0.5 and
                                                // .5.
                                                endOfNumber = true;
                                                nextStartsHere = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    prevWasExponent = false;
                                }
                                if (endOfNumber) {
                                    break;
                                }
                            }
                            if (startPosition < position) {
                                results[count] = Float.parseFloat(segment.substring(startPosition, position));
                                count++;
                            }
                            // When a '-' or '.' ended the number, that char begins the next one,
                            // so the scan restarts on it rather than after it.
                            if (nextStartsHere) {
                                startPosition = position;
                            } else {
                                startPosition = position + 1;
                            }
                        }
                        values = resizeFloatArray(results, count);
                    } catch (NumberFormatException e) {
                        ErrorReporter.parseError(JsonKeys.concat("error in parsing \"", segment, "\""), e);
                        return null;
                    }
                } else {
                    values = new float[0];
                }
                list.add(new PathSegment(segment.charAt(0), values));
            }
            start = end;
        }
        // The outer loop exits before adding the last segment when it is a single trailing char,
        // such as the final "z" or input that is only "z", so that char is added here with no
        // values.
        if (end - start == 1 && start < pathData.length()) {
            list.add(new PathSegment(pathData.charAt(start), new float[0]));
        }
        return (PathSegment[]) list.toArray(new PathSegment[0]);
    }

    /**
     * Deletes the part file for taskId if it exists, given the base directory that contains
     * "download-resume-v1". A missing resume directory or a missing part file returns quietly. A
     * non-directory resume path or a part entry that is not a regular file is reported instead of
     * deleted, and this includes a symlink because attributes are read with NOFOLLOW_LINKS.
     */
    public static final void deleteResumeFile(File directory, String taskId) throws IOException {
        boolean validTaskId;
        try {
            validTaskId = Check.areEqual(UUID.fromString(taskId).toString(), taskId);
        } catch (Throwable e) {
            validTaskId = false;
        }
        if (!validTaskId) {
            ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u4efb\u52a1\u7f16\u53f7\u65e0\u6548\u3002");
            return;
        }
        if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            ErrorReporter.error("RESUME_MISSING", "\u672c\u673a\u79c1\u6709\u76ee\u5f55\u4e0d\u53ef\u7528\u3002");
            return;
        }
        File resumeRoot = new File(directory, "download-resume-v1");
        try {
            // The existence check comes first because getResumeDirectory would create the resume
            // directory, and a delete should not create it.
            Files.readAttributes(resumeRoot.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException e) {
            return;
        }
        File resumeDir = getResumeDirectory(directory);
        boolean stillValid;
        try {
            stillValid = Check.areEqual(UUID.fromString(taskId).toString(), taskId);
        } catch (Throwable e) {
            stillValid = false;
        }
        if (stillValid) {
            if (!Files.isDirectory(resumeDir.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                ErrorReporter.error("RESUME_MISSING", "\u672c\u673a\u6682\u5b58\u76ee\u5f55\u4e0d\u53ef\u7528\u3002");
                return;
            }
            File partFile = new File(resumeDir, taskId.concat(".part"));
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(partFile.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException e) {
                return;
            }
            if (!attributes.isRegularFile()) {
                ErrorReporter.error("RESUME_MISSING",
                        "\u672c\u673a\u6682\u5b58\u6587\u4ef6\u5f02\u5e38\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
                return;
            }
            Files.delete(partFile.toPath());
        } else {
            ErrorReporter.error("RESUME_RECORD", "\u4e0b\u8f7d\u4efb\u52a1\u7f16\u53f7\u65e0\u6548\u3002");
        }
    }

    /**
     * Validates the live values and builds a six-key checkpoint: version 1, the host subset,
     * fingerprint, path, signature and total. The fingerprint must start with "SHA256:" and be 8
     * to 128 chars, which leaves at least one char after the seven-char prefix. The signature must
     * be 1 to 256 chars, and neither may contain a char that ParseUtils.isUnsafeChar flags. total
     * must be 0 through 4294967296, and the path absolute, not "/", and without "." or ".." parts,
     * so "/a/../b" is reported as FILE_TARGET.
     */
    public static final JSONObject buildResumeRecord(JSONObject host, String fingerprint, String path, String signature,
            long total) throws JSONException {
        java.util.Objects.requireNonNull(host);
        boolean validFingerprint = false;
        if (PathChecks.startsWith(fingerprint, "SHA256:", false)) {
            int length = fingerprint.length();
            if (8 <= length && length < 129) {
                validFingerprint = true;
                for (int index = 0; index < fingerprint.length(); index++) {
                    if (ParseUtils.isUnsafeChar(fingerprint.charAt(index))) {
                        validFingerprint = false;
                        break;
                    }
                }
            }
        }
        if (!validFingerprint) {
            ErrorReporter.error("RESUME_IDENTITY",
                    "\u670d\u52a1\u5668\u8eab\u4efd\u4e0d\u53ef\u7528\uff0c\u4e0d\u80fd\u6062\u590d\u4e0b\u8f7d\u3002");
            return null;
        }
        boolean validSignature = false;
        int signatureLength = signature.length();
        if (1 <= signatureLength && signatureLength < 257) {
            validSignature = true;
            for (int index = 0; index < signature.length(); index++) {
                if (ParseUtils.isUnsafeChar(signature.charAt(index))) {
                    validSignature = false;
                    break;
                }
            }
        }
        if (!validSignature) {
            ErrorReporter.error("RESUME_SOURCE",
                    "\u8fdc\u7aef\u6587\u4ef6\u6807\u8bc6\u65e0\u6548\uff0c\u4e0d\u80fd\u6062\u590d\u4e0b\u8f7d\u3002");
            return null;
        }
        if (!(0L <= total && total < 4294967297L)) {
            ErrorReporter.error("FILE_LIMIT", "\u4e0b\u8f7d\u6587\u4ef6\u5927\u5c0f\u65e0\u6548\u3002");
            return null;
        }
        RemotePathUtil.checkAbsolutePath(path, false);
        boolean validPath = false;
        if (PathChecks.startsWith(path, "/", false) && !path.equals("/")) {
            validPath = true;
            for (String part : PathUtils.split(path, new char[]{'/'}, 6)) {
                if (Check.areEqual(part, ".") || Check.areEqual(part, "..")) {
                    validPath = false;
                    break;
                }
            }
        }
        if (!validPath) {
            ErrorReporter.error("FILE_TARGET", "\u4e0b\u8f7d\u8def\u5f84\u65e0\u6548\u3002");
            return null;
        }
        JSONObject hostRecord = new JSONObject();
        for (String key : ListUtil.listOf(new String[]{"id", "hostname", "port", "username", "auth"})) {
            // host.get throws JSONException for a missing key, so the host must carry all five
            // fields; other host keys are not copied.
            hostRecord.put(key, host.get(key));
        }
        KeyValuePair[] entries = new KeyValuePair[6];
        entries[0] = new KeyValuePair("version", Integer.valueOf(1));
        entries[1] = new KeyValuePair("host", hostRecord);
        entries[2] = new KeyValuePair("fingerprint", fingerprint);
        entries[3] = new KeyValuePair("path", path);
        entries[4] = new KeyValuePair("signature", signature);
        entries[5] = new KeyValuePair("total", Long.valueOf(total));
        return SyncUtils.buildJsonObject(entries);
    }

    /**
     * Returns "download-resume-v1" inside downloadDir, creating it with rwx------ when absent. The
     * base must be a real directory, not a symlink. The result must be a directory, again not a
     * symlink, whose permissions equal rwx------ exactly, or RESUME_PERMISSIONS is reported.
     */
    public static final File getResumeDirectory(File downloadDir) throws IOException {
        if (!Files.isDirectory(downloadDir.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            ErrorReporter.error("RESUME_MISSING", "\u672c\u673a\u79c1\u6709\u76ee\u5f55\u4e0d\u53ef\u7528\u3002");
            return null;
        }
        File file = new File(downloadDir, "download-resume-v1");
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.createDirectory(file.toPath(),
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
            } catch (FileAlreadyExistsException e) {
                // Created concurrently; the checks below still apply.
            }
        }
        if (!Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            ErrorReporter.error("RESUME_MISSING", "\u672c\u673a\u6682\u5b58\u76ee\u5f55\u4e0d\u53ef\u7528\u3002");
            return null;
        }
        if (Check.areEqual(Files.getPosixFilePermissions(file.toPath(), LinkOption.NOFOLLOW_LINKS),
                PosixFilePermissions.fromString("rwx------"))) {
            return file;
        }
        ErrorReporter.error("RESUME_PERMISSIONS", "\u672c\u673a\u6682\u5b58\u76ee\u5f55\u6743\u9650\u4e0d\u5b89\u5168\u3002");
        return null;
    }

    /**
     * Chooses an adapter by exact class. The empty set, list and map returned by Collections each
     * get a SingletonAdapter that wraps that one shared instance. A subclass of ArrayList or
     * HashMap, or any other type, gets null.
     */
    public static ValueAdapter createAdapter(Class cls) {
        if (cls == AdaptedType.class) {
            return new ClassAdapter(AdaptedType.class);
        }
        if (Collection.class.isAssignableFrom(cls)) {
            if (cls == ArrayList.class) {
                return CollectionAdapters.arrayList;
            }
            Set set = Collections.EMPTY_SET;
            if (set.getClass() == cls) {
                return new SingletonAdapter(set);
            }
            List list = Collections.EMPTY_LIST;
            if (list.getClass() == cls) {
                return new SingletonAdapter(list);
            }
        } else if (Map.class.isAssignableFrom(cls)) {
            if (cls == LinkedHashMap.class) {
                return CollectionAdapters.linkedHashMap;
            }
            if (cls == HashMap.class) {
                return CollectionAdapters.hashMap;
            }
            Map map = Collections.EMPTY_MAP;
            if (map.getClass() == cls) {
                return new SingletonAdapter(map);
            }
        }
        return null;
    }

    /**
     * Looks in a cache keyed by resources and theme, holding one entry per resource id. An entry
     * is reused only when its configuration equals the current one and its theme hash matches;
     * otherwise it is evicted. On a miss the resource is resolved into a per-thread TypedValue. An
     * XML color list is inflated and cached, and anything else, or a failed inflation, is left to
     * Resources.getColorStateList and not cached.
     */
    public static ColorStateList loadColorStateList(Context context, int id) {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        CacheKey cacheKey = new CacheKey(resources, theme);
        ColorStateList result = null;
        ColorStateList cached = null;
        synchronized (ResourcesCompatCache.colorStateCacheLock) {
            SparseArray entries = (SparseArray) ResourcesCompatCache.colorStateCache.get(cacheKey);
            if (entries != null && entries.size() > 0) {
                CacheEntry entry = (CacheEntry) entries.get(id);
                if (entry != null) {
                    if (entry.configuration.equals(resources.getConfiguration())
                            && (theme == null && entry.themeHash == 0 || theme != null && entry.themeHash == theme.hashCode())) {
                        cached = entry.value;
                    } else {
                        entries.remove(id);
                    }
                }
            }
        }
        if (cached != null) {
            return cached;
        }
        // One TypedValue is reused per thread, so lookups avoid allocating while different threads
        // never share the object.
        ThreadLocal typedValues = ResourcesCompatCache.typedValueCache;
        TypedValue typedValue = (TypedValue) typedValues.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            typedValues.set(typedValue);
        }
        resources.getValue(id, typedValue, true);
        int type = typedValue.type;
        // Types 28 through 31 are the TypedValue range for plain color integers, which cannot be
        // inflated as XML, so they skip straight to the framework call.
        if (type < 28 || type > 31) {
            XmlResourceParser parser = resources.getXml(id);
            try {
                result = ColorStateListInflater.inflate(resources, parser, theme);
            } catch (Exception e) {
                Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
            }
        }
        if (result != null) {
            synchronized (ResourcesCompatCache.colorStateCacheLock) {
                WeakHashMap cache = ResourcesCompatCache.colorStateCache;
                SparseArray entries = (SparseArray) cache.get(cacheKey);
                if (entries == null) {
                    entries = new SparseArray<>();
                    cache.put(cacheKey, entries);
                }
                // The cache lock is not held during inflation; it is taken again only to store the
                // result.
                entries.append(id, new CacheEntry(result, cacheKey.resources.getConfiguration(), theme));
            }
        } else {
            result = resources.getColorStateList(id, theme);
        }
        return result;
    }

    /**
     * Returns a color only when the android attribute is present in the parser. A plain color
     * integer is wrapped directly, and any other value is inflated from its resource id under
     * theme. A missing attribute or a failed inflation gives a ComplexColor with value 0, never
     * null.
     */
    public static ComplexColor getComplexColor(TypedArray typedArray, XmlPullParser parser, Resources.Theme theme, String name,
            int index) {
        if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", name) != null) {
            TypedValue typedValue = new TypedValue();
            typedArray.getValue(index, typedValue);
            int type = typedValue.type;
            if (type >= 28 && type <= 31) {
                return new ComplexColor(null, null, typedValue.data);
            }
            Resources resources = typedArray.getResources();
            int resourceId = typedArray.getResourceId(index, 0);
            ComplexColor color;
            try {
                color = ComplexColor.inflate(resources, resourceId, theme);
            } catch (Exception e) {
                Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e);
                color = null;
            }
            if (color != null) {
                return color;
            }
        }
        return new ComplexColor(null, null, 0);
    }

    public static boolean hasAttribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", name) != null;
    }

    /**
     * Starts the daemon watchdog thread on first use, then computes the node's absolute timeoutAt
     * and inserts it into the 1-based heap ordered by timeoutAt. With both a timeout and a
     * deadline the earlier one wins: for example a 5 s timeout with a deadline 3 s away gives now
     * + 3 s. If the node becomes the earliest, the waiting watchdog is signalled so it recomputes
     * its wait.
     */
    public static void scheduleTimeout(WatchdogTimeout node) {
        if (WatchdogTimeout.head == null) {
            WatchdogTimeout.head = new WatchdogTimeout();
            Thread thread = new WatchdogThread("Okio Watchdog");
            thread.setDaemon(true);
            thread.start();
        }
        long now = System.nanoTime();
        long timeoutNanos = node.timeoutNanos;
        boolean hasDeadline = node.hasDeadline;
        if (timeoutNanos != 0L && hasDeadline) {
            node.timeoutAt = Math.min(timeoutNanos, node.deadlineNanoTime() - now) + now;
        } else if (timeoutNanos != 0L) {
            node.timeoutAt = now + timeoutNanos;
        } else {
            if (!hasDeadline) {
                // A node with neither a timeout nor a deadline has nothing to wait for, so
                // scheduling one fails with AssertionError.
                throw new AssertionError();
            }
            node.timeoutAt = node.deadlineNanoTime();
        }
        TimeoutNode queue = WatchdogTimeout.queue;
        int size = queue.size + 1;
        queue.size = size;
        WatchdogTimeout[] nodes = queue.nodes;
        // Index 0 of the heap is unused, so an array of length 16 holds at most 15 nodes; reaching
        // size 16 doubles the array.
        if (size == nodes.length) {
            WatchdogTimeout[] grown = new WatchdogTimeout[size * 2];
            ArrayUtils.copyInto(nodes, grown, 0, 0, 14);
            queue.nodes = grown;
        }
        queue.siftUp(size, node);
        if (node.index == 1) {
            WatchdogTimeout.condition.signal();
        }
    }

    public static boolean isDecimalDigit(char c) {
        // Subtracting '0' in char arithmetic wraps chars below '0' to large values, so one
        // comparison covers '0' to '9'. For example '/' minus '0' becomes 65535.
        return (char) (c - '0') < '\n';
    }

    /**
     * Requires a '%' at pos followed by two hex digits, with pos + 2 still below limit; "%4" at
     * the end of the range is not an escape.
     */
    public static final boolean isPercentEncoded(String input, int pos, int limit) {
        int end = pos + 2;
        return end < limit && input.charAt(pos) == '%' && HexUtils.decodeHexDigit(input.charAt(pos + 1)) != -1
                && HexUtils.decodeHexDigit(input.charAt(end)) != -1;
    }

    /**
     * True only for a download whose record has no downloadResume yet and whose exception is an
     * UnsupportedOperationException, an IOException, or a TransferException with code
     * RESUME_PERMISSIONS. Files.createFile and createDirectory throw UnsupportedOperationException
     * when the file system cannot apply the POSIX permission attribute they are given.
     */
    public static final boolean shouldFallbackResume(String direction, JSONObject record, Exception exception) {
        return direction.equals("download") && !record.has("downloadResume")
                && (exception instanceof UnsupportedOperationException || exception instanceof IOException
                || exception instanceof TransferException && ((TransferException) exception).code.equals("RESUME_PERMISSIONS"));
    }

    /**
     * Without a theme, attributes are read unthemed from resources; with one they are resolved
     * through the theme with no default style.
     */
    public static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet set, int[] attrs) {
        return theme == null ? resources.obtainAttributes(set, attrs) : theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    /**
     * Decodes %XX escapes in input[pos, limit) into bytes and reads the result as UTF-8, so
     * "%C3%A9" gives "é". Mask bits 1 and 2 widen the range as in percentEncode. A clear bit 4
     * turns '+' into a space. An escape that is malformed or cut off, such as "%zz" or a trailing
     * "%4", is copied literally. With no '%' or special '+' the plain substring is returned.
     */
    public static String percentDecode(String input, int pos, int limit, int mask) {
        if ((mask & 1) != 0) {
            pos = 0;
        }
        if ((mask & 2) != 0) {
            limit = input.length();
        }
        boolean plusIsSpace = (mask & 4) == 0;
        int index = pos;
        while (index < limit) {
            char c = input.charAt(index);
            if (c != '%' && (c != '+' || !plusIsSpace)) {
                index++;
                continue;
            }
            Buffer out = new Buffer();
            out.writeUtf8Range(input, pos, index);
            while (index < limit) {
                int codePoint = input.codePointAt(index);
                int lowIndex;
                if (codePoint == 37 && (lowIndex = index + 2) < limit) {
                    int high = HexUtils.decodeHexDigit(input.charAt(index + 1));
                    int low = HexUtils.decodeHexDigit(input.charAt(lowIndex));
                    if (high != -1 && low != -1) {
                        out.writeByte((high << 4) + low);
                        // For '%' the char count is 1, so this moves index three chars forward,
                        // past the '%' and both hex digits.
                        index = Character.charCount(codePoint) + lowIndex;
                        continue;
                    }
                } else if (codePoint == 43 && plusIsSpace) {
                    out.writeByte(32);
                    index++;
                    continue;
                }
                out.writeCodePoint(codePoint);
                index += Character.charCount(codePoint);
            }
            return out.readUtf8();
        }
        return input.substring(pos, limit);
    }

    /**
     * Hashes the certificate's encoded public key with SHA-256 and returns "sha256/" followed by
     * the Base64 of the 32-byte digest. Certificates sharing the same key get the same pin.
     */
    public static String sha256Pin(X509Certificate certificate) throws NoSuchAlgorithmException {
        byte[] encoded = certificate.getPublicKey().getEncoded();
        EchConfigSource publicKey = RemotePathUtil.fromBytes(encoded);
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(publicKey.data, 0, publicKey.size());
        byte[] digest = messageDigest.digest();
        return "sha256/".concat(new EchConfigSource(digest).base64());
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable is rethrown unchanged whether
        // checked or not. The declared RuntimeException return lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
