// Stand-in for android.net.ssl.InvalidEchDataException, a platform class from API 37 that the
// Android 15 (API 35) jar compiled against lacks. On a device with API 37 the platform's own class
// is used.
package android.net.ssl;

/**
 * Thrown when bytes are not a valid ECH configuration list.
 */
public class InvalidEchDataException extends Exception {
    public InvalidEchDataException(String message) {
        super(message);
    }
}
