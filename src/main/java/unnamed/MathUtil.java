package unnamed;

import com.jcraft.jsch.JSchException;

import android.os.Bundle;

import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last value of an arithmetic progression (Kotlin ranges), a parcelable read from a bundle,
 * and the check of a cloud backup's version-1 credential block.
 */
public final class MathUtil {
    private MathUtil() {
    }

    /**
     * The last value reached from start towards end with the given step, e.g. (0, 10, 3) gives 9
     * and (21, 0, -1) gives 0.
     */
    public static int progressionLast(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - floorMod(floorMod(end, step) - floorMod(start, step), step);
        }
        if (step < 0) {
            return start <= end ? end : end + floorMod(floorMod(start, -step) - floorMod(end, -step), -step);
        }
        throw new IllegalArgumentException("Step is zero.");
    }

    private static int floorMod(int value, int modulus) {
        int mod = value % modulus;
        return mod >= 0 ? mod : mod + modulus;
    }

    public static Object readParcelable(String key, Bundle bundle) {
        return bundle.getParcelable(key);
    }

    /**
     * Checks the version-1 credential block of a cloud backup ({version, credentials,
     * preferences}). Ids are unique UUIDs and names 1..80 characters; SSH secrets pass the vault's
     * check, other protocols need a password and a username of at most 128 characters. A
     * violation fails with INPUT.
     */
    public static void check(JSONObject block) throws JSONException {
        SyncUtils.checkInput(block.getInt("version") == 1 && block.optJSONObject("preferences") != null);
        JSONArray credentials = block.getJSONArray("credentials");
        SyncUtils.checkInput(credentials.length() <= 1000);
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < credentials.length(); i++) {
            JSONObject credential = credentials.getJSONObject(i);
            String id = SyncUtils.getBoundedString(credential, "id", 36);
            UUID.fromString(id);
            SyncUtils.checkInput(ids.add(id));
            SyncUtils.checkInput(PathUtils.normalize(SyncUtils.getBoundedString(credential, "name", 80)).length() > 0);
            String protocol = SyncUtils.getBoundedString(credential, "protocol", 8);
            SyncUtils.checkInput(protocol.equals("ssh") || protocol.equals("rdp") || protocol.equals("vnc"));
            JSONObject secret = credential.getJSONObject("secret");
            if (protocol.equals("ssh")) {
                try {
                    CredentialVault.validateSecret(secret);
                } catch (JSchException e) {
                    throw sneakyThrow(e);
                }
            } else {
                SyncUtils.checkInput(SyncUtils.getBoundedString(secret, "password", 4096).length() > 0
                        && secret.optString("username").length() <= 128);
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
