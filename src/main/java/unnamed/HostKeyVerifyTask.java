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

    public HostKeyVerifyTask(ClientSession clientSession, String hostName, JSONObject jSONObject, String fingerprint, String algorithm) {
        this.mode = (byte) 1;
        this.session = clientSession;
        this.host = hostName;
        this.knownHosts = jSONObject;
        this.fingerprintAlgorithm = fingerprint;
        this.trustedFingerprint = algorithm;
    }

    /**
     * In mode 0 the host, fingerprintAlgorithm and trustedFingerprint fields hold two counters and
     * a canceller, so their names do not describe their content.
     */
    public HostKeyVerifyTask(ByteCounter byteCounter, ByteCounter lastUpdate, Canceller canceller, ClientSession clientSession, JSONObject jSONObject) {
        this.mode = (byte) 0;
        this.host = byteCounter;
        this.fingerprintAlgorithm = lastUpdate;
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
            Object thirdValue = this.trustedFingerprint;
            Unit unit = Unit.INSTANCE;
            String hostName;
            switch (b) {
                case 0:
                    ByteCounter byteCounter = (ByteCounter) serializable;
                    ByteCounter lastUpdate = (ByteCounter) serializable2;
                    Canceller canceller = (Canceller) thirdValue;
                    // Stores the incoming Long as the counter's current value before progress is
                    // reported.
                    byteCounter.value = (Long) obj;
                    Canceller.onProgress(lastUpdate, canceller, this.session, this.knownHosts, byteCounter, false);
                    return unit;
                default:
                    hostName = (String) serializable;
                    String fingerprint = (String) serializable2;
                    String algorithm = (String) thirdValue;
                    JSONObject jSONObject = (JSONObject) obj;
                    jSONObject.getClass();
                    // Cancellation is checked first, so nothing is written once the session is
                    // cancelled.
                    if (!this.session.cancelled.get()) {
                        JSONObject earlierRecord = this.knownHosts;
                        CharSequence charSequence = null;
                        String optString = earlierRecord != null ? earlierRecord.optString("fingerprint") : null;
                        algorithm.getClass();
                        // The argument must contain a "knownHosts" object, since getJSONObject
                        // throws otherwise. That object is modified in place.
                        jSONObject = jSONObject.getJSONObject("knownHosts");
                        JSONObject optJSONObject = jSONObject.optJSONObject(hostName);
                        if (optJSONObject != null) {
                            charSequence = optJSONObject.optString("fingerprint");
                        }
                        // The host's stored fingerprint, null when the host has no entry, must
                        // equal either the earlier record's fingerprint or the new one. Otherwise
                        // the task fails with HOST_KEY_CHANGED.
                        if (FileUtils.areEqual(charSequence, optString) || FileUtils.areEqual(charSequence, fingerprint)) {
                            KeyValuePair[] keyValueArr = new KeyValuePair[3];
                            keyValueArr[0] = new KeyValuePair("fingerprint", fingerprint);
                            keyValueArr[1] = new KeyValuePair("algorithm", algorithm);
                            // Instant.toString gives an ISO-8601 timestamp in UTC.
                            String trustedAt = Instant.now().toString();
                            keyValueArr[2] = new KeyValuePair("trustedAt", trustedAt);
                            // Replaces the host's whole entry, so any other keys it held are
                            // dropped.
                            jSONObject.put(hostName, SyncUtils.buildJsonObject(keyValueArr));
                            return unit;
                        }
                        ErrorReporter.fail("HOST_KEY_CHANGED", "\u53e6\u4e00\u8fde\u63a5\u8bb0\u5f55\u4e86\u4e0d\u540c\u6307\u7eb9\uff0c\u5df2\u505c\u6b62\u8fde\u63a5\u3002");
                    } else {
                        ErrorReporter.fail("CANCELLED", "\u8fde\u63a5\u5df2\u53d6\u6d88\u3002");
                    }
                    return null;
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not.
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked JSON exceptions pass through apply without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
