package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.provider.FontRequest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's host and credential rules (host validation, the binding a saved SSH credential
 * records, the preset a connection saves against, an update manifest) together with Kotlin
 * helpers: null-safe equality, range checks, closing with a primary failure, JSON array to list;
 * and two AndroidX font steps (the emoji font request, a font-family resource).
 */
public final class Check {
    private static final Pattern HOSTNAME = Pattern.compile("^[a-zA-Z0-9.:%_-]+$");
    private static final Pattern SHA256_HEX = Pattern.compile("^[0-9a-f]{64}$");

    private Check() {
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean equal(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    /** Compares two ints (Kotlin's Intrinsics.compare). */
    public static int compare(int first, int second) {
        return Integer.compare(first, second);
    }

    /** Fails unless 0 <= from <= to <= size. */
    public static void checkBounds(int from, int to, int size) {
        if (from < 0 || to > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + from + ", toIndex: " + to + ", size: " + size);
        }
        if (from > to) {
            throw new IllegalArgumentException("fromIndex: " + from + " > toIndex: " + to);
        }
    }

    /**
     * Closes resource after a block. A close failure is added to the block's failure when there
     * is one, and thrown otherwise.
     */
    public static void closeFinally(AutoCloseable resource, Throwable failure) {
        if (resource == null) {
            return;
        }
        if (failure == null) {
            try {
                resource.close();
            } catch (Throwable thrown) {
                throw Check.<RuntimeException>sneakyThrow(thrown);
            }
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }

    public static void closeWith(AutoCloseable resource, Throwable failure) {
        closeFinally(resource, failure);
    }

    /** The objects of a JSON array, in order; an element that is not an object fails. */
    public static ArrayList<JSONObject> toList(JSONArray array) {
        try {
            ArrayList<JSONObject> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
            return list;
        } catch (Throwable thrown) {
            throw Check.<RuntimeException>sneakyThrow(thrown);
        }
    }

    public static ArrayList<JSONObject> toObjectList(JSONArray array) {
        return toList(array);
    }

    public static ArrayList<JSONObject> toJsonList(JSONArray array) {
        return toList(array);
    }

    public static ArrayList<JSONObject> jsonObjects(JSONArray array) {
        return toList(array);
    }

    public static Bundle getBundle(String key, Bundle bundle) {
        return bundle.getBundle(key);
    }

    /**
     * The emoji font setup backed by the system's emoji font provider (an installed system app
     * answering "androidx.content.action.LOAD_EMOJI_FONT"); null when there is none.
     */
    public static FontConfig createFontConfig(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> providers = packageManager.queryIntentContentProviders(
                new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
        for (ResolveInfo info : providers) {
            ProviderInfo provider = info.providerInfo;
            if (provider == null || provider.applicationInfo == null
                    || (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                continue;
            }
            try {
                Signature[] signatures = packageManager.getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES).signatures;
                List<byte[]> certificates = new ArrayList<>();
                for (Signature signature : signatures) {
                    certificates.add(signature.toByteArray());
                }
                FontRequest request = new FontRequest(provider.authority, provider.packageName,
                        "emojicompat-emoji-font", Collections.singletonList(certificates));
                return new FontConfig(new FontMetadataLoader(context, request));
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads a font-family resource: the font resource of each font it lists. Null when the
     * resource does not start with a font-family tag.
     */
    public static FontFamilyEntry parseFontFamily(XmlResourceParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        int type;
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
        if (type != XmlPullParser.START_TAG || !"font-family".equals(parser.getName())) {
            return null;
        }
        ArrayList<Integer> fonts = new ArrayList<>();
        int depth = parser.getDepth();
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (type != XmlPullParser.START_TAG || !"font".equals(parser.getName())) {
                continue;
            }
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if ("font".equals(parser.getAttributeName(i))) {
                    int id = parser.getAttributeResourceValue(i, 0);
                    if (id != 0) {
                        fonts.add(id);
                    }
                }
            }
        }
        int[] ids = new int[fonts.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = fonts.get(i);
        }
        return new FontFamilyEntry(ids);
    }

    /**
     * Checks a saved host: id a canonical UUID, name 1..80 characters after trimming, hostname of
     * letters, digits and . : % _ - (at most 253), port 1..65535, username 1..128 characters and
     * auth password, key or interactive. A violation fails with INPUT.
     */
    public static void validate(JSONObject host) throws JSONException {
        String id = SyncUtils.getBoundedString(host, "id", 36);
        boolean canonicalId;
        try {
            canonicalId = UUID.fromString(id).toString().equals(id);
        } catch (IllegalArgumentException e) {
            canonicalId = false;
        }
        SyncUtils.checkInput(canonicalId);
        SyncUtils.checkInput(PathUtils.normalize(SyncUtils.getBoundedString(host, "name", 80)).length() > 0);
        SyncUtils.checkInput(HOSTNAME.matcher(SyncUtils.getBoundedString(host, "hostname", 253)).matches());
        Object port = host.get("port");
        SyncUtils.checkInput(port instanceof Integer && (Integer) port >= 1 && (Integer) port <= 65535);
        SyncUtils.checkInput(SyncUtils.getBoundedString(host, "username", 128).length() > 0);
        SyncUtils.checkInput(Arrays.asList("password", "key", "interactive").contains(SyncUtils.getBoundedString(host, "auth", 16)));
    }

    /**
     * Checks the action of a process record: a non-empty object of at most 64 KiB as text.
     */
    public static void checkAction(JSONObject action) {
        SyncUtils.checkCondition("PROCESS_RECEIPT_INVALID", "进程记录操作无效。",
                action.length() > 0 && action.toString().length() <= 65536);
    }

    /**
     * What a saved SSH credential is bound to: the host's address, port, user and auth mode. A
     * credential stops applying to its host once any of these changes.
     */
    public static String bindingOf(JSONObject host) {
        try {
            return new JSONArray(Arrays.asList(host.getString("hostname"), host.getInt("port"),
                    host.getString("username"), host.getString("auth"))).toString();
        } catch (Throwable thrown) {
            throw Check.<RuntimeException>sneakyThrow(thrown);
        }
    }

    /**
     * The store's SSH credential for host: protocol ssh, the host's id and its current binding;
     * null when there is none.
     */
    private static JSONObject boundCredential(JSONObject store, JSONObject host) throws JSONException {
        String binding = bindingOf(host);
        for (JSONObject credential : toList(store.getJSONArray("credentials"))) {
            if (areEqual(credential.optString("protocol"), "ssh")
                    && areEqual(credential.optString("hostId"), host.getString("id"))
                    && areEqual(credential.optString("binding"), binding)) {
                return credential;
            }
        }
        return null;
    }

    /**
     * A digest of the credential the store holds for host (empty when none). A connection that
     * saves its secret later does so only while this is unchanged, so edits made meanwhile win.
     */
    public static String presetOf(JSONObject store, JSONObject host) {
        try {
            JSONObject credential = boundCredential(store, host);
            if (credential == null) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(credential.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw Check.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Saves secret as host's SSH credential: the bound credential gets the new secret, or a new
     * one named after the host is added (at most 1000 credentials), taking the host over from any
     * credential bound to it under an older binding.
     */
    public static void applyTarget(JSONObject store, JSONObject host, JSONObject secret) throws JSONException {
        JSONObject credential = boundCredential(store, host);
        if (credential != null) {
            credential.put("secret", secret);
            return;
        }
        JSONArray credentials = store.getJSONArray("credentials");
        if (credentials.length() >= 1000) {
            ErrorReporter.report("CREDENTIAL_LIMIT", "凭据数量已达到上限。");
            return;
        }
        String hostId = host.getString("id");
        for (JSONObject other : toList(credentials)) {
            if (areEqual(other.optString("hostId"), hostId)) {
                other.remove("hostId");
                other.remove("binding");
            }
        }
        credentials.put(SyncUtils.buildJsonObject(new KeyValuePair("id", UUID.randomUUID().toString()),
                new KeyValuePair("name", host.getString("name")), new KeyValuePair("protocol", "ssh"),
                new KeyValuePair("hostId", hostId), new KeyValuePair("binding", bindingOf(host)),
                new KeyValuePair("secret", secret)));
    }

    /**
     * Reads an update manifest. It must name this package, a positive versionCode and size, a
     * version, a lowercase SHA-256 and a signature, and an HTTPS url under downloadPrefix;
     * otherwise UPDATE_INVALID.
     */
    public static AndroidUpdate parseUpdate(JSONObject manifest, String downloadPrefix, String packageName) {
        String version = manifest.optString("version");
        long versionCode = manifest.opt("versionCode") instanceof Number ? manifest.optLong("versionCode") : 0L;
        String url = manifest.optString("url");
        long size = manifest.opt("size") instanceof Number ? manifest.optLong("size") : 0L;
        String sha256 = manifest.optString("sha256");
        String signature = manifest.optString("signature");
        boolean valid = !PathUtils.isBlank(version) && version.length() <= 64
                && versionCode > 0 && size > 0
                && url.startsWith("https://") && url.startsWith(downloadPrefix)
                && SHA256_HEX.matcher(sha256).matches()
                && !PathUtils.isBlank(signature)
                && areEqual(manifest.optString("packageName"), packageName);
        if (!valid) {
            ErrorReporter.report("UPDATE_INVALID", "更新信息不完整或格式不正确。");
            return null;
        }
        return new AndroidUpdate(version, versionCode, url, size, sha256, signature, packageName);
    }

    // Lets checked exceptions pass through methods that do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
