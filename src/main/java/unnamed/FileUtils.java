package unnamed;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fingerprint of a host's connection settings, with Kotlin helpers: null-safe equality,
 * closing after a failure, JSON array to list.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Check.areEqual(first, second);
    }

    public static boolean equal(Object first, Object second) {
        return Check.areEqual(first, second);
    }

    public static boolean equalsSafe(Object first, Object second) {
        return Check.areEqual(first, second);
    }

    public static void closeFinally(AutoCloseable resource, Throwable failure) {
        Check.closeFinally(resource, failure);
    }

    public static ArrayList<JSONObject> toList(JSONArray array) {
        return Check.toList(array);
    }

    /**
     * SHA-256 (hex) of what a connection uses from the host: id, address, port, user and auth
     * mode. A request made from an older copy of the host fingerprints differently.
     */
    public static String hostFingerprint(JSONObject host) throws NoSuchAlgorithmException {
        String settings = new JSONArray(Arrays.asList(host.opt("id"), host.opt("hostname"), host.opt("port"),
                host.opt("username"), host.opt("auth"))).toString();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(settings.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }
}
