/*
 * Acts as a one-argument function with two behaviours, chosen by the mode set in each constructor.
 * Mode 0 stores a byte count and forwards a progress update to Canceller.onProgress. Mode 1 checks
 * a host key fingerprint against a JSON document of known hosts and records it there. The fields
 * first, second and third hold different types in each mode, and apply casts them back, so they
 * are only meaningful under the mode that set them. Checked exceptions from the JSON calls leave
 * apply unchanged through sneakyThrow.
 */
package unnamed;

import java.io.Serializable;
import java.time.Instant;

import org.json.JSONObject;

public final class HostKeyVerifyTask implements Function {
    public final byte mode;
    /**
     * Used by both modes: passed to the progress call in mode 0 and checked for cancellation in
     * mode 1.
     */
    public final ClientSession session;
    public final Serializable first;
    public final JSONObject record;
    public final Serializable second;
    public final Object third;

    /**
     * Mode 1; earlierRecord may be null, and when present its fingerprint is also accepted as a
     * match in apply.
     */
    public HostKeyVerifyTask(ClientSession session, String hostName, JSONObject earlierRecord, String fingerprint, String algorithm) {
        this.mode = (byte) 1;
        this.session = session;
        this.first = hostName;
        this.record = earlierRecord;
        this.second = fingerprint;
        this.third = algorithm;
    }

    /**
     * In mode 0 the first, second and third fields hold two counters and a canceller.
     */
    public HostKeyVerifyTask(ByteCounter byteCounter, ByteCounter lastUpdate, Canceller canceller, ClientSession session, JSONObject task) {
        this.mode = (byte) 0;
        this.first = byteCounter;
        this.second = lastUpdate;
        this.third = canceller;
        this.session = session;
        this.record = task;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            byte b = this.mode;
            Serializable firstValue = this.first;
            Serializable secondValue = this.second;
            Object thirdValue = this.third;
            Unit unit = Unit.INSTANCE;
            String hostName;
            switch (b) {
                case 0:
                    ByteCounter byteCounter = (ByteCounter) firstValue;
                    ByteCounter lastUpdate = (ByteCounter) secondValue;
                    Canceller canceller = (Canceller) thirdValue;
                    // In mode 0, obj must be a Long; it becomes the counter's value before
                    // onProgress reads the counter.
                    byteCounter.value = (Long) obj;
                    Canceller.onProgress(lastUpdate, canceller, this.session, this.record, byteCounter, false);
                    return unit;
                default:
                    hostName = (String) firstValue;
                    String fingerprint = (String) secondValue;
                    String algorithm = (String) thirdValue;
                    // In mode 1, obj is the settings JSON, and getClass throws a
                    // NullPointerException at once when it is null.
                    JSONObject jSONObject = (JSONObject) obj;
                    jSONObject.getClass();
                    // A cancelled session fails before any lookup or write to the document.
                    if (!this.session.cancelled.get()) {
                        JSONObject earlierRecord = this.record;
                        CharSequence charSequence = null;
                        String optString = earlierRecord != null ? earlierRecord.optString("fingerprint") : null;
                        algorithm.getClass();
                        // getJSONObject throws a JSONException when knownHosts is absent, and that
                        // exception reaches the caller through sneakyThrow.
                        jSONObject = jSONObject.getJSONObject("knownHosts");
                        JSONObject optJSONObject = jSONObject.optJSONObject(hostName);
                        if (optJSONObject != null) {
                            charSequence = optJSONObject.optString("fingerprint");
                        }
                        // The write goes ahead when the stored fingerprint equals either the
                        // earlier record's or the new one; the stored value is null when the host
                        // has no entry. E.g. stored "AA" and new "AA" passes, while stored "AA",
                        // earlier "BB" and new "CC" fails with HOST_KEY_CHANGED.
                        if (FileUtils.areEqual(charSequence, optString) || FileUtils.areEqual(charSequence, fingerprint)) {
                            KeyValuePair[] keyValueArr = new KeyValuePair[3];
                            keyValueArr[0] = new KeyValuePair("fingerprint", fingerprint);
                            keyValueArr[1] = new KeyValuePair("algorithm", algorithm);
                            // Instant.toString gives an ISO-8601 UTC timestamp; the put below
                            // replaces the host's whole entry.
                            String trustedAt = Instant.now().toString();
                            keyValueArr[2] = new KeyValuePair("trustedAt", trustedAt);
                            jSONObject.put(hostName, SyncUtils.buildJsonObject(keyValueArr));
                            return unit;
                        }
                        ErrorReporter.fail("HOST_KEY_CHANGED", "\u53e6\u4e00\u8fde\u63a5\u8bb0\u5f55\u4e86\u4e0d\u540c\u6307\u7eb9\uff0c\u5df2\u505c\u6b62\u8fde\u63a5\u3002");
                    } else {
                        ErrorReporter.fail("CANCELLED", "\u8fde\u63a5\u5df2\u53d6\u6d88\u3002");
                    }
                    // Null is returned only if the fail call returns normally.
                    return null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked JSON exceptions pass through apply without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original Throwable is thrown
        // as it is; the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
