/*
 * Bundles many unrelated roles into one class whose three untyped slots, primary, secondary and
 * tertiary, hold different objects depending on which constructor ran, with kind recording that
 * choice. Each method casts the slots to the types one constructor stored, so a method works only
 * on an instance built by the matching constructor: the JSONArray constructor feeds the AI session
 * scope checks, the Context constructor feeds the initializer graph, the EventChannel constructor
 * feeds the file-task registry, and the TypedArray constructor feeds the resource getters. Through
 * its interfaces an instance can also act as a JSch host-key repository, an SFTP progress monitor
 * and a read/write stream pair. Static helpers delete GlyphSpan text around the cursor, and
 * segmentEmojiRuns walks a code-point trie to report emoji runs.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public final class SessionHub implements StreamPair, SftpProgressMonitor, HostKeyRepository {
    /**
     * Written only inside getInstance under instanceLock; volatile makes the fully built object
     * visible to threads that read it without taking the lock.
     */
    public static volatile SessionHub instance;
    public static SessionHub shared;
    public static final Object instanceLock = new Object();
    /**
     * Tag set by each constructor; toString uses it to pick the class-stack format when it is 4.
     */
    public final byte kind;
    public Object tertiary;
    public Object secondary;
    /**
     * The slots carry no type of their own, so a wrong cast surfaces only as a ClassCastException
     * at the call.
     */
    public final Object primary;

    /**
     * Snapshots the ready sessions twice: secondary maps session id to AppUtils.sessionKey,
     * tertiary maps session id to a JSON scope string; primary is the cancel flag that
     * runIfNotCancelled reads.
     */
    public SessionHub(JSONArray values0) throws JSONException {
        kind = 1;
        primary = new AtomicBoolean(false);

        // Identity of every ready session, keyed by session id.
        ArrayList objects = Check.toObjectList(values0);
        ArrayList readySessions = new ArrayList<>();
        for (Object element : objects) {
            // optString yields an empty string for a missing phase, so such entries are treated as
            // not ready and skipped.
            if (Check.areEqual(((JSONObject) element).optString("phase"), "ready")) {
                readySessions.add(element);
            }
        }
        // Whatever mapCapacity returns for the ready count is raised to at least 16, so even zero
        // ready sessions get a 16-slot map.
        int capacity = MapUtils.mapCapacity(CollectionSizing.sizeOf(readySessions));
        if (capacity < 16) {
            capacity = 16;
        }
        // LinkedHashMap keeps the input order of sessions, which listSessionsJson later
        // reproduces.
        Map map = new LinkedHashMap<>(capacity);
        for (Object element : readySessions) {
            JSONObject value = (JSONObject) element;
            // getString throws JSONException when a ready entry lacks sessionId, which aborts the
            // whole constructor.
            map.put(value.getString("sessionId"), AppUtils.sessionKey(value));
        }
        this.secondary = map;

        // Scope description of every ready session, keyed by session id.
        ArrayList scopeObjects = Check.toObjectList(values0);
        ArrayList scopeReady = new ArrayList<>();
        for (Object element : scopeObjects) {
            if (Check.areEqual(((JSONObject) element).optString("phase"), "ready")) {
                scopeReady.add(element);
            }
        }
        int scopeCapacity = MapUtils.mapCapacity(CollectionSizing.sizeOf(scopeReady));
        if (scopeCapacity < 16) {
            scopeCapacity = 16;
        }
        Map scopeMap = new LinkedHashMap<>(scopeCapacity);
        for (Object element : scopeReady) {
            JSONObject session = (JSONObject) element;
            // getJSONObject and the getString/getInt calls below throw if host or any of its five
            // fields is missing, so only complete ready sessions can be snapshotted.
            JSONObject host = session.getJSONObject("host");
            String sessionId = session.getString("sessionId");
            KeyValuePair sessionEntry = new KeyValuePair("sessionId", session.getString("sessionId"));
            KeyValuePair instanceEntry = new KeyValuePair("instanceId", session.getString("instanceId"));
            JSONObject hostJson = SyncUtils.buildJsonObject(
                    new KeyValuePair("id", host.getString("id")),
                    new KeyValuePair("name", host.getString("name")),
                    new KeyValuePair("hostname", host.getString("hostname")),
                    new KeyValuePair("port", host.getInt("port")),
                    new KeyValuePair("username", host.getString("username")));
            // Stored as a string, so each reader parses its own fresh JSONObject and cannot alter
            // the snapshot.
            scopeMap.put(sessionId,
                    SyncUtils.buildJsonObject(sessionEntry, instanceEntry, new KeyValuePair("host", hostJson)).toString());
        }
        this.tertiary = scopeMap;
    }

    /**
     * Removes a whole GlyphSpan in one step when a key without modifiers hits a collapsed cursor.
     * With flag true the span must start at the cursor, with flag false it must end there; a
     * cursor strictly inside a span matches either way. Example: span 4..6, cursor 6, flag false
     * deletes 4..6 and returns true.
     */
    public static boolean deleteSpanAtCursor(Editable editable, KeyEvent event, boolean flag) {
        if (KeyEvent.metaStateHasNoModifiers(event.getMetaState())) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            // Only a collapsed cursor qualifies; a real selection or a missing one (-1) leaves the
            // text alone.
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                GlyphSpan[] spans = editable.getSpans(selectionStart, selectionEnd, GlyphSpan.class);
                if (spans != null && spans.length > 0) {
                    for (GlyphSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        if (flag && spanStart == selectionStart || !flag && spanEnd == selectionStart
                                || selectionStart > spanStart && selectionStart < spanEnd) {
                            editable.delete(spanStart, spanEnd);
                            // Returns after the first matching span, so at most one span is
                            // removed per key event.
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the singleton exists,
     * and the second check stops two threads that both saw null from building two instances.
     */
    public static SessionHub getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new SessionHub(context);
                }
            }
        }
        return instance;
    }

    /**
     * Deletes before/after characters around a collapsed cursor, but only when the range touches a
     * GlyphSpan; the range then grows to cover every such span completely. With reserveSpan the
     * counts are code points and a broken surrogate pair makes the call return false; otherwise
     * they are UTF-16 units clamped to the text bounds.
     */
    public static boolean deleteInCursorRange(BatchEditor batch, Editable editable, int before, int after,
            boolean reserveSpan) {
        if (editable != null && before >= 0 && after >= 0) {
            int selStart = Selection.getSelectionStart(editable);
            int selEnd = Selection.getSelectionEnd(editable);
            if (selStart != -1 && selEnd != -1 && selStart == selEnd) {
                int end;
                if (reserveSpan) {
                    // Walk back by code points, rejecting broken surrogate pairs.
                    int remaining = Math.max(before, 0);
                    int textLength = editable.length();
                    backward: {
                        if (selStart >= 0 && textLength >= selStart && remaining >= 0) {
                            invalidBefore: while (true) {
                                boolean awaitingHigh = false;
                                while (true) {
                                    if (remaining == 0) {
                                        break backward;
                                    }
                                    // Running off the start with a pending low surrogate is a
                                    // broken pair; otherwise the walk clamps to offset 0 with the
                                    // count unused.
                                    if (--selStart < 0) {
                                        if (awaitingHigh) {
                                            break invalidBefore;
                                        }
                                        selStart = 0;
                                        break backward;
                                    }
                                    char ch = editable.charAt(selStart);
                                    if (awaitingHigh) {
                                        // A low surrogate must be preceded by a high one; anything
                                        // else is a broken pair.
                                        if (!Character.isHighSurrogate(ch)) {
                                            break invalidBefore;
                                        }
                                        remaining--;
                                        break;
                                    }
                                    if (!Character.isSurrogate(ch)) {
                                        remaining--;
                                        continue;
                                    }
                                    // A high surrogate met first when walking backwards has no low
                                    // partner after it, so it is rejected.
                                    if (Character.isHighSurrogate(ch)) {
                                        break invalidBefore;
                                    }
                                    awaitingHigh = true;
                                }
                            }
                        }
                        // Reached only through break invalidBefore or a failed bounds guard; -1
                        // makes the method return false below.
                        selStart = -1;
                    }
                    // Walk forward by code points, rejecting broken surrogate pairs.
                    int remainingAfter = Math.max(after, 0);
                    end = editable.length();
                    forward: {
                        // Mirror of the backward walk: a high surrogate advances one unit and then
                        // demands a low surrogate next.
                        if (selEnd >= 0 && end >= selEnd && remainingAfter >= 0) {
                            invalidAfter: while (true) {
                                boolean awaitingLow = false;
                                while (true) {
                                    if (remainingAfter == 0) {
                                        end = selEnd;
                                        break forward;
                                    }
                                    // Hitting the text end with count left clamps end to the
                                    // length, unless a high surrogate is still unpaired.
                                    if (selEnd >= end) {
                                        if (awaitingLow) {
                                            break invalidAfter;
                                        }
                                        break forward;
                                    }
                                    char ch = editable.charAt(selEnd);
                                    if (awaitingLow) {
                                        if (!Character.isLowSurrogate(ch)) {
                                            break invalidAfter;
                                        }
                                        remainingAfter--;
                                        selEnd++;
                                        break;
                                    }
                                    if (!Character.isSurrogate(ch)) {
                                        remainingAfter--;
                                        selEnd++;
                                        continue;
                                    }
                                    if (Character.isLowSurrogate(ch)) {
                                        break invalidAfter;
                                    }
                                    selEnd++;
                                    awaitingLow = true;
                                }
                            }
                        }
                        end = -1;
                    }
                    if (selStart == -1 || end == -1) {
                        return false;
                    }
                } else {
                    // Plain mode: UTF-16 offsets, clamped to 0 and to the text length.
                    selStart = Math.max(selStart - before, 0);
                    end = Math.min(selEnd + after, editable.length());
                }
                // Each overlapping span widens the range to its own bounds, so no span is left
                // half deleted.
                GlyphSpan[] spans = editable.getSpans(selStart, end, GlyphSpan.class);
                if (spans != null && spans.length > 0) {
                    for (GlyphSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        selStart = Math.min(spanStart, selStart);
                        end = Math.max(spanEnd, end);
                    }
                    // Clamped again because span bounds widen the range past what the walks
                    // checked.
                    int deleteStart = Math.max(selStart, 0);
                    int deleteEnd = Math.min(end, editable.length());
                    // The deletion runs inside a batch edit so the editor sees it as a single
                    // change.
                    batch.beginBatchEdit();
                    editable.delete(deleteStart, deleteEnd);
                    batch.endBatchEdit();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps the styled attributes in a kind 14 instance; the TypedArray belongs to it and is
     * released through recycleArray.
     */
    public static SessionHub fromStyledAttributes(Context context, AttributeSet set, int[] attrs, int defStyle) {
        return new SessionHub(context, context.obtainStyledAttributes(set, attrs, defStyle, 0));
    }

    /**
     * Confirms that targetId is the instance recorded for scopeId in this round's snapshot and, if
     * so, returns only those two ids. An unknown scope id or another instance id reports AI_SCOPE
     * through ErrorReporter.raise and falls through to null.
     */
    public JSONObject getSessionJson(String scopeId, String targetId) throws JSONException {
        String value = (String) ((LinkedHashMap) tertiary).get(scopeId);
        JSONObject session;
        if (value != null) {
            session = new JSONObject(value);
        } else {
            session = null;
        }
        if (session != null && Check.areEqual(session.optString("instanceId"), targetId)) {
            return SyncUtils.buildJsonObject(new KeyValuePair("sessionId", scopeId),
                    new KeyValuePair("instanceId", targetId));
        }
        ErrorReporter.raise("AI_SCOPE",
                "\u76ee\u6807\u4e0d\u5728\u672c\u8f6e\u5df2\u8fde\u63a5\u670d\u52a1\u5668\u8303\u56f4\u5185\uff0c\u672a\u6267\u884c\u3002");
        return null;
    }

    /**
     * Parses every stored scope string in the order the sessions appeared in the constructor
     * input.
     */
    public JSONArray listSessionsJson() {
        try {
            Iterable iterable = ((LinkedHashMap) tertiary).values();
            ArrayList arrayList = new ArrayList<>(CollectionSizing.sizeOf(iterable));
            for (String item : (Iterable<String>) iterable) {
                arrayList.add(new JSONObject(item));
            }
            return new JSONArray(arrayList);
        } catch (Throwable thrown) {
            // Checked JSONExceptions leave as unchecked throwables through rethrowUnchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Stores one value bare and switches to a list on the second. Example: adding 1, 2, 3 under
     * "a" gives 1, then [1, 2] as a LinkedList, then [1, 2, 3].
     */
    public void addMultiValue(Integer newValue, String key) {
        HashMap map = (HashMap) this.primary;
        Object existingValue = map.get(key);
        if (existingValue == null) {
            map.put(key, newValue);
            return;
        }
        if (existingValue instanceof List) {
            ((List) existingValue).add(newValue);
            return;
        }
        LinkedList list = new LinkedList<>();
        list.add(existingValue);
        list.add(newValue);
        map.put(key, list);
    }

    @Override
    public void add(HostKey hostKey, UserInfo ui) {
    }

    @Override
    public ReadStream readStream() {
        // Adapters built by the CallDispatcher constructor around the dispatcher's pending and
        // queue objects.
        return (InboundAdapter) secondary;
    }

    @Override
    public DataSink writeStream() {
        return (OutboundAdapter) tertiary;
    }

    @Override
    public int check(String host, byte[] key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            String encodeToString = Base64.encodeToString(digest, Base64.NO_WRAP);
            // Base64 of a 32-byte digest is 44 characters ending in one '='; trimming it leaves 43
            // characters after the "SHA256:" prefix.
            String fingerprint = "SHA256:" + PathUtils.trimEnd(encodeToString, '=');
            // HostKey parses the key blob only to read its algorithm name for the prompt.
            String algorithm = new HostKey(host, key).getType();
            SshSessionManager manager = (SshSessionManager) this.primary;
            JSONObject trustStore = manager.hostStore.store.loadStore();
            JSONObject knownHosts = trustStore.getJSONObject("knownHosts");
            String hostId = (String) this.secondary;
            JSONObject known = knownHosts.optJSONObject(hostId);
            ClientSession session = (ClientSession) this.tertiary;
            JSONObject serverJson = session.hostConfig;
            String accepted = session.acceptedFingerprint;
            // Once a fingerprint has been accepted on this session, any later different key is
            // reported instead of being offered for trust again.
            if (accepted != null) {
                if (accepted.equals(fingerprint)) {
                    return 0;
                }
                ErrorReporter.raise("HOST_KEY_CHANGED",
                        "\u5f53\u524d\u8fde\u63a5\u8eab\u4efd\u518d\u6b21\u53d8\u5316\uff0c\u5df2\u505c\u6b62\u8fde\u63a5\u3002");
                return 0;
            }
            // A host with no stored entry compares null against the fingerprint and goes on to the
            // prompt.
            if (Check.areEqual(known != null ? known.getString("fingerprint") : null, fingerprint)) {
                session.acceptedFingerprint = fingerprint;
                return 0;
            }
            // State switches to verifying before the blocking request so the session shows it is
            // waiting on the user.
            session.updateState("verifying", null, null);
            JSONObject request = SyncUtils.buildJsonObject(
                    new KeyValuePair("fingerprint", fingerprint),
                    new KeyValuePair("algorithm", algorithm),
                    new KeyValuePair("hostname", serverJson.getString("hostname")),
                    new KeyValuePair("port", serverJson.getInt("port")),
                    new KeyValuePair("previousFingerprint", known != null ? known.optString("fingerprint") : null));
            // Ask the user to confirm the new host key before remembering it.
            boolean trusted = session.sendRequest("host-key", request).optBoolean(0, false)
                    && !session.cancelled.get();
            if (trusted) {
                // The store is written before acceptedFingerprint is set, so the session only
                // accepts a key it has already saved.
                manager.hostStore.store.updateStore(new HostKeyVerifyTask(session, hostId, known, fingerprint, algorithm));
                session.acceptedFingerprint = fingerprint;
                return 0;
            }
            ErrorReporter.raise("TRUST_REJECTED", "\u672a\u4fe1\u4efb\u6b64\u670d\u52a1\u5668\uff0c\u8fde\u63a5\u5df2\u53d6\u6d88\u3002");
            return 0;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public boolean count(long count) {
        long total = ((ByteCounter) primary).value += count;
        ProgressTracker tracker = (ProgressTracker) this.secondary;
        tracker.transferred = total;
        tracker.listener.invoke(tracker.message(), false);
        FileOperationTask fileOperationTask = (FileOperationTask) this.tertiary;
        // Either the task's own cancel flag or its session's flag stops the transfer.
        return !fileOperationTask.cancelled.get() && !fileOperationTask.session.cancelled.get();
    }

    /**
     * With no open StackFrame the value goes to the root collection in secondary; otherwise it
     * joins the innermost frame's children.
     */
    public void appendToStack(Object value) {
        ArrayList stack = (ArrayList) this.tertiary;
        if (stack.isEmpty()) {
            ((Collection) secondary).add(value);
            return;
        }
        ((StackFrame) stack.get(stack.size() - 1)).children.add(value);
    }

    /**
     * Synchronized so the cancel check and the action run under this object's lock; the flag in
     * primary is set from elsewhere.
     */
    public synchronized void runIfNotCancelled(StateListener action) {
        try {
            if (((AtomicBoolean) primary).get()) {
                throw new TransferException("AI_CANCELLED", "\u672c\u8f6e AI \u5df2\u505c\u6b62\u3002");
            }
            action.invoke();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public void end() {
    }

    /**
     * Rebuilds the session id to key map from a fresh list exactly as the constructor does and
     * compares every remembered entry against it. Sessions that are new in the fresh list are
     * ignored; a remembered session that is missing or now has another key reports
     * AI_SESSION_STALE.
     */
    public void checkSessionsUnchanged(JSONArray values0) {
        try {
            ArrayList objects = Check.toObjectList(values0);
            ArrayList readySessions = new ArrayList<>();
            for (Object element : objects) {
                if (Check.areEqual(((JSONObject) element).optString("phase"), "ready")) {
                    readySessions.add(element);
                }
            }
            int capacity = MapUtils.mapCapacity(CollectionSizing.sizeOf(readySessions));
            if (capacity < 16) {
                capacity = 16;
            }
            LinkedHashMap map = new LinkedHashMap<>(capacity);
            for (Object element : readySessions) {
                JSONObject it = (JSONObject) element;
                map.put(it.getString("sessionId"), AppUtils.sessionKey(it));
            }
            // Iteration runs over the remembered sessions, not the fresh ones, so only losses or
            // changes count.
            LinkedHashMap known = (LinkedHashMap) this.secondary;
            boolean unchanged = true;
            for (Object item : known.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (!Check.areEqual(map.get(key), value)) {
                    unchanged = false;
                    break;
                }
            }
            if (unchanged) {
                return;
            }
            ErrorReporter.raise("AI_SESSION_STALE",
                    "\u672c\u8f6e\u670d\u52a1\u5668\u8fde\u63a5\u6216\u8eab\u4efd\u5df2\u6539\u53d8\uff0c\u5df2\u505c\u6b62\u65e7\u64cd\u4f5c\u3002");
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Builds a journal record for one remote file operation, marks scopeId as active and hands the
     * job to the progress dispatcher. The id stays active until removeSession, which lets
     * completeFileTask accept receipts for it.
     */
    public synchronized void startFileTask(String scopeId, JSONObject targetJson, JSONObject payload)
            throws JSONException {
        // Bounds passed to getBoundedString are 10 for kind, 4096 for paths and 240 for names.
        String type = SyncUtils.getBoundedString(payload, "kind", 10);
        String path;
        // mkdir has no source path of its own: directory plus name is the new folder's path, while
        // every other kind needs an absolute path.
        if (type.equals("mkdir")) {
            path = RemotePathUtil.joinPath(SyncUtils.getBoundedString(payload, "directory", 4096),
                    SyncUtils.getBoundedString(payload, "name", 240));
        } else {
            path = SyncUtils.getBoundedString(payload, "path", 4096);
            RemotePathUtil.checkAbsolutePath(path, false);
        }
        boolean hasDestination = CollectionBase.setOf(new String[]{"rename", "move", "copy"}).contains(type);
        String staging = null;
        String destination;
        if (hasDestination) {
            destination = RemotePathUtil.joinPath(SyncUtils.getBoundedString(payload, "directory", 4096),
                    SyncUtils.getBoundedString(payload, "name", 240));
        } else {
            destination = null;
        }
        // A copy gets a staging path inside the destination's directory named after scopeId,
        // recorded in the journal with the other paths.
        if (type.equals("copy") && destination != null) {
            staging = RemotePathUtil.joinPath(RemotePathUtil.normalizeDirPath(destination),
                    ".up-shell-" + scopeId + ".stage");
        }
        JSONObject hostJson = new JSONObject();
        // get throws JSONException if the target lacks any of these six fields, auth included,
        // before anything is journaled.
        for (String field : ListUtil.listOf(
                new String[]{"id", "name", "hostname", "port", "username", "auth"})) {
            hostJson.put(field, targetJson.get(field));
        }
        JSONObject record = SyncUtils.buildJsonObject(
                new KeyValuePair("id", scopeId),
                new KeyValuePair("host", hostJson),
                new KeyValuePair("kind", type),
                new KeyValuePair("path", path),
                new KeyValuePair("destination", destination),
                new KeyValuePair("staging", staging),
                new KeyValuePair("startedAt", System.currentTimeMillis()),
                new KeyValuePair("status", "unknown"),
                new KeyValuePair("changed", 0));
        // The record is journaled with status unknown and 0 changed before the job starts.
        TaskJournal.record(record);
        ((LinkedHashSet) tertiary).add(scopeId);
        // If dispatch throws, scopeId is taken back out of the active set so a later receipt for
        // it is refused.
        try {
            ((ProgressCallbacks) secondary).dispatch(
                    new FileTaskJob(record, scopeId, type, path, destination, targetJson, this));
        } catch (Exception e) {
            ((LinkedHashSet) tertiary).remove(scopeId);
            throw e;
        }
    }

    @Override
    public HostKey[] getHostKey() {
        // No keys are ever listed, so every decision goes through check.
        return new HostKey[0];
    }

    @Override
    public String getKnownHostsRepositoryID() {
        return "UP-Shell encrypted trust store";
    }

    /**
     * Sorting by session id through TreeMap makes the digest independent of snapshot order;
     * install id plus the JSON array of session keys is hashed with SHA-256 into 64 hex
     * characters.
     */
    public String computeFingerprint(String installId) throws IOException, NoSuchAlgorithmException {
        StringBuilder stringBuilder = new StringBuilder(installId);
        Collection values = new TreeMap<>((LinkedHashMap) this.secondary).values();
        byte[] bytes = stringBuilder.append(new JSONArray(values)).toString().getBytes(Charsets.UTF_8);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        return SyncUtils.toHex(digest);
    }

    @Override
    public void init(int op, String src, String dest, long max) {
    }

    /**
     * Scans bundle entries whose string value equals the marker resource, loads each key as a
     * class and keeps those assignable to ComponentInitializer, then resolves all kept classes. A
     * null bundle does nothing, and discovered keeps classes from earlier calls.
     */
    public void restoreClasses(Bundle bundle) {
        HashSet discovered = (HashSet) this.secondary;
        String marker = ((Context) tertiary).getString(2131689502);
        if (bundle != null) {
            try {
                // One visiting set is shared by every resolution in this pass.
                HashSet visiting = new HashSet<>();
                for (String key : bundle.keySet()) {
                    if (marker.equals(bundle.getString(key, null))) {
                        Class<ComponentInitializer> initializerType = ComponentInitializer.class;
                        Class candidate = Class.forName(key);
                        if (initializerType.isAssignableFrom(candidate)) {
                            discovered.add(candidate);
                        }
                    }
                }
                for (Class type : (HashSet<Class>) discovered) {
                    resolveInstance(type, visiting);
                }
            } catch (ClassNotFoundException e) {
                // A key naming a class that cannot be loaded aborts startup as StartupFailure.
                throw new StartupFailure(e);
            }
        }
    }

    /**
     * Depth-first resolution: dependencies are created before the initializer's own create, and
     * each result is cached in primary so a class is built only once. Example: A depends on B and
     * B on A; resolving A marks A visiting, resolving B reaches A again and throws the cycle
     * error, which arrives wrapped in StartupFailure.
     */
    public Object resolveInstance(Class type, HashSet visiting) {
        HashMap initialized = (HashMap) this.primary;
        boolean tracing = SyncUtils.isTraceTagEnabled();
        Object result;
        try {
            if (tracing) {
                SyncUtils.beginTrace(type.getSimpleName());
            }
            if (visiting.contains(type)) {
                throw new IllegalStateException("Cannot initialize " + type.getName() + ". Cycle detected.");
            }
            if (!initialized.containsKey(type)) {
                // Marked before dependencies are resolved so a path that leads back here is caught
                // at the visiting check.
                visiting.add(type);
                try {
                    ComponentInitializer initializer =
                            (ComponentInitializer) type.getDeclaredConstructor().newInstance();
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class dependency : (List<Class>) dependencies) {
                            if (!initialized.containsKey(dependency)) {
                                resolveInstance(dependency, visiting);
                            }
                        }
                    }
                    result = initializer.create((Context) tertiary);
                    visiting.remove(type);
                    initialized.put(type, result);
                } catch (Throwable e) {
                    throw new StartupFailure(e);
                }
            } else {
                result = initialized.get(type);
            }
        } finally {
            Trace.endSection();
        }
        return result;
    }

    /**
     * Accepts a receipt only for an id still in the active set, with one of four statuses and
     * progress from 0 to 10000. A completed status also needs progress above 0. Example:
     * ("completed", 0) and progress 10001 are refused, ("completed", 10000) is dispatched.
     */
    public synchronized void completeFileTask(int progress, String taskId, String status) throws TransferException {
        if (!((LinkedHashSet) tertiary).contains(taskId)) {
            throw new TransferException("FILE_RECEIPT_MISSING",
                    "\u6587\u4ef6\u4efb\u52a1\u5df2\u7ed3\u675f\u6216\u8bb0\u5f55\u5df2\u91ca\u653e\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
        }
        if (!(CollectionBase.setOf(new String[]{"unknown", "completed", "failed", "cancelled"}).contains(status)
                && progress >= 0 && progress < 10001
                && (!status.equals("completed") || progress > 0))) {
            throw new TransferException("FILE_RECEIPT_MISSING",
                    "\u6587\u4ef6\u4efb\u52a1\u56de\u6267\u7f3a\u5c11\u5b8c\u6210\u8bc1\u636e\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
        }
        ((ProgressCallbacks) secondary).dispatch(new FileTaskReceipt(status, progress, taskId));
    }

    /**
     * Prefers loading the referenced resource through the context and falls back to the
     * TypedArray's own parse when the attribute has no resource id or the load gives null.
     */
    public ColorStateList getColorStateListOrResource(int index) {
        TypedArray typedArray = (TypedArray) this.primary;
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList loaded = DownloadResumeUtils.loadColorStateList((Context) tertiary, resId);
                if (loaded != null) {
                    return loaded;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * Same preference order as getColorStateListOrResource, but the resource-id path returns
     * whatever loadDrawable gives, null included.
     */
    public Drawable getDrawableOrResource(int index) {
        TypedArray typedArray = (TypedArray) this.primary;
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                return CollectionBase.loadDrawable((Context) tertiary, resId);
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Goes through the shared TintManager, locked while it loads; unlike the other getters it
     * returns null rather than falling back when there is no resource id.
     */
    public Drawable getCachedDrawable(int index) {
        if (((TypedArray) primary).hasValue(index)) {
            int resId = ((TypedArray) primary).getResourceId(index, 0);
            if (resId != 0) {
                TintManager manager = TintManager.get();
                Context context = (Context) this.tertiary;
                Drawable drawable;
                synchronized (manager) {
                    drawable = manager.resourceManager.getDrawable(context, resId, true);
                }
                return drawable;
            }
        }
        return null;
    }

    /**
     * Resolves a font attribute to a Typeface, checking the typeface cache first, then a
     * font-family XML, then a font file. Found typefaces are returned and also posted to the
     * callback on the main looper; failures call onFailed and return null. A family XML result
     * comes from TypefaceLoader.createFromFontFamily, which receives the callback.
     */
    public Typeface loadFont(int index, int style, FontCallback callback) {
        int resourceId = ((TypedArray) this.primary).getResourceId(index, 0);
        Typeface typeface = null;
        if (resourceId != 0) {
            // One TypedValue is kept in secondary and reused on every call.
            TypedValue value = (TypedValue) this.secondary;
            if (value == null) {
                value = new TypedValue();
                this.secondary = value;
            }
            Context context = (Context) this.tertiary;
            ThreadLocal typedValueCache = ResourcesCompatCache.typedValueCache;
            // A restricted context skips loading entirely and returns null without calling the
            // callback.
            if (!context.isRestricted()) {
                Resources resources = context.getResources();
                resources.getValue(resourceId, value, true);
                CharSequence string = value.string;
                if (string == null) {
                    throw new Resources.NotFoundException("Resource \"" + resources.getResourceName(resourceId)
                            + "\" (" + Integer.toHexString(resourceId) + ") is not a Font: " + value);
                }
                String fontPath = string.toString();
                // Only paths under res/ are loaded; anything else fails through the callback.
                if (!fontPath.startsWith("res/")) {
                    callback.onFailed();
                } else {
                    int assetCookie = value.assetCookie;
                    TypefaceCache cache = TypefaceLoader.cache;
                    // The cache key combines resources, id, path, asset cookie and style, so one
                    // font file requested in two styles is cached twice.
                    Typeface cached = cache.get(
                            TypefaceLoader.cacheKey(resources, resourceId, fontPath, assetCookie, style));
                    if (cached != null) {
                        new Handler(Looper.getMainLooper()).post(new CallbackRunnable(callback, cached, (byte) 6));
                        typeface = cached;
                    } else {
                        try {
                            if (fontPath.toLowerCase().endsWith(".xml")) {
                                FontFamilyEntry family = Check.parseFontFamily(resources.getXml(resourceId), resources);
                                if (family == null) {
                                    Log.e("ResourcesCompat", "Failed to find font-family tag");
                                    callback.onFailed();
                                    return typeface;
                                }
                                return TypefaceLoader.createFromFontFamily(context, family, resources, resourceId,
                                        fontPath, value.assetCookie, style, callback);
                            }
                            int fileCookie = value.assetCookie;
                            Typeface created = TypefaceLoader.impl.createFromResourcesFontFile(context, resources,
                                    resourceId, fontPath);
                            // Only a successful load is cached; a null result is not, so the next
                            // call tries again.
                            if (created != null) {
                                cache.put(TypefaceLoader.cacheKey(resources, resourceId, fontPath, fileCookie, style),
                                        created);
                            }
                            if (created != null) {
                                new Handler(Looper.getMainLooper())
                                        .post(new CallbackRunnable(callback, created, (byte) 6));
                            } else {
                                callback.onFailed();
                            }
                            return created;
                        } catch (XmlPullParserException e) {
                            Log.e("ResourcesCompat", "Failed to parse xml resource ".concat(fontPath), e);
                        } catch (IOException e) {
                            Log.e("ResourcesCompat", "Failed to read xml resource ".concat(fontPath), e);
                        }
                        callback.onFailed();
                    }
                }
                return typeface;
            }
        }
        return null;
    }

    @Override
    public void remove(String host, String type) {
    }

    /**
     * Caches in the low two bits of metadata.flags whether the paint has a glyph for text[start,
     * end): 0 means not checked, 1 no glyph, 2 glyph present, and bit 4 is kept. Example: flags 4
     * with a glyph found becomes 6, and (6 & 3) == 2 returns true.
     */
    public boolean checkGlyphCoverage(CharSequence text, int start, int end, GlyphMetadata metadata) {
        if ((metadata.flags & 3) == 0) {
            GlyphChecker checker = (GlyphChecker) this.tertiary;
            MetadataTable table = metadata.table();
            int coverageOffset = table.fieldOffset(8);
            if (coverageOffset != 0) {
                ((ByteBuffer) table.data).getShort(coverageOffset + table.position);
            }
            // A per-thread StringBuilder is cleared and reused for the segment instead of
            // allocating one per check.
            ThreadLocal local = GlyphChecker.builderCache;
            if (local.get() == null) {
                local.set(new StringBuilder());
            }
            StringBuilder builder = (StringBuilder) local.get();
            builder.setLength(0);
            for (; start < end; start++) {
                builder.append(text.charAt(start));
            }
            Paint paint = checker.paint;
            String segment = builder.toString();
            int paintLevel = PaintSupport.level;
            boolean hasGlyph = paint.hasGlyph(segment);
            int flags = metadata.flags & 4;
            metadata.flags = hasGlyph ? flags | 2 : flags | 1;
        }
        return (metadata.flags & 3) == 2;
    }

    @Override
    public String toString() {
        SessionHub current = this;
        switch (kind) {
            case 4: {
                StringBuilder stringBuilder = new StringBuilder("[ClassStack (self-refs: ");
                ArrayList selfRefs = (ArrayList) this.tertiary;
                stringBuilder.append(selfRefs == null ? "0" : String.valueOf(selfRefs.size()));
                stringBuilder.append(')');
                for (; current != null; current = (SessionHub) current.primary) {
                    stringBuilder.append(' ');
                    stringBuilder.append(((Class) current.secondary).getName());
                }
                return stringBuilder.append(']').toString();
            }
            default:
                return super.toString();
        }
    }

    public void checkActiveListeners() {
        for (ListenerEntry entry : (CopyOnWriteArrayList<ListenerEntry>) tertiary) {
            ListenerOwner owner = entry.owner;
            if (owner.activeCount < 1) {
                continue;
            }
            for (Object item : owner.registry.entries()) {
                if (item == null) {
                    continue;
                }
                ErrorReporter.signal();
                return;
            }
        }
    }

    public void recheckActiveListeners() {
        for (ListenerEntry entry : (CopyOnWriteArrayList<ListenerEntry>) tertiary) {
            ListenerOwner owner = entry.owner;
            if (owner.activeCount < 1) {
                continue;
            }
            for (Object item : owner.registry.entries()) {
                if (item == null) {
                    continue;
                }
                ErrorReporter.signal();
                return;
            }
        }
    }

    public void verifyActiveListeners() {
        for (ListenerEntry entry : (CopyOnWriteArrayList<ListenerEntry>) tertiary) {
            ListenerOwner owner = entry.owner;
            if (owner.activeCount < 1) {
                continue;
            }
            for (Object item : owner.registry.entries()) {
                if (item == null) {
                    continue;
                }
                ErrorReporter.signal();
                return;
            }
        }
    }

    public Object segmentEmojiRuns(CharSequence sequence, int start, int end, int maxLookAhead,
            boolean enforceContiguous, RunCallback callbackDelegate) {
        // Walks the code-point trie from the dispatcher's root and reports matched runs to the
        // callback. When enforceContiguous is false, a run the paint can already draw is skipped
        // without a callback. The loop stops once maxLookAhead runs have been reported or the
        // callback returns false, and a match still open at end is reported after the loop.
        MatchState state = new MatchState((TrieNode) ((CallDispatcher) this.secondary).pending);
        int codePoint = Character.codePointAt(sequence, start);
        int matches = 0;
        boolean shouldContinue = true;
        runs: while (true) {
            int runStart = start;
            while (start < end && matches < maxLookAhead && shouldContinue) {
                TrieNode matchedNode = (TrieNode) state.current.children.get(codePoint);
                // 1: no match, restart after the run start; 2: keep extending; 3: a run ended.
                int decision;
                // Outside a match a code point either starts one at depth 1 or is dropped.
                if (state.mode != 2) {
                    if (matchedNode == null) {
                        state.reset();
                        decision = 1;
                    } else {
                        state.mode = 2;
                        state.current = matchedNode;
                        state.depth = 1;
                        decision = 2;
                    }
                } else if (matchedNode != null) {
                    state.current = matchedNode;
                    state.depth++;
                    decision = 2;
                } else if (codePoint == 65038) {
                    state.reset();
                    decision = 1;
                } else if (codePoint != 65039) {
                    TrieNode current = state.current;
                    if (current.entry != null) {
                        // A one-code-point match counts only when acceptsSingle allows it.
                        if (state.depth == 1) {
                            if (!state.acceptsSingle()) {
                                state.reset();
                                decision = 1;
                            } else {
                                state.matched = state.current;
                                state.reset();
                                decision = 3;
                            }
                        } else {
                            // The run ends before the current code point, which is not consumed
                            // and is re-examined by the next outer pass in a fresh state.
                            state.matched = current;
                            state.reset();
                            decision = 3;
                        }
                    } else {
                        state.reset();
                        decision = 1;
                    }
                } else {
                    decision = 2;
                }
                state.lastCodePoint = codePoint;
                if (decision != 1) {
                    if (decision != 2) {
                        if (decision != 3) {
                            continue;
                        }
                        // A run the paint can draw restarts the outer loop at start without a
                        // callback and without counting toward maxLookAhead.
                        if (!enforceContiguous && checkGlyphCoverage(sequence, runStart, start, state.matched.entry)) {
                            continue runs;
                        }
                        shouldContinue = callbackDelegate.onRun(sequence, runStart, start, state.matched.entry);
                        matches++;
                        continue runs;
                    }
                    start = Character.charCount(codePoint) + start;
                    if (start < end) {
                        codePoint = Character.codePointAt(sequence, start);
                    }
                    continue;
                }
                // A failed partial match rescans from one code point after runStart. Example: with
                // only "AB" in the trie, text "AC" enters depth 1 on A, fails on C, and restarts
                // at C.
                start = Character.charCount(Character.codePointAt(sequence, runStart)) + runStart;
                if (start < end) {
                    codePoint = Character.codePointAt(sequence, start);
                }
                continue runs;
            }
            // Handles a match still open when the text or the run limit ran out, under the same
            // single-code-point and glyph rules.
            if (state.mode == 2 && state.current.entry != null && (state.depth > 1 || state.acceptsSingle())
                    && matches < maxLookAhead && shouldContinue
                    && (enforceContiguous || !checkGlyphCoverage(sequence, runStart, start, state.current.entry))) {
                callbackDelegate.onRun(sequence, runStart, start, state.current.entry);
            }
            return callbackDelegate.result();
        }
    }

    public void recycleArray() {
        ((TypedArray) primary).recycle();
    }

    /**
     * Once removed, completeFileTask refuses receipts for this id; synchronized with the start and
     * completion methods that share the set.
     */
    public synchronized void removeSession(String sessionId) {
        ((LinkedHashSet) tertiary).remove(sessionId);
    }

    @Override
    public void remove(String host, String type, byte[] key) {
    }

    @Override
    public HostKey[] getHostKey(String host, String type) {
        return new HostKey[0];
    }

    /**
     * General constructor used by roles such as check and count, where the caller chooses what
     * each slot holds.
     */
    public SessionHub(Object state, Object listener, Object sessions, byte kind) {
        this.kind = kind;
        primary = state;
        secondary = listener;
        tertiary = sessions;
    }

    /**
     * One frame of a class stack: primary links to the enclosing frame and secondary is this
     * frame's class, which toString prints from innermost to outermost.
     */
    public SessionHub(SessionHub parent, Class type) {
        kind = 4;
        this.primary = parent;
        this.secondary = type;
    }

    public SessionHub(CallDispatcher dispatcher) {
        kind = 3;
        this.primary = dispatcher;
        // Wraps the dispatcher's pending and queue objects once, and readStream and writeStream
        // return these same adapters on each call.
        this.secondary = new InboundAdapter((ReadStream) dispatcher.pending);
        this.tertiary = new OutboundAdapter((DataSink) dispatcher.queue);
    }

    public SessionHub(Context context, TypedArray typedArray) {
        kind = 14;
        this.tertiary = context;
        this.primary = typedArray;
    }

    /**
     * Listener list for the three active-listener scans, plus a map and a callback.
     */
    public SessionHub(Runnable callback) {
        kind = 11;
        tertiary = new CopyOnWriteArrayList<>();
        primary = new HashMap<>();
        this.secondary = callback;
    }

    public SessionHub(Context context, LocationManager locationManager) {
        kind = 15;
        secondary = new LocationSnapshot();
        this.tertiary = context;
        this.primary = locationManager;
    }

    public SessionHub(Context context) {
        kind = 0;
        // The application context is stored so the singleton keeps no shorter-lived context such
        // as an activity.
        tertiary = context.getApplicationContext();
        secondary = new HashSet<>();
        primary = new HashMap<>();
    }

    public SessionHub(EventChannel channel) {
        kind = 10;
        EventForwarder forwarder = new EventForwarder(channel, (byte) 0);
        ProgressCallbacks callbacks = new ProgressCallbacks(channel, (byte) 1);
        primary = forwarder;
        this.secondary = callbacks;
        // Active file-task ids in insertion order, shared by startFileTask, completeFileTask and
        // removeSession.
        tertiary = new LinkedHashSet<>();
    }

    public SessionHub(CallDispatcher dispatcher, RemotePathUtil pathUtil, GlyphChecker checker, Set set) {
        kind = 8;
        this.primary = pathUtil;
        this.secondary = dispatcher;
        this.tertiary = checker;
        // Runs each code-point sequence through segmentEmojiRuns with a limit of one reported run
        // and contiguity enforced, feeding a RunCollector.
        if (!set.isEmpty()) {
            for (int[] codePoints : (Set<int[]>) set) {
                String text = new String(codePoints, 0, codePoints.length);
                RunCollector collector = new RunCollector(text, (byte) 15);
                segmentEmojiRuns(text, 0, text.length(), 1, true, collector);
            }
        }
    }

    public SessionHub(NodeCollector collector) {
        kind = 9;
        tertiary = new ArrayList<>();
        primary = new HashMap<>();
        this.secondary = collector;
    }

    public SessionHub(Class type, Collection values) {
        kind = 5;
        // Open frames for appendToStack; secondary is the root collection.
        tertiary = new ArrayList<>();
        this.primary = type;
        this.secondary = values;
    }

    // Lets checked exceptions pass through methods that do not declare them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The generic cast is erased, so no runtime check happens and checked exceptions leave
        // unchanged; the RuntimeException return type lets callers write throw so the compiler
        // accepts the path, though the method never returns.
        throw (T) thrown;
    }
}
