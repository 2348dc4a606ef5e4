/*
 * Manages the resume checkpoint attached to an upload transfer record held as a JSONObject.
 * buildResumeRecord checks the staging directory and hashes and assembles the checkpoint.
 * saveResumeCheckpoint stores it under "uploadResume" with phase "staging", and
 * markResumeCommitting later moves that phase to "committing". extractCheckpoint hands back the
 * checkpoint only for a failed or unknown upload still in staging, and restoreResumeRecord checks
 * it again against the current transfer's values. Each failed check calls ErrorReporter.fail with
 * a code and then returns, or returns null.
 */
package unnamed;

import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResumeCheckpoints {
    /**
     * Matches exactly 64 lowercase hex characters; uppercase digits or surrounding whitespace do
     * not match.
     */
    public static final Regex HASH_PATTERN = new Regex(Pattern.compile("^[0-9a-f]{64}$"));

    public static final void saveResumeCheckpoint(JSONObject record, JSONObject identity, EventChannel snapshotStore) throws JSONException {
        // The record must be a running upload that has no checkpoint yet; a second call on the
        // same record is rejected with RESUME_STATE.
        if (!Check.areEqual(record.optString("direction"), "upload") || !Check.areEqual(record.optString("status"), "running") || record.has("uploadResume")) {
            ErrorReporter.fail("RESUME_STATE", "\u4e0a\u4f20\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
            return;
        }
        // The toString round trip deep-copies the checkpoint, so later edits to the caller's
        // object do not reach the stored record.
        JSONObject uploadResume = SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("phase", "staging"), new KeyValuePair("checkpoint", new JSONObject(identity.toString())) });
        // resumeHostId is read from checkpoint.identity.host.id; getJSONObject and getString throw
        // JSONException if any level is missing.
        JSONObject updatedRecord = new JSONObject(record.toString()).put("uploadResume", uploadResume).put("resumeAvailable", true).put("resumeHostId", identity.getJSONObject("identity").getJSONObject("host").getString("id"));
        // The copy is persisted first and the in-memory record is changed only after save returns,
        // so a failed save leaves the record untouched.
        try {
            snapshotStore.save(updatedRecord);
        } catch (Exception unused) {
            ErrorReporter.fail("RESUME_STORE_UNKNOWN", "\u4e0a\u4f20\u68c0\u67e5\u70b9\u672a\u80fd\u786e\u8ba4\u4fdd\u5b58\uff0c\u8bf7\u5148\u6838\u5b9e\u6682\u5b58\uff1b\u672a\u5f00\u59cb\u4e0a\u4f20\u3002");
            return;
        }
        // uploadResume is copied again so the caller's record and the saved snapshot share no
        // mutable object.
        record.put("uploadResume", new JSONObject(uploadResume.toString())).put("resumeAvailable", true).put("resumeHostId", updatedRecord.getString("resumeHostId"));
    }

    /**
     * Unlike saveResumeCheckpoint, this changes the in-memory record before saving, and any
     * exception from save is not caught here.
     */
    public static final void markResumeCommitting(JSONObject record, EventChannel snapshotStore) throws JSONException {
        JSONObject uploadResume = record.optJSONObject("uploadResume");
        if (uploadResume == null) {
            ErrorReporter.fail("RESUME_RECORD", "\u4e0a\u4f20\u68c0\u67e5\u70b9\u4e0d\u53ef\u7528\u3002");
            return;
        }
        if (Check.areEqual(record.optString("direction"), "upload") && Check.areEqual(uploadResume.optString("phase"), "staging")) {
            // With status "unknown", resumeAvailable false and phase "committing",
            // extractCheckpoint later rejects this record.
            JSONObject updatedRecord = new JSONObject(record.toString()).put("status", "unknown").put("resumeAvailable", false);
            updatedRecord.getJSONObject("uploadResume").put("phase", "committing");
            record.put("status", "unknown").put("resumeAvailable", false);
            record.getJSONObject("uploadResume").put("phase", "committing");
            snapshotStore.save(updatedRecord);
            return;
        }
        ErrorReporter.fail("RESUME_STATE", "\u4e0a\u4f20\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
    }

    public static final JSONObject extractCheckpoint(JSONObject record) throws JSONException {
        // Resuming needs an upload whose status is "unknown" or "failed" and whose resumeAvailable
        // flag is true.
        if (Check.areEqual(record.optString("direction"), "upload") && CollectionBase.setOf(new String[]{"unknown", "failed"}).contains(record.optString("status")) && record.optBoolean("resumeAvailable")) {
            JSONObject uploadResume = record.optJSONObject("uploadResume");
            if (uploadResume != null) {
                // uploadResume must hold exactly the keys phase and checkpoint; an extra key, or
                // any phase other than "staging", falls through to RESUME_STATE.
                if (JsonKeys.keySet(uploadResume).equals(CollectionBase.setOf(new String[]{"phase", "checkpoint"}))) {
                    if (Check.areEqual(uploadResume.optString("phase"), "staging")) {
                        JSONObject object = uploadResume.optJSONObject("checkpoint");
                        if (object != null) {
                            // A deep copy is returned so the caller cannot change the record
                            // through it.
                            return new JSONObject(object.toString());
                        }
                        ErrorReporter.fail("RESUME_RECORD", "\u4e0a\u4f20\u68c0\u67e5\u70b9\u65e0\u6548\u3002");
                        return null;
                    }
                }
                ErrorReporter.fail("RESUME_STATE", "\u4e0a\u4f20\u53ef\u80fd\u5df2\u63d0\u4ea4\uff0c\u8bf7\u5148\u6838\u5b9e\u76ee\u6807\u3002");
                return null;
            }
            ErrorReporter.fail("RESUME_MISSING", "\u4e0a\u4f20\u6682\u5b58\u8bb0\u5f55\u4e0d\u53ef\u7528\u3002");
            return null;
        }
        ErrorReporter.fail("RESUME_STATE", "\u539f\u4e0a\u4f20\u4efb\u52a1\u5c1a\u4e0d\u53ef\u6062\u590d\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
        return null;
    }

    public static final JSONObject buildResumeRecord(JSONObject signer, String localRoot, String transferId, long expiresAtEpochSeconds, String sourceHash, String before, String beforeHash, String directory, int owner, int group) throws JSONException {
        JSONObject identity = DownloadResumeUtils.buildResumeRecord(signer, localRoot, transferId, "upload", expiresAtEpochSeconds);
        // stagePrefix is whatever PathUtils.normalizeDirectory returns for transferId, followed by
        // "/.up-shell-"; stripping it and ".stage" from directory leaves the id that must be a
        // UUID.
        String stagePrefix = PathUtils.normalizeDirectory(transferId, transferId).concat("/.up-shell-");
        String stageId = PathUtils.removeSuffix(PathUtils.removePrefix(directory, stagePrefix), ".stage");
        // The staging directory must look like "<prefix><uuid>.stage"
        boolean validStagePath;
        if (PathChecks.startsWith(directory, stagePrefix, false) && directory.endsWith(".stage")) {
            Object parsed;
            try {
                // UUID.fromString is lenient, so its canonical lowercase form must equal the text:
                // "123e4567-e89b-12d3-a456-426614174000" passes, but an uppercase version of it
                // does not.
                parsed = Check.areEqual(UUID.fromString(stageId).toString(), stageId);
            } catch (Throwable e) {
                parsed = new FailureResult(e);
            }
            validStagePath = (Boolean) (parsed instanceof FailureResult ? Boolean.FALSE : parsed);
        } else {
            validStagePath = false;
        }
        if (validStagePath) {
            Regex hashPattern = HASH_PATTERN;
            // sourceHash must match the pattern; before and beforeHash must be both null, or
            // before must have 1 to 256 characters and beforeHash must match the pattern.
            if (hashPattern.matches(sourceHash) && (before == null && beforeHash == null || before != null && before.length() > 0 && before.length() <= 256 && beforeHash != null && hashPattern.matches(beforeHash))) {
                // Null before and beforeHash are stored as JSONObject.NULL so all seven keys are
                // present, which restoreResumeRecord requires.
                return SyncUtils.buildJsonObject(new KeyValuePair[]{new KeyValuePair("identity", identity), new KeyValuePair("sourceHash", sourceHash), new KeyValuePair("before", before == null ? JSONObject.NULL : before), new KeyValuePair("beforeHash", beforeHash == null ? JSONObject.NULL : beforeHash), new KeyValuePair("directory", directory), new KeyValuePair("owner", Integer.valueOf(owner)), new KeyValuePair("group", Integer.valueOf(group))});
            }
            ErrorReporter.fail("RESUME_RECORD", "\u4e0a\u4f20\u68c0\u67e5\u70b9\u65e0\u6548\u3002");
            return null;
        }
        ErrorReporter.fail("RESUME_RECORD", "\u4e0a\u4f20\u6682\u5b58\u8def\u5f84\u65e0\u6548\u3002");
        return null;
    }

    public static final JSONObject restoreResumeRecord(JSONObject checkpoint, JSONObject signer, String localRoot, String transferId, long expiresAtEpochSeconds, String sourceHash, String before, String beforeHash) throws JSONException {
        Iterator<String> keys = checkpoint.keys();
        // The checkpoint must have exactly these seven keys, no more and no fewer.
        if (!PathChecks.toSet(PathChecks.asSequence(keys)).equals(CollectionBase.setOf(new String[]{"identity", "sourceHash", "before", "beforeHash", "directory", "owner", "group"}))) {
            ErrorReporter.fail("RESUME_RECORD", "\u4e0a\u4f20\u68c0\u67e5\u70b9\u65e0\u6548\u3002");
            return null;
        }
        Object directoryValue = checkpoint.opt("directory");
        String directory = directoryValue instanceof String ? (String) directoryValue : null;
        if (directory == null) {
            ErrorReporter.fail("RESUME_RECORD", "\u4e0a\u4f20\u68c0\u67e5\u70b9\u65e0\u6548\u3002");
            return null;
        }
        Object ownerValue = checkpoint.opt("owner");
        // owner and group pass only when they are stored as Integer; any other type, such as a
        // String, is reported as RESUME_RECORD.
        Integer owner = ownerValue instanceof Integer ? (Integer) ownerValue : null;
        if (owner == null) {
            ErrorReporter.fail("RESUME_RECORD", "\u4e0a\u4f20\u68c0\u67e5\u70b9\u65e0\u6548\u3002");
            return null;
        }
        int ownerId = owner.intValue();
        Object groupValue = checkpoint.opt("group");
        Integer group = groupValue instanceof Integer ? (Integer) groupValue : null;
        if (group == null) {
            ErrorReporter.fail("RESUME_RECORD", "\u4e0a\u4f20\u68c0\u67e5\u70b9\u65e0\u6548\u3002");
            return null;
        }
        // The result is not used; the call reruns the staging-path and hash checks using the
        // stored directory and the caller's current values.
        buildResumeRecord(signer, localRoot, transferId, expiresAtEpochSeconds, sourceHash, before, beforeHash, directory, ownerId, group.intValue());
        JSONObject object = checkpoint.optJSONObject("identity");
        if (object == null) {
            ErrorReporter.fail("RESUME_RECORD", "\u4e0a\u4f20\u68c0\u67e5\u70b9\u65e0\u6548\u3002");
            return null;
        }
        // The embedded identity is validated for the "upload" direction against the same signer,
        // root, transfer id and expiry.
        DownloadResumeUtils.validateResumeCheckpoint(object, signer, localRoot, transferId, "upload", expiresAtEpochSeconds);
        // optStringOrNull maps a stored JSONObject.NULL back to null, so a checkpoint with no
        // prior target matches only when before and beforeHash are null now too.
        if (Check.areEqual(checkpoint.opt("sourceHash"), sourceHash) && Check.areEqual(optStringOrNull("before", checkpoint), before) && Check.areEqual(optStringOrNull("beforeHash", checkpoint), beforeHash)) {
            // A deep copy of the checkpoint is returned only when every check has passed.
            return new JSONObject(checkpoint.toString());
        }
        ErrorReporter.fail("RESUME_SOURCE", "\u6240\u9009\u6e90\u6587\u4ef6\u6216\u8fdc\u7aef\u76ee\u6807\u5df2\u53d8\u5316\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
        return null;
    }

    /**
     * JSONObject.NULL yields null, a String is returned as is, and any other value type is
     * reported as RESUME_RECORD before null is returned.
     */
    public static final String optStringOrNull(String key, JSONObject jSONObject) {
        Object value = jSONObject.opt(key);
        if (Check.areEqual(value, JSONObject.NULL)) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        ErrorReporter.fail("RESUME_RECORD", "\u4e0a\u4f20\u68c0\u67e5\u70b9\u65e0\u6548\u3002");
        return null;
    }
}
