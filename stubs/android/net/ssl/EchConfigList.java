// Stand-in for android.net.ssl.EchConfigList, a platform class from API 37 that the Android 15
// (API 35) jar compiled against lacks. On a device with API 37 the platform's own class is used.
package android.net.ssl;

/**
 * An Encrypted Client Hello configuration list in its wire form.
 */
public final class EchConfigList {
    private final byte[] bytes;

    private EchConfigList(byte[] bytes) {
        this.bytes = bytes;
    }

    public static EchConfigList fromBytes(byte[] bytes) throws InvalidEchDataException {
        if (bytes == null || bytes.length == 0) {
            throw new InvalidEchDataException("empty ECH config list");
        }
        return new EchConfigList(bytes.clone());
    }

    public byte[] toBytes() {
        return this.bytes.clone();
    }
}
