package unnamed;

import java.io.Serializable;
import java.time.Instant;

import org.json.JSONObject;

/**
 * One Function with two behaviours selected by mode. Mode 0 forwards a progress value. Mode 1
 * checks a host fingerprint and records it in a known-hosts JSON object.
 */
public final class HostKeyVerifyTask implements Function {
    public final byte mode;
    public final ClientSession session;
    public final Serializable host;
    public final JSONObject knownHosts;
    public final Serializable fingerprintAlgorithm;
    public final Object trustedFingerprint;

    public HostKeyVerifyTask(ClientSession clientSession, String str, JSONObject jSONObject, String str2, String str3) {
        this.mode = (byte) 1;
        this.session = clientSession;
        this.host = str;
        this.knownHosts = jSONObject;
        this.fingerprintAlgorithm = str2;
        this.trustedFingerprint = str3;
    }

    /**
     * In mode 0 the host, fingerprintAlgorithm and trustedFingerprint fields hold two counters and
     * a canceller, so their names do not describe their content.
     */
    public HostKeyVerifyTask(ByteCounter byteCounter, ByteCounter byteCounter2, Canceller canceller, ClientSession clientSession, JSONObject jSONObject) {
        this.mode = (byte) 0;
        this.host = byteCounter;
        this.fingerprintAlgorithm = byteCounter2;
        this.trustedFingerprint = canceller;
        this.session = clientSession;
        this.knownHosts = jSONObject;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            byte b = this.mode;
            Serializable serializable = this.host;
            Serializable serializable2 = this.fingerprintAlgorithm;
            Object obj2 = this.trustedFingerprint;
            Unit unit = Unit.INSTANCE;
            String str;
            switch (b) {
                case 0:
                    ByteCounter byteCounter = (ByteCounter) serializable;
                    ByteCounter byteCounter2 = (ByteCounter) serializable2;
                    Canceller canceller = (Canceller) obj2;
                    // Stores the incoming Long as the counter's current value before progress is
                    // reported.
                    byteCounter.value = (Long) obj;
                    Canceller.onProgress(byteCounter2, canceller, this.session, this.knownHosts, byteCounter, false);
                    return unit;
                default:
                    str = (String) serializable;
                    String str2 = (String) serializable2;
                    String str3 = (String) obj2;
                    JSONObject jSONObject = (JSONObject) obj;
                    jSONObject.getClass();
                    // Cancellation is checked first, so nothing is written once the session is
                    // cancelled.
                    if (!this.session.cancelled.get()) {
                        JSONObject jSONObject2 = this.knownHosts;
                        CharSequence charSequence = null;
                        String optString = jSONObject2 != null ? jSONObject2.optString("fingerprint") : null;
                        str3.getClass();
                        // The argument must contain a "knownHosts" object, since getJSONObject
                        // throws otherwise. That object is modified in place.
                        jSONObject = jSONObject.getJSONObject("knownHosts");
                        JSONObject optJSONObject = jSONObject.optJSONObject(str);
                        if (optJSONObject != null) {
                            charSequence = optJSONObject.optString("fingerprint");
                        }
                        // The host's stored fingerprint, null when the host has no entry, must
                        // equal either the earlier record's fingerprint or the new one. Otherwise
                        // the task fails with HOST_KEY_CHANGED.
                        if (FileUtils.areEqual(charSequence, optString) || FileUtils.areEqual(charSequence, str2)) {
                            KeyValuePair[] keyValueArr = new KeyValuePair[3];
                            keyValueArr[0] = new KeyValuePair("fingerprint", str2);
                            keyValueArr[1] = new KeyValuePair("algorithm", str3);
                            // Instant.toString gives an ISO-8601 timestamp in UTC.
                            String trustedAt = Instant.now().toString();
                            keyValueArr[2] = new KeyValuePair("trustedAt", trustedAt);
                            // Replaces the host's whole entry, so any other keys it held are
                            // dropped.
                            jSONObject.put(str, SyncUtils.buildJsonObject(keyValueArr));
                            return unit;
                        }
                        ErrorReporter.fail("HOST_KEY_CHANGED", "\u53e6\u4e00\u8fde\u63a5\u8bb0\u5f55\u4e86\u4e0d\u540c\u6307\u7eb9\uff0c\u5df2\u505c\u6b62\u8fde\u63a5\u3002");
                    } else {
                        ErrorReporter.fail("CANCELLED", "\u8fde\u63a5\u5df2\u53d6\u6d88\u3002");
                    }
                    return null;
            }
        } catch (Throwable th) {
            // Rethrows the original throwable unchanged, checked or not.
            throw sneakyThrow(th);
        }
    }

    // Lets checked JSON exceptions pass through apply without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
