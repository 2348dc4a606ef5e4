/*
 * Keeps one signed-in account for the app and talks to its backend over HTTPS. Every network call
 * goes through request, which posts JSON with the stored session token and either returns the
 * reply's value or throws a TransferException. Login, refresh and status check an Ed25519-signed
 * lease that sets the tier, the granted features and how long the account may work offline. The
 * session lives in the WorkbenchStore profile and the revoked flag lives in SharedPreferences;
 * both are written under lock. Payment orders are tracked through create and cancel intents kept
 * in the store, keyed by a hash of the account e-mail. localEpoch, the revoked flag and the two
 * clock anchors are shared across methods, so most public entry points synchronize on this.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountManager {
    /**
     * Slack added to the current wall time. It lets a lease's issuedAt, and the trustedTime value
     * passed to verifyLease, run up to one minute ahead of this device's clock.
     */
    private static final long OFFLINE_GRACE_MS = 60_000;
    /**
     * Equals 2^53. Lease numbers must lie in [0, 2^53), the range a JavaScript number holds
     * exactly.
     */
    private static final long MAX_SAFE_JS_INTEGER = 9_007_199_254_740_992L;
    /**
     * refreshIfDue sends no light session check if the last success was less than five minutes
     * ago.
     */
    private static final long REFRESH_SUCCESS_COOLDOWN_MS = 5 * 60_000L;
    /**
     * refreshLease lets a normal attempt start only when at least 15 s have passed since the
     * previous attempt (startTime).
     */
    private static final long REFRESH_ATTEMPT_COOLDOWN_MS = 15_000L;
    /**
     * refreshLease lets a refresh with requireTierChange start at most once per minute, tracked
     * through pendingToken.
     */
    private static final long FORCED_REFRESH_WINDOW_MS = 60_000L;
    /**
     * Six hours. Once this much time has passed since lastSuccessTimeForced, refreshIfDue asks for
     * a full refresh instead of a check.
     */
    private static final long FULL_REFRESH_INTERVAL_MS = 6L * 60 * 60_000;
    /**
     * Read without a lock by ensureOpen and currentSession. While it is true, currentSession
     * returns null and ensureOpen reports ACCOUNT_CLOSED.
     */
    public volatile boolean closed;
    /**
     * request sets this when the transport fails with anything other than a TransferException, and
     * clears it on a successful reply. status reports it.
     */
    public boolean offline;
    /**
     * Incremented on every login and every local revoke. cloudSession stamps the current value
     * into its copy, so ensureSameSession can reject sync work that began before such a change.
     */
    public long localEpoch;
    public final JSONObject accountConfig;
    /**
     * Largest lease lifetime allowed, in days counted from issuedAt.
     */
    public final int offlineDays;
    /**
     * The code uses primary as the WorkbenchStore that holds the JSON profile, and secondary as
     * SharedPreferences that holds the "revoked" flag.
     */
    public final DispatchHolder holder;
    public final SessionCloser sessionListener;
    public final PostJsonRequest api;
    public final TimeSource wallClock;
    public final TimeSource elapsedClock;
    /**
     * Feature ids listed in the account config. A lease may grant only ids from this set.
     */
    public final Set features;
    /**
     * Refresh bookkeeping for refreshLease and refreshIfDue. It is guarded by its own monitor
     * rather than by this or lock.
     */
    public final RetryState rateLimiter;
    /**
     * Guards writes to the store and to the preferences, so mutate, persistRevoked and
     * recordPaymentCancel never interleave.
     */
    public final Object lock = new Object();
    /**
     * Starts from the persisted preference. While it is true, currentSession returns null, so the
     * account looks signed out even though the store still holds a session.
     */
    public boolean revoked;
    /**
     * Elapsed-clock reading taken together with lastWallTime. status adds the elapsed time since
     * this reading to lastWallTime to estimate the current wall time without relying on the wall
     * clock.
     */
    public long lastElapsed;
    /**
     * Wall-clock reading paired with lastElapsed. It is reset at login and after each successful
     * fetchSession.
     */
    public long lastWallTime;

    public AccountManager(
            Context context,
            WorkbenchStore store,
            SessionCloser closer
    ) throws IOException, URISyntaxException, JSONException {
        // account-public.json is read twice: once here for the config object, and again below for
        // the endpoint.
        JSONObject accountConfig = readJsonAsset(context, "account-public.json");
        int offlineDays = readJsonAsset(context, "membership.json").getInt("offlineDays");
        DispatchHolder holder = new DispatchHolder(context, store);
        String serverBaseUrl = readJsonAsset(context, "account-public.json").getString("endpoint");
        if (!Objects.equals(new URI(serverBaseUrl).getScheme(), "https")) {
            ErrorReporter.report("ACCOUNT_CONFIG", "\u8d26\u53f7\u670d\u52a1\u5fc5\u987b\u4f7f\u7528 HTTPS\u3002");
            throw null;
        }
        ClientBuilder builder = new ClientBuilder();
        builder.followRedirects = false;
        builder.followSslRedirects = false;
        builder.pingInterval = TimeUtil.durationMillis(15L);
        HttpClient client = new HttpClient(builder);
        PostJsonRequest api = new PostJsonRequest(serverBaseUrl, client);
        TimeSource wallClock = new TimeSource((byte) 1);
        TimeSource elapsedClock = new TimeSource((byte) 2);
        this.accountConfig = accountConfig;
        this.offlineDays = offlineDays;
        this.holder = holder;
        this.sessionListener = closer;
        this.api = api;
        this.wallClock = wallClock;
        this.elapsedClock = elapsedClock;
        // Copies the configured feature ids into a set, so duplicates in the array collapse into
        // one entry.
        JSONArray encodedFeatures = this.accountConfig.getJSONArray("features");
        ArrayList<String> allowed = new ArrayList<>();
        for (int i = 0; i < encodedFeatures.length(); i++) {
            allowed.add(encodedFeatures.getString(i));
        }
        this.features = new HashSet<>(allowed);
        rateLimiter = new RetryState();
        // The revoked flag survives restarts. A device revoked before a restart stays signed out
        // until login or fetchSession clears the flag.
        revoked = ((SharedPreferences) this.holder.secondary).getBoolean("revoked", false);
        // These first readings give status a baseline for its time estimate before any login or
        // refresh has happened.
        lastElapsed = ((Number) elapsedClock.now()).longValue();
        lastWallTime = ((Number) wallClock.now()).longValue();
    }

    private static JSONObject readJsonAsset(Context context, String name) throws IOException, JSONException {
        // Decodes the asset as UTF-8 and parses it as one JSON object. try-with-resources closes
        // the stream even when parsing throws.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(name), StandardCharsets.UTF_8), 8192)) {
            return new JSONObject(AppUtils.readFully(reader));
        }
    }

    // Empty names are allowed; others need 2 to 24 code points and no control or bidi characters.
    public static void validateName(String name) {
        boolean valid;
        // The regex rejects control characters (Cc), line and paragraph separators, the marks
        // U+200E and U+200F, the embeddings and overrides U+202A to U+202E, and the isolates
        // U+2066 to U+2069.
        if (name.length() != 0) {
            valid = false;
            // Counts code points, not chars. Two emoji built from surrogate pairs give a length of
            // 4 but a count of 2, so such a name passes.
            int codePointCount = name.codePointCount(0, name.length());
            if (2 <= codePointCount && codePointCount < 25) {
                Pattern pattern = Pattern.compile("[\\p{Cc}\\p{Zl}\\p{Zp}\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]");
                if (!pattern.matcher(name).find()) {
                    valid = true;
                }
            }
        } else {
            valid = true;
        }
        // The outcome is handed to checkInput in both branches, so an empty name and a well-formed
        // name are treated alike.
        SyncUtils.checkInput(valid);
    }

    // The bits of mask select default values for the body, authorization and session token.
    public static JSONObject requestWithDefaults(AccountManager manager, String path, JSONObject body, String sessionToken, int mask) {
        // Bit 2 swaps in an empty body, bit 4 makes the call authorized, and bit 8 drops
        // sessionToken so request falls back to the stored token. For example, mask 12 is an
        // authorized call with the stored token, and mask 8 is an unauthorized call. Bit 1 has no
        // effect here.
        return manager.request(path, (mask & 2) != 0 ? new JSONObject() : body, (mask & 4) != 0,
                (mask & 8) != 0 ? null : sessionToken);
    }

    /**
     * Fetches the payment catalog through paymentRequest. That path still needs a current session,
     * because paymentRequest derives the owner hash before it dispatches.
     */
    public static JSONObject paymentCatalog(AccountManager manager) throws IOException, NoSuchAlgorithmException, JSONException,
            TransferException {
        return manager.paymentRequest("catalog", new JSONObject());
    }

    /**
     * Returns the order ids recorded under paymentCancelIntents for this owner hash, in the
     * store's key order. It returns an empty list when the profile, the map or the owner's entry
     * is missing. Each call reads the store again, so callers see edits made in between.
     */
    public static final List cancelIntents(AccountManager manager, String ownerHash) {
        JSONObject profile = ((WorkbenchStore) manager.holder.primary).loadStore();
        if (profile != null) {
            JSONObject intents = profile.optJSONObject("paymentCancelIntents");
            if (intents != null) {
                JSONObject owned = intents.optJSONObject(ownerHash);
                if (owned != null) {
                    ArrayList<String> ids = new ArrayList<>();
                    Iterator<String> keys = owned.keys();
                    while (keys.hasNext()) {
                        ids.add(keys.next());
                    }
                    return ids;
                }
            }
        }
        return Collections.emptyList();
    }

    public static final JSONObject reconcileCancelIntent(AccountManager manager, String ownerHash, String orderId, JSONObject order) {
        // A recorded cancel intent on an order that is still pending makes the code send the
        // cancel again, and the reply from that cancel becomes the order.
        if (cancelIntents(manager, ownerHash).contains(orderId) && Objects.equals(order.optString("status"), "pending")) {
            order = requestWithDefaults(manager, "/v1/app/payments/cancel",
                    SyncUtils.buildJsonObject(new KeyValuePair("id", orderId)), null, 12);
        }
        // Once the order is closing, closed, paid or fulfilled, the recorded intent gets the same
        // mode-1 CancelIntentAction that paymentRequest applies after a cancel settles. The second
        // cancelIntents lookup reads the store as it stands after any cancel call made above.
        if (CollectionBase.setOf(new String[]{"closing", "closed", "paid", "fulfilled"}).contains(order.optString("status"))
                && cancelIntents(manager, ownerHash).contains(orderId)) {
            manager.mutate(new CancelIntentAction(ownerHash, orderId, (byte) 1));
        }
        return order;
    }

    public static JSONObject refreshLeaseWithDefaults(AccountManager manager, boolean verifyOnly, int mask) throws JSONException,
            TransferException {
        // Bit 1 forces a full refresh (verifyOnly false). refreshIfDue passes mask 2, which leaves
        // verifyOnly as given. requireTierChange is always false on this path.
        return manager.refreshLease((mask & 1) != 0 ? false : verifyOnly, false);
    }

    public final void mutate(Function edit) {
        // The whole store update runs under lock after ensureOpen, so two edits never overlap, and
        // no edit overlaps a preference write.
        synchronized (lock) {
            ensureOpen();
            ((WorkbenchStore) holder.primary).updateStore(edit);
        }
    }

    public final synchronized JSONObject updateMemberName(String memberName) throws JSONException {
        // The name is taken from the server's reply, not from the argument. The echoed value is
        // validated before it is written to the store.
        String confirmed = requestWithDefaults(this, "/v1/account/profile",
                SyncUtils.buildJsonObject(new KeyValuePair("memberName", memberName)), null, 12).getString("memberName");
        validateName(confirmed);
        mutate(new MemberNameEdit(confirmed, (byte) 1));
        // Returns the refreshed status rather than the server reply, so callers see the account as
        // stored.
        return status();
    }

    public final void verifyLoginResponse(String email, JSONObject response) throws JSONException {
        // Besides checking the length bound, the code requires a non-empty session token of at
        // most 8192 characters.
        SyncUtils.checkInput(SyncUtils.getBoundedString(response, "token", 8192).length() > 0);
        // A trustedTime of 0 checks the lease only against the wall clock. The lease's e-mail must
        // equal the normalized login e-mail.
        if (!Objects.equals(verifyLease(0L, SyncUtils.getBoundedString(response, "lease", 6000)).getString("email"), email)) {
            ErrorReporter.report("ACCOUNT_RESPONSE", "\u767b\u5f55\u90ae\u7bb1\u4e0e\u6388\u6743\u8eab\u4efd\u4e0d\u4e00\u81f4\u3002");
            return;
        }
        JSONArray devices = response.getJSONArray("devices");
        // At most 100 devices are accepted. Each one is checked in the loop below.
        SyncUtils.checkInput(devices.length() <= 100);
        HashSet<String> ids = new HashSet<>();
        for (Object item : Check.toList(devices)) {
            JSONObject device = (JSONObject) item;
            // UUID.fromString throws IllegalArgumentException on an id that is not a UUID, which
            // ends the check.
            UUID.fromString(SyncUtils.getBoundedString(device, "id", 36));
            // ids.add returns false for a device id seen before, so duplicate ids fail. Names must
            // have 1 to 80 characters, and lastSeen must not be negative.
            SyncUtils.checkInput(ids.add(device.getString("id")) && SyncUtils.getBoundedString(device, "name", 80).length() > 0
                    && device.getLong("lastSeen") >= 0L);
        }
        // memberName is optional, but when it is present it must pass validateName.
        if (response.has("memberName")) {
            validateName(response.getString("memberName"));
        }
    }

    // The lease is "payload.signature", both URL-safe Base64, signed with Ed25519.
    public final JSONObject verifyLease(long trustedTime, String lease) throws JSONException {
        // The PEM header, footer and all whitespace are removed. What remains is standard Base64
        // for the X.509 SubjectPublicKeyInfo bytes.
        String publicKeyPem = accountConfig.getString("leasePublicKey");
        String deviceId = deviceId();
        // A single wall-clock reading is used for every time rule below.
        long now = ((Number) wallClock.now()).longValue();
        JSONObject payload;
        long issuedAt;
        long expiresAt;
        long vipUntil;
        try {
            SyncUtils.checkInput(lease.length() <= 6000);
            // Requires exactly two parts. The signature must be 86 characters, which is the
            // unpadded URL-safe Base64 length of a 64-byte Ed25519 signature (ceil(64 * 4 / 3) =
            // 86).
            List<String> parts = PathUtils.split(lease, new char[]{'.'}, 6);
            SyncUtils.checkInput(parts.size() == 2 && parts.get(1).length() == 86);
            String keyBody = publicKeyPem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
            byte[] publicKeyBytes = Base64.getDecoder().decode(Pattern.compile("\\s").matcher(keyBody).replaceAll(""));
            BouncyCastleProvider provider = AccountCrypto.PROVIDER;
            PublicKey publicKey = KeyFactory.getInstance("Ed25519", provider).generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            Signature signature = Signature.getInstance("Ed25519", provider);
            signature.initVerify(publicKey);
            // The signature covers the encoded payload text exactly as received, not the decoded
            // JSON.
            signature.update(parts.get(0).getBytes(StandardCharsets.UTF_8));
            SyncUtils.checkInput(signature.verify(AccountCrypto.decodeUrlBase64(parts.get(1))));
            // newDecoder reports malformed UTF-8 instead of replacing it, so a payload with bad
            // bytes fails rather than being parsed.
            payload = new JSONObject(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(AccountCrypto.decodeUrlBase64(parts.get(0)))).toString());
            HashSet<String> keys = new HashSet<>();
            Iterator<String> keyIterator = payload.keys();
            while (keyIterator.hasNext()) {
                keys.add(keyIterator.next());
            }
            // The payload's key set must equal this set exactly. An extra key or a missing key
            // both fail.
            SyncUtils.checkInput(keys.equals(CollectionBase.setOf(new String[]{"version", "iss", "aud", "sub", "email", "deviceId",
                    "issuedAt", "expiresAt", "vipUntil", "tier", "features"})));
            // The version, issuer and audience are fixed values. deviceId ties the lease to the id
            // stored on this device.
            SyncUtils.checkInput(payload.getInt("version") == 1 && Objects.equals(payload.getString("iss"), "up-shell-accounts")
                    && Objects.equals(payload.getString("aud"), "up-shell-desktop")
                    && Objects.equals(payload.getString("deviceId"), deviceId));
            UUID.fromString(payload.getString("sub"));
            SyncUtils.checkInput(SyncUtils.getBoundedString(payload, "email", 254).length() > 0);
            // Each of these fields must parse as an Integer or a Long; a double or a string fails.
            // The value must lie in [0, 2^53).
            for (String key : new String[]{"version", "issuedAt", "expiresAt", "vipUntil"}) {
                Object value = payload.get(key);
                boolean valid;
                if (value instanceof Integer || value instanceof Long) {
                    long number = payload.getLong(key);
                    valid = 0L <= number && number < MAX_SAFE_JS_INTEGER;
                } else {
                    valid = false;
                }
                SyncUtils.checkInput(valid);
            }
            issuedAt = payload.getLong("issuedAt");
            expiresAt = payload.getLong("expiresAt");
            vipUntil = payload.getLong("vipUntil");
        } catch (Exception ignored) {
            ErrorReporter.report("ACCOUNT_LEASE",
                    "\u8d26\u53f7\u79bb\u7ebf\u6388\u6743\u5df2\u5931\u6548\u6216\u672c\u673a\u65f6\u95f4\u6539\u53d8\uff0c\u8bf7\u8054\u7f51\u5237\u65b0\u3002\u57fa\u7840 SSH/SFTP \u4ecd\u53ef\u4f7f\u7528\u3002");
            return null;
        }
        // For example, with offlineDays 7 and issuedAt T, expiresAt must be after now and after T,
        // and at most T + 604,800,000 ms. T itself may be up to 60 s ahead of now. A trustedTime
        // more than 60 s ahead of now means the wall clock went back, and the lease fails.
        long latestAllowed = now + OFFLINE_GRACE_MS;
        boolean timesValid = issuedAt <= latestAllowed
                && expiresAt > now
                && expiresAt > issuedAt
                && expiresAt <= offlineDays * 86_400_000L + issuedAt
                && trustedTime <= latestAllowed;
        try {
            SyncUtils.checkInput(timesValid);
            String tier = payload.getString("tier");
            // Only "free" and "vip" are accepted. A vip lease must carry a vipUntil that is at
            // least expiresAt and still in the future.
            SyncUtils.checkInput(Arrays.asList(new String[]{"free", "vip"}).contains(tier)
                    && (!Objects.equals(tier, "vip") || vipUntil >= expiresAt && vipUntil > now));
            JSONArray featureArray = payload.getJSONArray("features");
            boolean featuresValid;
            // The granted features can number no more than the configured ones, must be distinct,
            // and must each appear in the configured set.
            if (featureArray.length() <= features.size()) {
                ArrayList<String> featureIds = new ArrayList<>();
                for (int i = 0; i < featureArray.length(); i++) {
                    featureIds.add(featureArray.getString(i));
                }
                if (new HashSet<>(featureIds).size() == featureArray.length()) {
                    featuresValid = true;
                    for (int i = 0; i < featureArray.length(); i++) {
                        if (!features.contains(featureArray.getString(i))) {
                            featuresValid = false;
                            break;
                        }
                    }
                } else {
                    featuresValid = false;
                }
            } else {
                featuresValid = false;
            }
            SyncUtils.checkInput(featuresValid);
            return payload;
        } catch (Exception ignored) {
        }
        ErrorReporter.report("ACCOUNT_LEASE",
                "\u8d26\u53f7\u79bb\u7ebf\u6388\u6743\u5df2\u5931\u6548\u6216\u672c\u673a\u65f6\u95f4\u6539\u53d8\uff0c\u8bf7\u8054\u7f51\u5237\u65b0\u3002\u57fa\u7840 SSH/SFTP \u4ecd\u53ef\u4f7f\u7528\u3002");
        return null;
    }

    public final JSONObject account() {
        // The code reads the "account" object from the stored profile, and uses a fresh empty
        // object when it is missing. The empty object is never written back.
        JSONObject profile = ((WorkbenchStore) holder.primary).loadStore();
        JSONObject account = profile.optJSONObject("account");
        return account != null ? account : new JSONObject();
    }

    public final synchronized JSONObject request(
            String path,
            JSONObject body,
            boolean authorized,
            String sessionToken
    ) {
        try {
            ensureOpen();
            // Paths must start with /v1/ and carry no query string.
            SyncUtils.checkInput(path.startsWith("/v1/") && !PathUtils.contains(path, '?'));
            JSONObject session = currentSession();
            String token;
            // An explicit sessionToken overrides the stored session. This is how login and
            // migration call with a token that is not stored yet.
            if (sessionToken == null) {
                token = session != null ? session.optString("token") : null;
            } else {
                token = sessionToken;
            }
            if (authorized && (token == null || PathUtils.isBlank(token))) {
                throw new TransferException("SESSION_EXPIRED", "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7\u3002");
            }
            // The body is copied through its JSON text, so adding deviceId never changes the
            // caller's object.
            JSONObject payload = new JSONObject(body.toString());
            if (authorized) {
                payload.put("deviceId", deviceId());
            }
            AccountHttpReply reply;
            try {
                reply = (AccountHttpReply) api.postJson(path, payload, authorized ? token : null);
            } catch (TransferException ex) {
                throw ex;
            } catch (Exception ex) {
                this.offline = true;
                throw new TransferException("ACCOUNT_NETWORK",
                        "\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u8d26\u53f7\u670d\u52a1\uff0c\u6709\u6548\u671f\u5185\u7684\u79bb\u7ebf\u6743\u76ca\u4e0e\u672c\u673a\u8d44\u6599\u4ecd\u53ef\u4f7f\u7528\u3002");
            }
            // ensureOpen is checked again after the network wait, so a reply that arrives after
            // closing is not applied.
            ensureOpen();
            JSONObject replyBody = reply.body;
            // A reply with no boolean "ok" is rejected, whatever its HTTP status.
            if (!(replyBody.opt("ok") instanceof Boolean)) {
                throw new TransferException("ACCOUNT_RESPONSE", "\u8d26\u53f7\u54cd\u5e94\u4e0d\u5b8c\u6574\u3002");
            }
            int status = reply.status;
            // Success needs both a 2xx status and ok true, and the value must be a JSON object.
            if (200 <= status && status < 300 && replyBody.getBoolean("ok")) {
                if (!(replyBody.opt("value") instanceof JSONObject)) {
                    throw new TransferException("ACCOUNT_RESPONSE", "\u8d26\u53f7\u8fd4\u56de\u683c\u5f0f\u4e0d\u6b63\u786e\u3002");
                }
                this.offline = false;
                return replyBody.getJSONObject("value");
            }
            String code = replyBody.optString("code", "ACCOUNT_SERVICE");
            boolean boundSession;
            // The session counts as bound only when the stored token was used and the store still
            // holds that same token. A reply to an old or explicit token cannot revoke or refresh
            // the current session.
            if (authorized && sessionToken == null) {
                JSONObject current = currentSession();
                boundSession = Objects.equals(token, current != null ? current.optString("token") : null);
            } else {
                boundSession = false;
            }
            // The code revokes locally only on a 401 that carries one of these three codes. Any
            // other 401 just becomes the thrown TransferException.
            if (boundSession && reply.status == 401
                    && CollectionBase.setOf(new String[]{"SESSION_EXPIRED", "PASSWORD_CHANGED", "ACCOUNT_DISABLED"}).contains(code)) {
                revokeLocal();
            }
            // Excluding /v1/session/ paths stops a loop. The forced refresh itself posts to
            // /v1/session/refresh, and a VIP_REQUIRED answer to it would otherwise trigger another
            // refresh. Any error from the refresh is dropped so the original failure is still
            // thrown.
            if (boundSession && reply.status == 403 && Objects.equals(code, "VIP_REQUIRED") && !path.startsWith("/v1/session/")) {
                try {
                    refreshLease(false, true);
                } catch (Exception ignored) {
                }
            }
            String message = replyBody.optString("message",
                    "\u8d26\u53f7\u8bf7\u6c42\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u3002");
            // The server message is cut to 500 characters. When the reply has no code,
            // ACCOUNT_SERVICE is used.
            throw new TransferException(code, PathUtils.truncate(500, message));
        } catch (Throwable undeclared) {
            // Checked exceptions such as JSONException pass through unchanged, without being
            // declared on request.
            throw sneakyThrow(undeclared);
        }
    }

    public final void requireFeature(String feature) {
        try {
            // status has already emptied features for guests, expired leases and free leases. Only
            // a vip status with this id in its list returns early.
            JSONObject current = status();
            JSONArray granted = current.getJSONArray("features");
            if (Objects.equals(current.getString("status"), "vip")) {
                for (int i = 0; i < granted.length(); i++) {
                    if (Objects.equals(granted.getString(i), feature)) {
                        return;
                    }
                }
            }
            ErrorReporter.report("VIP_REQUIRED",
                    "\u6b64\u529f\u80fd\u9700\u8981\u6709\u6548 VIP\uff0c\u57fa\u7840 SSH/SFTP \u4e0e\u5f53\u524d\u670d\u52a1\u5668 AI \u53ef\u7ee7\u7eed\u4f7f\u7528\u3002");
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final void ensureSameSession(JSONObject expected, JSONObject current) {
        try {
            ensureOpen();
            boolean same = false;
            // A copy made before a later login or revoke carries an old localEpoch and fails here.
            // A missing localEpoch reads as -1.
            if (current != null && expected.optLong("localEpoch", -1L) == localEpoch) {
                same = true;
                // email, token and dataKey must all match. A stored session whose token or data
                // key changed no longer counts as the same session.
                for (String key : new String[]{"email", "token", "dataKey"}) {
                    if (!Objects.equals(expected.getString(key), current.getString(key))) {
                        same = false;
                        break;
                    }
                }
            }
            if (same) {
                return;
            }
            ErrorReporter.report("SESSION_CHANGED",
                    "\u8d26\u53f7\u8eab\u4efd\u5df2\u6539\u53d8\uff0c\u8bf7\u5728\u5f53\u524d\u8d26\u53f7\u91cd\u65b0\u540c\u6b65\u3002");
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The session cloud sync works with: a copy of the current one that carries localEpoch, so
     * that ensureSameSession can tell later whether it is still the same. Cloud sync is a VIP
     * feature.
     */
    public final synchronized JSONObject cloudSession() {
        try {
            requireFeature("cloud-sync");
            JSONObject session = currentSession();
            if (session == null) {
                throw new TransferException("SESSION_EXPIRED", "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7\u3002");
            }
            // This works on a copy, so adding localEpoch never writes into the stored session
            // object.
            return new JSONObject(session.toString()).put("localEpoch", localEpoch);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The cloud sync state kept in account.sync, or null before the first sync.
     */
    public final JSONObject syncState() {
        return account().optJSONObject("sync");
    }

    /**
     * Applies a finished sync to the store. The session check and the edit run in one store
     * update, so nothing is written once the account has changed.
     */
    public final void commitCloud(JSONObject session, Function edit) {
        mutate(new DispatchTask(this, session, edit, (byte) 1));
    }

    /**
     * An authorized call to the backup service, made only while the session is still the one the
     * sync started with.
     */
    public final synchronized JSONObject cloudApi(JSONObject session, String path, JSONObject body) {
        // The check and the request both run under this monitor. A login or revoke made through
        // the synchronized methods cannot slip in between them.
        ensureSameSession(session, currentSession());
        return request(path, body, true, null);
    }

    public final byte[] resolveVaultKey(JSONObject response, String email, byte[] passwordKey, String salt) throws JSONException {
        // The revision must be a non-empty string of at most 128 characters, whatever the vault
        // version.
        JSONObject vault = response.getJSONObject("vault");
        SyncUtils.checkInput(SyncUtils.getBoundedString(vault, "revision", 128).length() > 0);
        // In a version 2 vault the key travels in plain form. Otherwise a legacy password envelope
        // has to be unwrapped.
        if (vault.optInt("version") == 2) {
            // 43 characters is the unpadded URL-safe Base64 length of 32 bytes.
            String encodedKey = SyncUtils.getBoundedString(vault, "dataKey", 43);
            byte[] dataKey = AccountCrypto.decodeUrlBase64(encodedKey);
            // Encoding the bytes again and comparing rejects non-canonical strings, such as ones
            // whose unused final bits are set.
            if (dataKey.length == 32 && Objects.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(dataKey), encodedKey)) {
                return dataKey;
            }
            ErrorReporter.report("ACCOUNT_RESPONSE", "\u6258\u7ba1\u5907\u4efd\u5bc6\u94a5\u4e0d\u5b8c\u6574\u3002");
            return null;
        }
        JSONObject envelope = vault.getJSONObject("envelope");
        // Unwrapping needs the password key and the same kdfSalt the login used. fetchSession
        // passes null, so a legacy vault always ends up in the report below.
        if (passwordKey != null && Objects.equals(envelope.getString("kdfSalt"), salt)) {
            JSONObject wrapped = envelope.getJSONObject("password");
            byte[] iv = AccountCrypto.decodeUrlBase64(wrapped.getString("iv"));
            // Builds iv, then tag, then ciphertext as one buffer for decryptVault. The context
            // string includes the e-mail, tying the envelope to that account.
            byte[] ivAndTag = ArrayUtils.concat(iv, AccountCrypto.decodeUrlBase64(wrapped.getString("tag")));
            byte[] sealed = ArrayUtils.concat(ivAndTag, AccountCrypto.decodeUrlBase64(wrapped.getString("data")));
            byte[] dataKey = AccountCrypto.decryptVault(sealed, passwordKey, "up-shell-key-v1:" + email + ":password");
            String revision = vault.getString("revision");
            String encodedKey = Base64.getUrlEncoder().withoutPadding().encodeToString(dataKey);
            // Converts the vault to version 2. It sends the unwrapped key with the revision the
            // server is expected to hold, using the login token from the response because no
            // session is stored yet.
            JSONObject migrated = request("/v1/vault/migrate",
                    SyncUtils.buildJsonObject(new KeyValuePair("expectedRevision", revision), new KeyValuePair("dataKey", encodedKey)),
                    true, response.getString("token"));
            // The server has to echo the same key. Only then is the response's vault replaced, so
            // later steps read the migrated form.
            if (Objects.equals(migrated.getString("dataKey"), Base64.getUrlEncoder().withoutPadding().encodeToString(dataKey))) {
                response.put("vault", migrated);
                return dataKey;
            }
            ErrorReporter.report("VAULT_MIGRATION",
                    "\u5907\u4efd\u5347\u7ea7\u56de\u6267\u4e0d\u4e00\u81f4\uff0c\u539f\u8d44\u6599\u5df2\u4fdd\u7559\u3002");
            return null;
        }
        ErrorReporter.report("VAULT_MIGRATION",
                "\u8bf7\u5148\u5728\u539f\u684c\u9762\u7aef\u767b\u5f55\u5e76\u540c\u6b65\u65e7\u5907\u4efd\uff0c\u8d44\u6599\u672a\u8986\u76d6\u3002");
        return null;
    }

    public final String deviceId() throws JSONException {
        // The device id comes from the profile. getString throws JSONException when the key is
        // missing.
        return ((WorkbenchStore) holder.primary).loadStore().getString("deviceId");
    }

    public final void ensureOpen() {
        // Reports ACCOUNT_CLOSED through ErrorReporter once closed is set.
        if (closed) {
            ErrorReporter.report("ACCOUNT_CLOSED",
                    "\u8d26\u53f7\u6838\u9a8c\u5df2\u7ed3\u675f\uff0c\u8bf7\u5728\u5f53\u524d\u7a97\u53e3\u91cd\u8bd5\u3002");
        }
    }

    public final JSONObject login(
            String email,
            String password
    ) throws InvalidKeyException, NoSuchAlgorithmException, JSONException, TransferException {
        try {
            synchronized (this) {
                // Trims the e-mail and lowercases it with Locale.ROOT, so the result does not
                // depend on the device's language. The result must be 3 to 254 characters long.
                String normalizeEmail = PathUtils.trim(email).toString().toLowerCase(Locale.ROOT);
                int length = normalizeEmail.length();
                SyncUtils.checkInput(3 <= length && length < 255);
                // The salt request is unauthorized (mask 8) because no session exists yet.
                String salt = requestWithDefaults(this, "/v1/auth/parameters",
                        SyncUtils.buildJsonObject(new KeyValuePair("email", normalizeEmail)), null, 8).getString("kdfSalt");
                // first is the secret sent to the server. second is the byte key used to unwrap a
                // legacy vault, and every exit path below wipes it.
                KeyValuePair auth = AccountCrypto.deriveAccountKey(password, salt);
                JSONObject response;
                byte[] vaultKey;
                try {
                    response = requestWithDefaults(this, "/v1/auth/login", SyncUtils.buildJsonObject(
                            new KeyValuePair("email", normalizeEmail),
                            new KeyValuePair("authSecret", auth.first),
                            new KeyValuePair("deviceId", deviceId()),
                            new KeyValuePair("deviceName", "UP-Shell Android"),
                            new KeyValuePair("backupMode", "managed-v2")), null, 8);
                    verifyLoginResponse(normalizeEmail, response);
                    vaultKey = resolveVaultKey(response, normalizeEmail, (byte[]) auth.second, salt);
                    // localEpoch increases only after the response and vault key have both been
                    // checked. Any cloud session copied before this login then fails
                    // ensureSameSession.
                    localEpoch += 1L;
                } catch (Throwable th) {
                    ArrayUtils.wipe((byte[]) auth.second);
                    throw th;
                }
                try {
                    // The session and key are stored only after every check has passed. If storing
                    // fails, both key buffers are zeroed before the exception leaves.
                    mutate(new ActionTask(normalizeEmail, vaultKey, response, this, (byte) 0));
                } catch (Throwable th) {
                    Arrays.fill(vaultKey, 0, vaultKey.length, (byte) 0);
                    ArrayUtils.wipe((byte[]) auth.second);
                    throw th;
                }
                JSONObject result;
                try {
                    // The vault key is zeroed right after the store edit, before anything else can
                    // fail.
                    Arrays.fill(vaultKey, 0, vaultKey.length, (byte) 0);
                    // If the cleared flag cannot be committed, the account stays revoked and the
                    // listener is closed. The stored login data remain.
                    if (!persistRevoked(false)) {
                        revoked = true;
                        sessionListener.close();
                        throw new TransferException("ACCOUNT_STORAGE",
                                "\u767b\u5f55\u8d44\u6599\u5df2\u4fdd\u5b58\uff0c\u5c1a\u672a\u6062\u590d\u672c\u673a\u6388\u6743\u3002\u8bf7\u91cd\u65b0\u6838\u5b9e\u3002");
                    }
                    revoked = false;
                    // Takes fresh clock anchors and resets the refresh limiter, so status and
                    // refreshIfDue measure from this login.
                    lastWallTime = ((Number) wallClock.now()).longValue();
                    lastElapsed = ((Number) elapsedClock.now()).longValue();
                    rateLimiter.reset(((Number) elapsedClock.now()).longValue());
                    result = status();
                } catch (Throwable th) {
                    ArrayUtils.wipe((byte[]) auth.second);
                    throw th;
                }
                ArrayUtils.wipe((byte[]) auth.second);
                return result;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final JSONObject sessionActions() throws JSONException {
        synchronized (this) {
            JSONObject session = currentSession();
            String deviceId = deviceId();
            // Hands SessionActions references to revokeLocal and status, together with a callback
            // on this manager, so it can act on the session it describes.
            return SessionActions.describe(session, deviceId,
                    new CheckAction(0, this, AccountManager.class, "revokeLocal", "revokeLocal()V", 0, (byte) 0),
                    new CallbackAdapter(this, (byte) 0),
                    new CheckAction(0, this, AccountManager.class, "status", "status()Lorg/json/JSONObject;", 0, (byte) 1));
        }
    }

    public final void refreshIfDue(boolean force) throws JSONException, TransferException {
        boolean signedIn;
        synchronized (this) {
            // Checks the signed-in state under this monitor. The rate checks below use only the
            // limiter's own monitor.
            JSONObject profile = ((WorkbenchStore) holder.primary).loadStore();
            signedIn = profile != null && currentSession() != null;
        }
        if (!signedIn) {
            return;
        }
        RetryState state = rateLimiter;
        long now = ((Number) elapsedClock.now()).longValue();
        boolean refreshDue;
        synchronized (state) {
            Number lastRefresh = state.lastSuccessTimeForced;
            // A full refresh is due when none has succeeded yet, or when six hours have passed
            // since the last one.
            refreshDue = lastRefresh == null || now - lastRefresh.longValue() >= FULL_REFRESH_INTERVAL_MS;
        }
        // Example: force is false, the last full refresh was 2 h ago and the last success 3 min
        // ago, so the method returns. At 6 min it sends a light check. With force true, a check is
        // sent whenever a full refresh is not due.
        if (!force && !refreshDue) {
            long checkNow = ((Number) elapsedClock.now()).longValue();
            boolean checkDue = false;
            synchronized (state) {
                Number lastCheck = state.lastSuccessTime;
                if (lastCheck == null || checkNow - lastCheck.longValue() >= REFRESH_SUCCESS_COOLDOWN_MS) {
                    checkDue = true;
                }
            }
            if (!checkDue) {
                return;
            }
        }
        // Passes verifyOnly as !refreshDue. A due full refresh posts to /v1/session/refresh;
        // anything else posts to /v1/session/check.
        refreshLeaseWithDefaults(this, !refreshDue, 2);
    }

    public final boolean persistRevoked(boolean value) {
        boolean committed;
        synchronized (lock) {
            ensureOpen();
            // commit() writes to disk synchronously and returns whether it succeeded. Callers use
            // that result to decide whether to clear the in-memory flag.
            committed = ((SharedPreferences) holder.secondary).edit().putBoolean("revoked", value).commit();
        }
        return committed;
    }

    public final synchronized JSONObject paymentRequest(String action, JSONObject body) throws IOException,
            NoSuchAlgorithmException, JSONException, TransferException {
        // Only these five actions are accepted. Each maps to a path under /v1/app/payments/.
        SyncUtils.checkInput(CollectionBase.setOf(new String[]{"catalog", "list", "get", "checkout", "cancel"}).contains(action));
        JSONObject session = currentSession();
        if (session != null) {
            String email = session.optString("email");
            if (email != null) {
                // A cancel opened under another account is refused when the body names a different
                // owner e-mail.
                if (action.equals("cancel") && body.has("ownerEmail") && !Objects.equals(body.optString("ownerEmail"), email)) {
                    throw new TransferException("SESSION_EXPIRED",
                            "\u8d26\u53f7\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u8ba2\u5355\u3002");
                }
                // Payment intents are keyed by the SHA-256 hex of the account e-mail.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(email.getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                for (byte b : hash) {
                    // For a byte argument, %02x prints the unsigned value, so the byte 0xAB
                    // becomes "ab" and 0x05 becomes "05". That gives 64 hex characters in all.
                    builder.append(String.format("%02x", b));
                }
                String ownerHash = builder.toString();
                if (action.equals("cancel")) {
                    String orderId = body.getString("id");
                    // The intent is stored before the server is asked to cancel, so a crash or
                    // network error leaves a record that get and list reconcile later.
                    if (!cancelIntents(this, ownerHash).contains(orderId)) {
                        // Each owner may have at most 32 distinct pending cancel intents. An id
                        // that is already recorded does not count again.
                        if (cancelIntents(this, ownerHash).size() >= 32) {
                            throw new TransferException("PAYMENT_REVIEW",
                                    "\u5f85\u6838\u5b9e\u7684\u53d6\u6d88\u8ba2\u5355\u8fc7\u591a\uff0c\u8bf7\u5148\u6838\u5b9e\u539f\u8ba2\u5355\u3002");
                        }
                        mutate(new CancelIntentAction(ownerHash, orderId, (byte) 0));
                    }
                    JSONObject order = requestWithDefaults(this, "/v1/app/payments/cancel",
                            SyncUtils.buildJsonObject(new KeyValuePair("id", orderId)), null, 12);
                    // Same settling rule as reconcileCancelIntent, applied to the reply from this
                    // cancel.
                    if (CollectionBase.setOf(new String[]{"closing", "closed", "paid", "fulfilled"}).contains(order.optString("status"))
                            && cancelIntents(this, ownerHash).contains(orderId)) {
                        mutate(new CancelIntentAction(ownerHash, orderId, (byte) 1));
                    }
                    return order;
                }
                if (action.equals("get")) {
                    String orderId = body.getString("id");
                    return reconcileCancelIntent(this, ownerHash, orderId,
                            requestWithDefaults(this, "/v1/app/payments/get", body, null, 12));
                }
                // Checkout is refused for an order whose cancel outcome has not been confirmed
                // yet.
                if (action.equals("checkout") && cancelIntents(this, ownerHash).contains(body.getString("id"))) {
                    throw new TransferException("PAYMENT_STATE",
                            "\u53d6\u6d88\u7ed3\u679c\u5f85\u6838\u5b9e\uff0c\u8bf7\u5148\u6838\u5b9e\u539f\u8ba2\u5355\u3002");
                }
                JSONObject result = requestWithDefaults(this, "/v1/app/payments/".concat(action), body, null, 12);
                if (action.equals("list")) {
                    JSONArray items = result.optJSONArray("items");
                    if (items == null) {
                        items = new JSONArray();
                    }
                    // Every order with a recorded intent is fetched and reconciled, and any
                    // matching entry in items is replaced with the fresh order. Intents for orders
                    // missing from the page are still reconciled.
                    Iterator iterator = cancelIntents(this, ownerHash).iterator();
                    while (iterator.hasNext()) {
                        String orderId = (String) iterator.next();
                        JSONObject order = reconcileCancelIntent(this, ownerHash, orderId, requestWithDefaults(this,
                                "/v1/app/payments/get", SyncUtils.buildJsonObject(new KeyValuePair("id", orderId)), null, 12));
                        int length = items.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (Objects.equals(item != null ? item.optString("id") : null, orderId)) {
                                items.put(i, order);
                            }
                        }
                    }
                }
                return result;
            }
        }
        throw new TransferException("SESSION_EXPIRED", "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7\u3002");
    }

    public final synchronized JSONObject createPayment(String plan) throws IOException, NoSuchAlgorithmException, JSONException,
            TransferException {
        // Only these four plans are accepted.
        SyncUtils.checkInput(CollectionBase.setOf(new String[]{"month", "quarter", "halfyear", "year"}).contains(plan));
        JSONObject session = currentSession();
        if (session != null) {
            String email = session.optString("email");
            if (email != null) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(email.getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                for (byte b : hash) {
                    builder.append(String.format("%02x", b));
                }
                String ownerHash = builder.toString();
                JSONObject profile = ((WorkbenchStore) holder.primary).loadStore();
                JSONObject intents;
                JSONObject pending;
                // paymentIntents maps an owner hash to an object from plan to request id.
                if (profile != null && (intents = profile.optJSONObject("paymentIntents")) != null) {
                    pending = intents.optJSONObject(ownerHash);
                } else {
                    pending = null;
                }
                if (pending != null) {
                    ArrayList<String> plans = new ArrayList<>();
                    Iterator<String> keys = pending.keys();
                    while (keys.hasNext()) {
                        plans.add(keys.next());
                    }
                    // For each other plan with a stored request id, create is sent again with that
                    // id and the order is fetched. The first order that is not fulfilled or closed
                    // is returned, and no new order is created.
                    for (String otherPlan : plans) {
                        if (!Objects.equals(otherPlan, plan)) {
                            String requestId = pending.optString(otherPlan);
                            if (!PathUtils.isBlank(requestId)) {
                                String orderId = requestWithDefaults(this, "/v1/app/payments/create",
                                        SyncUtils.buildJsonObject(new KeyValuePair("plan", otherPlan), new KeyValuePair("requestId", requestId)),
                                        null, 12).getString("id");
                                JSONObject order = paymentRequest("get", SyncUtils.buildJsonObject(new KeyValuePair("id", orderId)));
                                if (!CollectionBase.setOf(new String[]{"fulfilled", "closed"}).contains(order.optString("status"))) {
                                    return order;
                                }
                            }
                        }
                    }
                }
                // requestId.value starts empty and is read after the store edit, which receives
                // this holder together with the owner hash and the plan.
                DocumentRef requestId = new DocumentRef();
                requestId.value = "";
                mutate(new DispatchTask(ownerHash, requestId, plan));
                JSONObject order = requestWithDefaults(this, "/v1/app/payments/create",
                        SyncUtils.buildJsonObject(new KeyValuePair("plan", plan), new KeyValuePair("requestId", requestId.value)), null, 12);
                String orderId = order.optString("id");
                JSONObject latest = ((WorkbenchStore) holder.primary).loadStore();
                if (latest != null) {
                    JSONObject cancelIntents = latest.optJSONObject("paymentCancelIntents");
                    if (cancelIntents != null) {
                        JSONObject owned = cancelIntents.optJSONObject(ownerHash);
                        // If the new order id already has a cancel intent, it is fetched again
                        // through get so the returned order reflects that reconciliation.
                        if (owned != null && owned.has(orderId)) {
                            order = paymentRequest("get", SyncUtils.buildJsonObject(new KeyValuePair("id", orderId)));
                        }
                    }
                }
                return order;
            }
        }
        throw new TransferException("SESSION_EXPIRED", "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7\u3002");
    }

    public final synchronized void clearPaymentIntents(String plan) throws IOException, NoSuchAlgorithmException, JSONException,
            TransferException {
        // The plan is checked against the same four values, but clearing covers every pending plan
        // of the owner.
        SyncUtils.checkInput(CollectionBase.setOf(new String[]{"month", "quarter", "halfyear", "year"}).contains(plan));
        JSONObject session = currentSession();
        if (session != null) {
            String email = session.optString("email");
            if (email != null) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(email.getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                for (byte b : hash) {
                    builder.append(String.format("%02x", b));
                }
                String ownerHash = builder.toString();
                JSONObject profile = ((WorkbenchStore) holder.primary).loadStore();
                if (profile != null) {
                    JSONObject intents = profile.optJSONObject("paymentIntents");
                    if (intents != null) {
                        JSONObject pending = intents.optJSONObject(ownerHash);
                        if (pending != null) {
                            ArrayList<String> plans = new ArrayList<>();
                            Iterator<String> keys = pending.keys();
                            while (keys.hasNext()) {
                                plans.add(keys.next());
                            }
                            // Each pending plan's order is created again with its stored request
                            // id and then checked. The first one that is not fulfilled, closed or
                            // closing throws PAYMENT_PENDING before anything is edited.
                            for (String pendingPlan : plans) {
                                String requestId = pending.optString(pendingPlan);
                                if (!PathUtils.isBlank(requestId)) {
                                    String orderId = requestWithDefaults(this, "/v1/app/payments/create",
                                            SyncUtils.buildJsonObject(new KeyValuePair("plan", pendingPlan), new KeyValuePair("requestId", requestId)),
                                            null, 12).getString("id");
                                    JSONObject order = paymentRequest("get", SyncUtils.buildJsonObject(new KeyValuePair("id", orderId)));
                                    if (!CollectionBase.setOf(new String[]{"fulfilled", "closed", "closing"})
                                            .contains(order.optString("status"))) {
                                        throw new TransferException("PAYMENT_PENDING",
                                                "\u8bf7\u5148\u5904\u7406\u539f\u8ba2\u5355\uff0c\u907f\u514d\u91cd\u590d\u4ed8\u6b3e\u3002");
                                    }
                                }
                            }
                            // The edit runs only when every pending order has settled, and it
                            // receives all of the owner's plan keys at once.
                            mutate(new PaymentIntentsEdit(ownerHash, plans, (byte) 1));
                            return;
                        }
                    }
                }
                // With no profile, no intents, or no entry for this owner, the method returns
                // without changing anything.
                return;
            }
        }
        throw new TransferException("SESSION_EXPIRED", "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7\u3002");
    }

    public final void recordPaymentCancel(String orderId, String ownerHash) throws TransferException {
        // An order id is "UP" followed by exactly 48 lowercase hex digits.
        Pattern pattern = Pattern.compile("^UP[a-f0-9]{48}$");
        if (pattern.matcher(orderId).matches()) {
            // Java monitors are reentrant, so mutate can take lock again inside this block. The
            // revoked check and the edit form one step.
            synchronized (lock) {
                ensureOpen();
                if (revoked) {
                    throw new TransferException("SESSION_EXPIRED", "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7\u3002");
                }
                mutate(new CancelIntentAction(ownerHash, orderId, (byte) 2));
            }
            return;
        }
        ErrorReporter.report("INPUT", "\u8bf7\u9009\u62e9\u6709\u6548\u7684\u8ba2\u5355\u3002");
    }

    public final JSONObject refreshLease(boolean verifyOnly, boolean requireTierChange) throws JSONException, TransferException {
        RetryState state = rateLimiter;
        long current = ((Number) elapsedClock.now()).longValue();
        Long generation = null;
        attempt:
        {
            synchronized (state) {
                // A new attempt needs no attempt in flight and the backoff time in nextAttemptTime
                // to have passed. Otherwise the method returns the current status without any
                // network call.
                if (!state.inFlight && current >= state.nextAttemptTime) {
                    if (requireTierChange) {
                        Number lastForced = state.pendingToken;
                        // Forced refreshes are spaced by pendingToken. Example: a forced refresh
                        // at 30,000 ms after one at 0 is skipped because 30,000 < 60,000.
                        if (lastForced != null && current - lastForced.longValue() < FORCED_REFRESH_WINDOW_MS) {
                            break attempt;
                        }
                        state.pendingToken = current;
                    } else {
                        Number lastAttempt = state.startTime;
                        // Normal refreshes are spaced by startTime. Example: an attempt at 10,000
                        // ms after one at 0 is skipped because 10,000 < 15,000.
                        if (lastAttempt != null && current - lastAttempt.longValue() < REFRESH_ATTEMPT_COOLDOWN_MS) {
                            break attempt;
                        }
                    }
                    state.startTime = current;
                    state.inFlight = true;
                    // The generation number tags this attempt, so finishAttempt can tell it apart
                    // from others.
                    generation = state.generation += 1L;
                }
            }
        }
        if (generation != null) {
            long generationValue = generation;
            JSONObject result;
            try {
                result = fetchSession(verifyOnly);
            } catch (Throwable th) {
                // A failure is recorded before it is rethrown. The third argument marks whether
                // this was a full refresh.
                rateLimiter.finishAttempt(generationValue, ((Number) elapsedClock.now()).longValue(), !verifyOnly, false);
                throw th;
            }
            rateLimiter.finishAttempt(generationValue, ((Number) elapsedClock.now()).longValue(), !verifyOnly, true);
            return result;
        }
        return status();
    }

    public final synchronized JSONObject fetchSession(boolean verifyOnly) throws JSONException, TransferException {
        // Without a usable session there is nothing to refresh, so the method just reports status.
        if (currentSession() == null) {
            return status();
        }
        // The wall time is taken before the request. It becomes lastWallTime and is passed to the
        // store edit, so the time the reply took is not counted.
        long requestStartedAt = ((Number) wallClock.now()).longValue();
        JSONObject session = currentSession();
        String path = verifyOnly ? "/v1/session/check" : "/v1/session/refresh";
        JSONObject body;
        if (verifyOnly) {
            // A check sends the vipUntil this device knows about. The server may answer with only
            // valid=true instead of a new lease.
            body = SyncUtils.buildJsonObject(new KeyValuePair("knownVipUntil", Long.valueOf(status().optLong("vipUntil"))));
        } else {
            body = SyncUtils.buildJsonObject(new KeyValuePair("backupMode", "managed-v2"));
        }
        JSONObject reply = requestWithDefaults(this, path, body, null, 12);
        if (verifyOnly && !reply.has("lease")) {
            if (!Objects.equals(reply.opt("valid"), Boolean.TRUE)) {
                throw new TransferException("ACCOUNT_RESPONSE", "\u4f1a\u8bdd\u6838\u9a8c\u56de\u6267\u4e0d\u6b63\u786e\u3002");
            }
            return status();
        }
        // A lease that fails verification leads to the report and null return in verifyLease.
        JSONObject lease = verifyLease(0L, reply.getString("lease"));
        if (!Objects.equals(lease.getString("email"), session.getString("email"))) {
            throw new TransferException("ACCOUNT_RESPONSE", "\u8d26\u53f7\u8eab\u4efd\u4e0d\u4e00\u81f4\u3002");
        }
        JSONObject previous = status();
        JSONArray previousFeatures = previous.getJSONArray("features");
        JSONArray leaseFeatures = lease.getJSONArray("features");
        ArrayList<String> availableFeatures = new ArrayList<>();
        for (int i = 0; i < leaseFeatures.length(); i++) {
            availableFeatures.add(leaseFeatures.getString(i));
        }
        boolean entitlementReduced = true;
        // Entitlement counts as reduced if vipUntil or expiresAt fell below the previous status,
        // or if any feature granted before is missing or the tier is no longer vip. Example:
        // previous features ["cloud-sync"] and a lease of tier free is reduced. With no previous
        // features, nothing is counted as reduced.
        if (lease.getLong("vipUntil") >= previous.optLong("vipUntil")
                && lease.getLong("expiresAt") >= previous.optLong("offlineUntil")) {
            entitlementReduced = false;
            for (int i = 0; i < previousFeatures.length(); i++) {
                if (!Objects.equals(lease.getString("tier"), "vip") || !availableFeatures.contains(previousFeatures.getString(i))) {
                    entitlementReduced = true;
                    break;
                }
            }
        }
        JSONObject sessionUpdate = new JSONObject(session.toString()).put("lease", reply.getString("lease"));
        // On a reduction, access is withdrawn first: revoked is set, the listener is closed and
        // the flag is persisted as far as possible. The new lease is stored only after that, and a
        // failed write leaves the device revoked.
        if (entitlementReduced) {
            revoked = true;
            sessionListener.close();
            try {
                persistRevoked(true);
            } catch (Throwable ignored) {
            }
            try {
                mutate(new ResultTransformer(sessionUpdate, requestStartedAt, (byte) 0));
            } catch (Exception error) {
                throw new TransferException("ACCOUNT_STORAGE",
                        "\u6743\u9650\u5df2\u6536\u7d27\uff0c\u4fdd\u5b58\u5931\u8d25\uff1b\u8bf7\u6062\u590d\u5b58\u50a8\u540e\u91cd\u65b0\u767b\u5f55\u3002");
            }
        }
        if (!verifyOnly) {
            // A full refresh gets the same reply checks as a login. The key is resolved without a
            // password, so only a version 2 vault succeeds.
            verifyLoginResponse(session.getString("email"), reply);
            byte[] vaultKey = resolveVaultKey(reply, session.getString("email"), null, null);
            try {
                // Every reply field overwrites the session copy, then dataKey is set from the
                // resolved key. The key buffer is zeroed even if a put throws.
                for (String key : (Iterable<String>) reply::keys) {
                    sessionUpdate.put(key, reply.get(key));
                }
                sessionUpdate.put("dataKey", Base64.getUrlEncoder().withoutPadding().encodeToString(vaultKey));
            } finally {
                Arrays.fill(vaultKey, 0, vaultKey.length, (byte) 0);
            }
        }
        mutate(new ResultTransformer(sessionUpdate, requestStartedAt, (byte) 1));
        if (entitlementReduced) {
            // The restriction is lifted only after the new lease is stored and the preference
            // commit succeeds. Otherwise the device stays revoked.
            if (!persistRevoked(false)) {
                throw new TransferException("ACCOUNT_STORAGE",
                        "\u65b0\u6743\u9650\u4fdd\u5b58\u540e\u672a\u80fd\u89e3\u9664\u672c\u673a\u9650\u5236\u3002");
            }
            revoked = false;
        }
        // Unlike login, this anchors the wall clock at the time the request started.
        lastWallTime = requestStartedAt;
        lastElapsed = ((Number) elapsedClock.now()).longValue();
        return status();
    }

    public final synchronized JSONObject revokeDevice(String targetDeviceId) throws JSONException {
        JSONObject result = requestWithDefaults(this, "/v1/session/revoke",
                SyncUtils.buildJsonObject(new KeyValuePair("targetDeviceId", targetDeviceId)), null, 12);
        // Revoking this device's own id signs it out locally. Any other id updates the stored
        // device list from the reply.
        if (targetDeviceId.equals(deviceId())) {
            revokeLocal();
        } else {
            mutate(new SessionDevicesEdit(result, (byte) 0));
        }
        return status();
    }

    public final void revokeLocal() {
        // In-memory state changes first: the epoch moves, revoked is set and the listener closes.
        // The device is signed out in this process even if both storage steps below fail.
        localEpoch += 1L;
        revoked = true;
        sessionListener.close();
        try {
            // A failed preference write is ignored. The flag stays set in memory until restart.
            persistRevoked(true);
        } catch (Throwable ignored) {
        }
        try {
            mutate(SessionClearEdit.INSTANCE);
        } catch (Exception ignored) {
            ErrorReporter.report("ACCOUNT_STORAGE",
                    "\u672c\u673a\u5df2\u9650\u5236\u9ad8\u7ea7\u6743\u9650\uff0c\u8d26\u53f7\u8d44\u6599\u4fdd\u5b58\u5931\u8d25\uff1b\u8bf7\u6062\u590d\u5b58\u50a8\u540e\u91cd\u65b0\u767b\u5f55\u3002");
        }
    }

    public final JSONObject currentSession() {
        // Returns null whenever revoked or closed is set, whatever the store holds.
        if (revoked || closed) {
            return null;
        }
        return account().optJSONObject("session");
    }

    public final synchronized JSONObject status() throws JSONException {
        JSONObject session = currentSession();
        JSONObject account = account();
        String deviceId = deviceId();
        JSONArray devices;
        // A session without a device list shows as an empty array.
        if (session == null || (devices = session.optJSONArray("devices")) == null) {
            devices = new JSONArray();
        }
        // The defaults describe a guest. Fields are overwritten below once a session and a valid
        // lease exist.
        JSONObject result = SyncUtils.buildJsonObject(
                new KeyValuePair("configured", Boolean.TRUE),
                new KeyValuePair("deviceId", deviceId),
                new KeyValuePair("offline", Boolean.valueOf(this.offline)),
                new KeyValuePair("devices", devices),
                new KeyValuePair("vaultLocked", Boolean.FALSE),
                new KeyValuePair("features", new JSONArray()),
                new KeyValuePair("status", "guest"));
        if (session == null) {
            return result;
        }
        result.put("email", session.optString("email")).put("memberName", session.optString("memberName"));
        TransferException failure;
        expired:
        {
            long trustedTime;
            try {
                // Makes the catch below legal; the exception is thrown without being declared.
                if (false) {
                    throw (TransferException) null;
                }
                // The trustedTime value passed in is the larger of the stored highWater and
                // lastWallTime plus the elapsed time since lastElapsed. Example: lastWallTime
                // 1,000,000, lastElapsed 500 and an elapsed reading of 2,500 give 1,002,000. A
                // wall clock set back to 900,000 then fails, because 1,002,000 > 900,000 + 60,000.
                JSONObject lease = verifyLease(
                        Math.max(
                                account.optLong("highWater"),
                                lastWallTime + ((Number) elapsedClock.now()).longValue() - lastElapsed
                        ),
                        session.getString("lease")
                );
                // Only a vip lease exposes its features. A free lease keeps the empty features
                // array.
                result.put("status", lease.getString("tier")).put("vipUntil", lease.getLong("vipUntil"))
                        .put("offlineUntil", lease.getLong("expiresAt"));
                if (Objects.equals(lease.getString("tier"), "vip")) {
                    result.put("features", lease.getJSONArray("features"));
                }
                trustedTime = ((Number) wallClock.now()).longValue();
                // highWater is written only when the wall clock is more than one second past it,
                // so status calls do not write to the store every time.
                if (trustedTime <= account.optLong("highWater") + 1000L) {
                    return result;
                }
            } catch (TransferException ex) {
                failure = ex;
                break expired;
            }
            try {
                // Advances highWater to the current wall time. If the write fails, the device is
                // revoked and the result falls through to expired with the storage message.
                mutate(new HighWaterEdit((byte) 0, trustedTime));
                return result;
            } catch (Exception ex) {
                try {
                    revoked = true;
                    sessionListener.close();
                    persistRevoked(true);
                    throw new TransferException("ACCOUNT_STORAGE",
                            "\u65f6\u95f4\u6838\u9a8c\u65e0\u6cd5\u4fdd\u5b58\uff0c\u5df2\u6682\u505c\u9ad8\u7ea7\u6743\u76ca\uff0c\u539f\u8d44\u6599\u4fdd\u7559\u3002");
                } catch (TransferException storageFailure) {
                    failure = storageFailure;
                }
            }
        }
        // Any failure ends as an expired status with no features, carrying the exception's
        // message, while email and memberName stay set.
        result.put("status", "expired").put("features", new JSONArray()).put("message", failure.getMessage());
        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so "throw sneakyThrow(x)" compiles.
        // The cast is erased at runtime, so the original exception, checked or not, propagates
        // unchanged.
        throw (T) thrown;
    }
}
