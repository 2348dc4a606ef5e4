/*
 * Synchronizes the locally stored hosts, saved credentials, custom commands and AI model profiles
 * with one encrypted cloud backup tied to the signed-in account. sync drives the whole flow. It
 * reads the session and the stored sync state, and reshapes local data into backup form with
 * migrateLegacy. It then fetches the cloud copy by revision, decrypts and checks it with
 * decryptBackup and validateBackup, and merges baseline, local and cloud. It uploads when the
 * merge differs from the cloud and hands the result to the account commit callback. A busy flag
 * admits one sync at a time, and the volatile state object carries progress, conflicts and errors,
 * which callers read as copies.
 */
package unnamed;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudSync {
    /**
     * Email of the account the previous sync ran for. When the session reports a different email,
     * sync resets state before going on.
     */
    public String boundEmail;
    public final HostStore hostStore;
    /**
     * Bound to the account manager's commitCloud. It is called once per completed sync with the
     * session and a callback that persists the merged result.
     */
    public final StatusUpdater committer;
    /**
     * Yields the current session JSON. sync reads "email" and "dataKey" from it, and checkSession
     * calls it again later to detect an account switch during a sync.
     */
    public final CheckAction sessionSupplier;
    /**
     * Yields the stored sync state, which may be null. sync reads owner, allowed, baseline,
     * checkedAt, revision and savedAt from it.
     */
    public final CheckAction syncStateSupplier;
    /**
     * Sends a request body to a backup endpoint path using the session and returns the server's
     * JSON reply.
     */
    public final CloudApi api;
    public final Progress clock;
    /**
     * Set for the length of one sync and cleared in its finally block, so overlapping calls are
     * refused.
     */
    public final AtomicBoolean busy;
    /**
     * Replaced with a new object on every status change in this class, never edited in place.
     * volatile makes the newest object visible to other threads, and readers receive copies
     * through stateSnapshot.
     */
    public volatile JSONObject state;

    public CloudSync(CredentialVault vault, AccountManager accountManager) {
        // The getClass calls act as null checks, so a null vault or manager fails here before any
        // field is set.
        vault.getClass();
        accountManager.getClass();
        // Source of the local hosts, commands and credentials that sync reshapes into a backup.
        hostStore = new HostStore(vault, (byte) 4);
        committer = new StatusUpdater(2, accountManager, AccountManager.class, "commitCloud", "commitCloud(Lorg/json/JSONObject;Lkotlin/jvm/functions/Function1;)V", 0, (byte) 0);
        sessionSupplier = new CheckAction(0, accountManager, AccountManager.class, "cloudSession", "cloudSession()Lorg/json/JSONObject;", 0, (byte) 2);
        syncStateSupplier = new CheckAction(0, accountManager, AccountManager.class, "syncState", "syncState()Lorg/json/JSONObject;", 0, (byte) 3);
        api = new CloudApi(3, accountManager, AccountManager.class, "cloudApi", "cloudApi(Lorg/json/JSONObject;Ljava/lang/String;Lorg/json/JSONObject;)Lorg/json/JSONObject;", 0);
        clock = ClockSource.INSTANCE;
        busy = new AtomicBoolean(false);
        // Starts idle with a prompt to sign in, until the first sync replaces it.
        state = SyncUtils.buildJsonObject(new KeyValuePair("state", "idle"), new KeyValuePair("message", "登录 VIP 后可同步主机、凭据、命令与模型配置。"));
    }

    /**
     * A backup without a "commands" object gets the empty command section from a freshly built
     * default, so callers always receive a section with "commands" and "groups" arrays.
     */
    public static JSONObject commandsOf(JSONObject backup) throws JSONException {
        JSONObject commands = backup.optJSONObject("commands");
        return commands == null ? defaultBackup().getJSONObject("commands") : commands;
    }

    /**
     * The blob is URL-safe Base64 of the vault ciphertext. The decryption label joins a fixed
     * prefix with the email, so a blob only opens with the same email and data key it was written
     * with. The decoder from newDecoder reports malformed UTF-8 as CharacterCodingException
     * instead of substituting characters.
     */
    public static JSONObject decryptBackup(String blob, String email, byte[] dataKey) throws URISyntaxException, CharacterCodingException, JSONException {
        BouncyCastleProvider provider = AccountCrypto.PROVIDER;
        byte[] raw = AccountCrypto.decodeUrlBase64(blob);
        byte[] plain = AccountCrypto.decryptVault(raw, dataKey, "up-shell-servers-v1:".concat(email));
        try {
            String textUtf16 = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
            textUtf16.getClass();
            // A byte order mark is not accepted in the decrypted text
            SyncUtils.checkInput(!StringSplitter.containsChar(textUtf16, (char) 65279));
            return validateBackup(new JSONObject(textUtf16));
        } finally {
            // The plaintext is zeroed even when parsing or validation throws.
            Arrays.fill(plain, 0, plain.length, (byte) 0);
        }
    }

    /**
     * Builds new objects on every call, so callers may modify the result freely. The command
     * section starts with a single empty-string group, which meets validateBackup's rule of 1 to
     * 100 groups.
     */
    public static JSONObject defaultBackup() {
        return SyncUtils.buildJsonObject(
            new KeyValuePair("format", "up-shell-cloud"),
            new KeyValuePair("version", 5),
            new KeyValuePair("entries", new JSONArray()),
            new KeyValuePair("credentials", new JSONArray()),
            new KeyValuePair("aiProfiles", new JSONArray()),
            new KeyValuePair("commands", SyncUtils.buildJsonObject(
                new KeyValuePair("commands", new JSONArray()),
                new KeyValuePair("groups", new JSONArray().put("")),
                new KeyValuePair("defaultGroup", "")
            ))
        );
    }

    /**
     * Serializes the backup, enforces the size cap, encrypts under the same email-bound label that
     * decryptBackup uses, and returns unpadded URL-safe Base64.
     */
    public static String encryptBackup(JSONObject backup, byte[] dataKey, String email) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, TransferException {
        String text = backup.toString();
        text.getClass();
        byte[] plain = text.getBytes(Charsets.UTF_8);
        plain.getClass();
        try {
            // The plaintext length plus 12 and 16 must not exceed 4194304 bytes. For example,
            // 4194290 bytes of JSON gives 4194318, which is thrown as CLOUD_LIMIT before any
            // encryption work.
            if ((plain.length + 12) + 16 > 4194304) {
                throw new TransferException("CLOUD_LIMIT", "加密备份超过 4 MiB，请先整理过大的私钥或命令。");
            }
            BouncyCastleProvider provider = AccountCrypto.PROVIDER;
            byte[] encrypted = AccountCrypto.encryptVault(plain, dataKey, "up-shell-servers-v1:".concat(email));
            Base64.Encoder encoderWithoutPadding = Base64.getUrlEncoder().withoutPadding();
            String encoded = encoderWithoutPadding.encodeToString(encrypted);
            encoded.getClass();
            return encoded;
        } finally {
            // Clears the UTF-8 plaintext on both the success and the failure path.
            Arrays.fill(plain, 0, plain.length, (byte) 0);
        }
    }

    /**
     * From version 4 onward credentials sit at the top level, and getJSONArray throws if they are
     * missing. Older versions nest them under "mobile", and when either the object or the array is
     * absent the result is an empty array.
     */
    public static JSONArray credentialsOf(JSONObject backup) throws JSONException {
        if (backup.optInt("version") >= 4) {
            return backup.getJSONArray("credentials");
        }
        JSONObject mobile = backup.optJSONObject("mobile");
        if (mobile != null) {
            JSONArray credentials = mobile.optJSONArray("credentials");
            return credentials == null ? new JSONArray() : credentials;
        }
        return new JSONArray();
    }

    /**
     * Turns the local store's layout into a version-5 backup. Each host becomes an entry paired
     * with the first credential whose protocol is ssh, whose hostId equals the host id and whose
     * binding equals Check.bindingOf(host). That credential's "secret" becomes the entry secret,
     * or null when nothing matches.
     */
    public static JSONObject migrateLegacy(JSONObject value) throws URISyntaxException, JSONException {
        List<JSONObject> hosts = JsonKeys.objectList("hosts", value);
        Collection<JSONObject> collection = new ArrayList<>(CollectionSizing.sizeOf(hosts));
        for (JSONObject host : hosts) {
            KeyValuePair pair = new KeyValuePair("host", host);
            List<JSONObject> credentials = JsonKeys.objectList("credentials", value);
            JSONObject found = null;
            for (JSONObject credential : credentials) {
                if (HostJson.equal(credential.optString("protocol"), "ssh") && HostJson.equal(credential.optString("hostId"), host.getString("id")) && HostJson.equal(credential.optString("binding"), Check.bindingOf(host))) {
                    found = credential;
                    break;
                }
            }
            JSONObject secret = found != null ? found.getJSONObject("secret") : null;
            KeyValuePair secretKeyValue = new KeyValuePair("secret", secret);
            collection.add(SyncUtils.buildJsonObject(pair, secretKeyValue));
        }
        JSONArray entries = new JSONArray(collection);
        JSONArray commands = value.getJSONArray("commands");

        // Groups keep first-seen order without duplicates: the default group, then the stored
        // groups, then any group a command names. For example, defaultGroup "", groups ["ops",""]
        // and a command in "db" give ["", "ops", "db"].
        String[] defaultGroups = {value.optString("defaultGroup")};
        LinkedHashSet groupSet = new LinkedHashSet(MapUtils.mapCapacity(1));
        ArrayHelpers.addAll(defaultGroups, groupSet);
        JSONArray groups = value.getJSONArray("groups");
        int i = 0;
        while (i < groups.length()) {
            groupSet.add(groups.getString(i));
            i++;
        }
        commands.getClass();
        for (Object command : HostJson.toList(commands)) {
            groupSet.add(((JSONObject) command).optString("group"));
        }
        List<JSONObject> credentials = JsonKeys.objectList("credentials", value);

        // SSH credentials bound to a host travel inside their entry instead
        Collection filtered = new ArrayList();
        // Any ssh credential with a non-empty hostId is left out of the top-level list, whether or
        // not some host entry picked it up above.
        for (Object credential : credentials) {
            boolean drop = false;
            if (HostJson.equal(((JSONObject) credential).optString("protocol"), "ssh") && ((JSONObject) credential).optString("hostId").length() != 0) {
                drop = true;
            }
            if (!drop) {
                filtered.add(credential);
            }
        }
        // Starting from defaultBackup supplies the format tag and version 5. Entries are cleaned
        // by stripEmptyHostFields before they are stored.
        JSONObject result = CloudSync.defaultBackup().put("entries", SyncUtils.stripEmptyHostFields(entries)).put("credentials", new JSONArray((Collection<?>) filtered));
        Set other = CloudModelBackup.REQUIRED_FIELDS;

        // Profiles are normalized from the local value, stripped one by one for backup, and
        // checked as a whole before being stored under "aiProfiles".
        JSONArray aiProfiles = JsonMerger.normalizeProfiles(value).getJSONArray("profiles");
        aiProfiles.getClass();
        List<JSONObject> profileList = HostJson.toList(aiProfiles);

        Collection stripped = new ArrayList(CollectionSizing.sizeOf(profileList));
        for (JSONObject profile : profileList) {
            stripped.add(CloudModelBackup.stripForBackup(profile));
        }
        JSONArray aiProfileArray = new JSONArray(stripped);
        CloudModelBackup.validateBackup(aiProfileArray);
        JSONObject updated = result.put("aiProfiles", aiProfileArray);
        KeyValuePair commandsKey = new KeyValuePair("commands", commands);
        JSONArray groupArray = new JSONArray(ByteArrays.toList(groupSet));
        KeyValuePair groupsKey = new KeyValuePair("groups", groupArray);
        String defaultGroup = value.optString("defaultGroup");
        KeyValuePair defaultGroupKey = new KeyValuePair("defaultGroup", defaultGroup);

        // The command section is rebuilt from the original command array, the merged group list
        // and the default group.
        JSONObject finalResult = updated.put("commands", SyncUtils.buildJsonObject(commandsKey, groupsKey, defaultGroupKey));
        finalResult.getClass();
        return finalResult;
    }

    /**
     * Entry point for a run the user asked for, so the automatic-only waits and hourly shortcut in
     * sync do not apply.
     */
    public static JSONObject syncDefault(CloudSync cloudSync, JSONObject json) throws IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException, TransferException {
        return cloudSync.sync(json, false);
    }

    /**
     * Re-reads the session and compares its email and data key with those the sync started with,
     * reporting SESSION_CHANGED on any difference. sync calls it before uploading and again before
     * committing.
     */
    public static final void checkSession(CloudSync cloudSync, String email, JSONObject session) throws JSONException {
        JSONObject current = (JSONObject) cloudSync.sessionSupplier.invoke();
        if (!HostJson.equal(current.getString("email"), email) || !HostJson.equal(current.getString("dataKey"), session.getString("dataKey"))) {
            ErrorReporter.report("SESSION_CHANGED", "账号身份已改变，未继续同步。");
        }
    }

    /**
     * Checks a decoded backup against the format, size and uniqueness rules. It returns the same
     * object with its entries cleaned, since put alters and returns the value itself. Rule breaks
     * go through SyncUtils.checkInput, and after an ErrorReporter.report the method returns null.
     */
    public static JSONObject validateBackup(JSONObject value) throws URISyntaxException, JSONException {
        if (!HostJson.equal(value.optString("format"), "up-shell-cloud")) {
            ErrorReporter.report("CLOUD_FORMAT", "云备份版本不受支持，原资料已保留。");
            return null;
        }

        // A missing version reads as 0 through optInt, so it is rejected together with 6 and
        // above. Versions 1 to 5 pass.
        int version = value.optInt("version");
        boolean supported = version >= 1 && version < 6;
        if (!supported) {
            ErrorReporter.report("CLOUD_FORMAT", "云备份版本不受支持，原资料已保留。");
            return null;
        }

        JSONArray entries = value.getJSONArray("entries");
        // At most 500 entries are allowed. The Set.add result rejects a host id that appears
        // twice.
        SyncUtils.checkInput(entries.length() <= 500);
        Set uniqueIds = new HashSet();
        List list = HostJson.toList(entries);
        for (Object entry : list) {
            JSONObject hostObj = ((JSONObject) entry).getJSONObject("host");
            hostObj.getClass();
            Check.validate(hostObj);
            SyncUtils.checkInput(uniqueIds.add(hostObj.getString("id")));

            JSONObject secretObj = ((JSONObject) entry).optJSONObject("secret");
            if (secretObj != null) {
                // A secret's kind must equal the host's auth. A "key" secret allows a privateKey
                // string of up to 2097152 characters whose decoded bytes must also stay within
                // 2097152, plus a passphrase of up to 4096. Any other kind needs a non-empty
                // password of at most 4096.
                boolean validKind = HostJson.equal(secretObj.getString("kind"), hostObj.getString("auth"));
                SyncUtils.checkInput(validKind);
                if (HostJson.equal(secretObj.getString("kind"), "key")) {
                    byte[] privateKey = android.util.Base64.decode(SyncUtils.getBoundedString(secretObj, "privateKey", 2097152), 0);
                    SyncUtils.checkInput(privateKey.length <= 2097152);
                    SyncUtils.getBoundedString(secretObj, "passphrase", 4096);
                } else {
                    String password = SyncUtils.getBoundedString(secretObj, "password", 4096);
                    SyncUtils.checkInput(password.length() > 0);
                }
            }
        }

        JSONObject commandsObj = commandsOf(value);
        JSONArray commandsArr = commandsObj.getJSONArray("commands");
        // At most 200 commands and between 1 and 100 groups are allowed, since groupsCount must be
        // below 101.
        boolean validLimits = commandsArr.length() <= 200;
        int groupsCount = commandsObj.getJSONArray("groups").length();
        boolean validGroups = groupsCount >= 1 && groupsCount < 101;
        SyncUtils.checkInput(validLimits && validGroups);

        Set commandIds = new HashSet();
        List commandList = JsonKeys.objectList("commands", commandsObj);
        for (Object cmd : commandList) {
            // Each id must be at most 36 characters, parse as a UUID and be unique. The name must
            // be 1 to 80 characters, the command non-blank and up to 16384, and the group up to
            // 40.
            UUID.fromString(SyncUtils.getBoundedString((JSONObject) cmd, "id", 36));
            SyncUtils.checkInput(commandIds.add(((JSONObject) cmd).getString("id")));
            String name = SyncUtils.getBoundedString((JSONObject) cmd, "name", 80);
            boolean validName = name.length() > 0;
            String command = SyncUtils.getBoundedString((JSONObject) cmd, "command", 16384);
            boolean validCommand = !StringSplitter.isBlank(command);
            SyncUtils.checkInput(validName && validCommand);
            SyncUtils.getBoundedString((JSONObject) cmd, "group", 40);
        }

        // Versions below 4 carry a knownHosts map. Each key may be up to 512 characters, and each
        // record's fingerprint, algorithm and trustedAt are bounded.
        if (value.getInt("version") < 4) {
            JSONObject knownHosts = value.getJSONObject("knownHosts");
            Iterator keysIter = knownHosts.keys();
            keysIter.getClass();
            while (keysIter.hasNext()) {
                String key = (String) keysIter.next();
                SyncUtils.checkInput(key.length() <= 512);
                JSONObject hostInfo = knownHosts.getJSONObject(key);
                hostInfo.getClass();
                SyncUtils.getBoundedString(hostInfo, "fingerprint", 512);
                SyncUtils.getBoundedString(hostInfo, "algorithm", 100);
                SyncUtils.getBoundedString(hostInfo, "trustedAt", 100);
            }
        }

        // Version 3 keeps mobile data in its own object, checked by MathUtil.check.
        if (value.getInt("version") == 3) {
            JSONObject mobileObj = value.getJSONObject("mobile");
            mobileObj.getClass();
            MathUtil.check(mobileObj);
        }

        // Versions 4 and 5 must have exactly these top-level keys, and version 5 also needs
        // aiProfiles. So a version 4 backup with aiProfiles, or a version 5 backup without it, is
        // rejected.
        if (value.getInt("version") >= 4) {
            Set actualKeys = JsonKeys.keysOf(value);
            Set expectedKeys = CollectionBase.setOf(new String[]{"format", "version", "entries", "commands", "credentials"});
            Collection optionalKeys = value.getInt("version") == 5 ? CollectionBase.setOf("aiProfiles") : CallbackWrapper.EMPTY;
            Collection allKeys = new LinkedHashSet(MapUtils.mapCapacity(expectedKeys.size() + optionalKeys.size()));
            allKeys.addAll(expectedKeys);
            CollectionOps.addAllTo(optionalKeys, allKeys);

            if (!actualKeys.equals(allKeys)) {
                ErrorReporter.report("CLOUD_FORMAT", "云备份包含不支持的字段，原资料保留。");
                return null;
            }
            // Wraps the top-level credentials in a version-1 object with empty preferences, so the
            // same MathUtil.check used for version 3 mobile data applies.
            JSONObject v4Extras = SyncUtils.buildJsonObject(
                new KeyValuePair("version", 1),
                new KeyValuePair("credentials", value.getJSONArray("credentials")),
                new KeyValuePair("preferences", new JSONObject())
            );
            MathUtil.check(v4Extras);
        }

        if (value.getInt("version") == 5) {
            Set aiKeys = CloudModelBackup.REQUIRED_FIELDS;
            JSONArray aiProfiles = value.getJSONArray("aiProfiles");
            aiProfiles.getClass();
            CloudModelBackup.validateBackup(aiProfiles);
        }

        List secretEntries = HostJson.toList(entries);

        // Counts entries that carry a secret, so that host-bound secrets and standalone
        // credentials share one limit.
        int secretCount = 0;
        if (!secretEntries.isEmpty()) {
            for (Object entry : secretEntries) {
                JSONObject secretObj = ((JSONObject) entry).optJSONObject("secret");
                if (secretObj != null) {
                    secretCount++;
                    if (secretCount < 0) throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }

        int credentialCount = credentialsOf(value).length();
        // Host secrets and credentials together may not exceed 1000. For example, 400 entry
        // secrets plus 601 credentials make 1001, which is reported as CLOUD_CREDENTIAL_LIMIT.
        boolean withinLimit = (secretCount + credentialCount) <= 1000;
        if (!withinLimit) {
            ErrorReporter.report("CLOUD_CREDENTIAL_LIMIT", "恢复后凭据超过上限，原资料保留。");
            return null;
        }

        JSONObject resultObj = value.put("entries", SyncUtils.stripEmptyHostFields(entries));
        resultObj.getClass();
        return resultObj;
    }

    /**
     * Renders a JSON value as compact text used only for equality checks in sync. null and
     * JSONObject.NULL become "null", objects and arrays are joined recursively through
     * JsonElementFormatter, strings use JSONObject.quote, and other values use toString.
     */
    public final String canonicalJson(Object obj) throws IOException {
        if (obj == null || obj.equals(JSONObject.NULL)) {
            return "null";
        }
        if (obj instanceof JSONObject) {
            Iterator iter = ((JSONObject) obj).keys();
            iter.getClass();
            ItemSequence seq = SequenceUtils.asSequence(iter);
            SequenceView entries = new SequenceView(seq, (byte) 1);
            return "{" + SequenceUtils.joinToString(entries, ",", new JsonElementFormatter(obj, (byte) 0), 24) + "}";
        }
        if (obj instanceof JSONArray) {
            return "[" + ByteArrays.join(IntRanges.of(0, ((JSONArray) obj).length()), ",", new JsonElementFormatter(obj, (byte) 1), 24) + "]";
        }
        if (obj instanceof String) {
            String quoted = JSONObject.quote((String) obj);
            quoted.getClass();
            return quoted;
        }
        return obj.toString();
    }

    /**
     * Returns a deep copy made by re-parsing the state text, so callers cannot alter the shared
     * object. Parse failures are rethrown unchecked.
     */
    public final JSONObject stateSnapshot() {
        try {
            return new JSONObject(this.state.toString());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs one full sync and returns a copy of the resulting state. automatic marks a background
     * run, which waits on pending user decisions and may skip the server when nothing changed
     * within the hour.
     */
    public final JSONObject sync(JSONObject request, boolean automatic) throws IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException, TransferException {
        // compareAndSet lets only one caller in, and others fail with CLOUD_BUSY. It sits before
        // the try so a refused caller does not clear the flag held by the running sync.
        SyncUtils.checkCondition("CLOUD_BUSY", "正在同步，请稍后。", busy.compareAndSet(false, true));
        byte[] dataKey = null;
        try {
            JSONObject session = (JSONObject) sessionSupplier.invoke();
            String email = session.getString("email");
            // A switched account starts from a fresh state, so association flags or conflicts left
            // by the previous account cannot stall this one.
            if (!HostJson.equal(boundEmail, email)) {
                state = SyncUtils.buildJsonObject(JsonPairs.of("idle", "state"), JsonPairs.of("正在读取本机同步状态…", "message"));
            }
            boundEmail = email;
            if (automatic) {
                // Automatic runs wait while the user still has to decide something
                if (state.optBoolean("needsAssociation")) {
                    return stateSnapshot();
                }
                JSONArray conflicts = state.optJSONArray("conflicts");
                if ((conflicts != null ? conflicts.length() : 0) > 0) {
                    return stateSnapshot();
                }
            }
            BouncyCastleProvider provider = AccountCrypto.PROVIDER;
            String encodedKey = session.getString("dataKey");
            // Raw key bytes, wiped in the finally block whatever the outcome.
            dataKey = AccountCrypto.decodeUrlBase64(encodedKey);
            JSONObject syncState = (JSONObject) syncStateSupplier.invoke();
            // True only when the stored owner equals the session email, which also implies a
            // stored sync state exists.
            boolean sameOwner = HostJson.equal(syncState != null ? syncState.optString("owner") : null, email);
            JSONObject local = (JSONObject) hostStore.load();
            JSONObject localBackup = migrateLegacy(local);
            // Local data is held back when any hosts, commands, credentials or profiles exist and
            // the stored state is missing, belongs to another owner or is not allowed, unless the
            // request sets includeLocal. The needsAssociation flag then also pauses automatic
            // runs.
            if ((local.getJSONArray("hosts").length() > 0
                    || local.getJSONArray("commands").length() > 0
                    || local.getJSONArray("credentials").length() > 0
                    || localBackup.getJSONArray("aiProfiles").length() > 0)
                    && (!sameOwner || syncState == null || !syncState.optBoolean("allowed"))
                    && !request.optBoolean("includeLocal")) {
                state = SyncUtils.buildJsonObject(JsonPairs.of("blocked", "state"), JsonPairs.of(Boolean.TRUE, "needsAssociation"),
                        JsonPairs.of("请确认将本机主机、保存的凭据、命令和模型配置加入当前账号。", "message"));
                return stateSnapshot();
            }
            JSONObject baseline;
            // The baseline is the last synced copy for this owner, decrypted from the stored
            // state, or an empty backup otherwise.
            if (sameOwner) {
                String baselineBlob = syncState.getString("baseline");
                baseline = decryptBackup(baselineBlob, email, dataKey);
            } else {
                baseline = defaultBackup();
            }
            // The now >= checkedAt test ignores a clock that went backwards. For example, with
            // checkedAt 1000000 and now 3000000 the gap of 2000000 is under 3600000, so a local
            // copy equal to the baseline ends the run as synced.
            if (automatic && sameOwner && syncState.optBoolean("allowed")) {
                long checkedAt = syncState.optLong("checkedAt");
                long now = ((Number) clock.now()).longValue();
                // Within an hour of the last check an unchanged local state needs no server round trip
                if (checkedAt > 0L && now >= checkedAt && now - checkedAt < 3600000L) {
                    if (HostJson.equal(canonicalJson(localBackup), canonicalJson(baseline))) {
                        state = SyncUtils.buildJsonObject(JsonPairs.of("synced", "state"),
                                JsonPairs.of("本机配置已同步；每小时自动检查云端更新。", "message"),
                                JsonPairs.of(syncState.opt("savedAt"), "savedAt"));
                        return stateSnapshot();
                    }
                }
            }
            state = SyncUtils.buildJsonObject(JsonPairs.of("syncing", "state"), JsonPairs.of("正在核实云端资料…", "message"));
            // A known revision is sent only for the same owner and only when it is 64 lowercase
            // hex characters, the form the digest check below produces. Otherwise the server
            // returns the full backup.
            String knownRevision;
            if (syncState != null) {
                knownRevision = syncState.optString("revision");
                if (knownRevision != null && sameOwner) {
                    Pattern pattern = Pattern.compile("^[a-f0-9]{64}$");
                    if (!pattern.matcher(knownRevision).matches()) {
                        knownRevision = null;
                    }
                } else {
                    knownRevision = null;
                }
            } else {
                knownRevision = null;
            }
            JSONObject response = (JSONObject) api.request(session, "/v1/backup/get",
                    knownRevision != null ? SyncUtils.buildJsonObject(JsonPairs.of(knownRevision, "knownRevision")) : new JSONObject());
            // An empty or JSON-null revision, like an empty or null blob below, counts as absent.
            boolean notModified = response.optBoolean("notModified");
            String revision = response.optString("revision");
            if (!response.isNull("revision")) {
                if (revision.length() <= 0) {
                    revision = null;
                }
            } else {
                revision = null;
            }

            String blob;
            // A notModified reply is accepted only when a revision was sent and the server echoes
            // it. The stored baseline blob then stands in for the cloud blob, and syncState is
            // non-null here because knownRevision is.
            if (notModified) {
                SyncUtils.checkCondition("CLOUD_FORMAT", "云端备份版本未能核对，原资料保留。",
                        knownRevision != null && HostJson.equal(revision, knownRevision));
                syncState.getClass();
                blob = syncState.getString("baseline");
            } else {
                blob = response.optString("blob");
                if (!response.isNull("blob")) {
                    if (blob.length() <= 0) {
                        blob = null;
                    }
                } else {
                    blob = null;
                }
            }
            // Blob and revision must be both present or both absent, and both absent means the
            // account has no cloud backup yet.
            SyncUtils.checkCondition("CLOUD_FORMAT", "云端备份回执不完整。", (blob == null) == (revision == null));
            if (blob != null) {
                // The revision must equal the hex SHA-256 of the blob's UTF-8 bytes, which ties
                // the revision to the exact content.
                byte[] digest = SyncUtils.sha256(blob.getBytes(Charsets.UTF_8));
                SyncUtils.checkCondition("CLOUD_FORMAT", "备份版本与内容不一致。", HostJson.equal(SyncUtils.toHex(digest), revision));
            }
            JSONObject cloud;
            if (notModified) {
                cloud = baseline;
            } else if (blob != null) {
                cloud = decryptBackup(blob, email, dataKey);
            } else {
                cloud = defaultBackup();
            }
            // Only "local" or "cloud" is accepted from the request. Without one, the strategy is
            // local for an allowed same-owner state and cloud in every other case.
            String resolution = request.optString("resolution");
            if (!ListUtil.listOf(new String[]{"local", "cloud"}).contains(resolution)) {
                resolution = null;
            }
            String strategy;
            if (resolution == null) {
                if (sameOwner) {
                    strategy = syncState.optBoolean("allowed") ? "local" : "cloud";
                } else {
                    strategy = "cloud";
                }
            } else {
                strategy = resolution;
            }
            // The first value of the pair is the merged backup and the second is the conflict
            // list, which ends up in the state.
            KeyValuePair merged = SyncUtils.mergeConfigs(baseline, localBackup, cloud, strategy);
            validateBackup((JSONObject) merged.first);
            checkSession(this, email, session);
            // Re-encrypts only when the merge differs from the cloud or no cloud blob exists, and
            // otherwise reuses the fetched or stored blob. With no cloud backup and a merge equal
            // to the empty default, a blob is still made for the commit callback but is not
            // uploaded.
            if (!HostJson.equal(canonicalJson(merged.first), canonicalJson(cloud)) || blob == null) {
                blob = encryptBackup((JSONObject) merged.first, dataKey, email);
            }
            String uploadBlob = blob;
            // Holds the latest server reply, first the fetch reply and then the upload reply when
            // there is one, for the commit callback.
            DocumentRef result = new DocumentRef();
            result.value = response;
            if (!HostJson.equal(canonicalJson(merged.first), canonicalJson(cloud))) {
                // expectedRevision is the revision just fetched, or null when the cloud was empty.
                // The returned revision must equal the upload's SHA-256 hex, or CLOUD_UNKNOWN is
                // raised.
                result.value = api.request(session, "/v1/backup/put",
                        SyncUtils.buildJsonObject(JsonPairs.of(revision, "expectedRevision"), JsonPairs.of(uploadBlob, "blob")));
                String savedRevision = ((JSONObject) result.value).getString("revision");
                byte[] digest = SyncUtils.sha256(uploadBlob.getBytes(Charsets.UTF_8));
                SyncUtils.checkCondition("CLOUD_UNKNOWN", "上传回执未核实，请重新同步核对。", HostJson.equal(savedRevision, SyncUtils.toHex(digest)));
            }
            // Checked again after the network upload, because the session may have changed while
            // waiting.
            checkSession(this, email, session);
            committer.commit(session, new SettingsMerger(this, localBackup, merged, email, uploadBlob, result));
            // The message counts the merged servers, commands and profiles. savedAt falls back to
            // the current time when the reply lacks it.
            state = SyncUtils.buildJsonObject(JsonPairs.of("synced", "state"),
                    JsonPairs.of("已同步 "
                            + ((JSONObject) merged.first).getJSONArray("entries").length()
                            + " 台服务器、"
                            + commandsOf((JSONObject) merged.first).getJSONArray("commands").length()
                            + " 条自定义命令、"
                            + ((JSONObject) merged.first).getJSONArray("aiProfiles").length()
                            + " 套模型配置。当前连接不受影响。", "message"),
                    JsonPairs.of(((JSONObject) result.value).optLong("savedAt", System.currentTimeMillis()), "savedAt"),
                    JsonPairs.of(new JSONArray((Collection) merged.second), "conflicts"));
            return stateSnapshot();
        } catch (Exception e) {
            KeyValuePair errorState = JsonPairs.of("error", "state");
            TransferException failure = e instanceof TransferException ? (TransferException) e : null;
            String message;
            if (failure == null || (message = failure.getMessage()) == null) {
                message = "同步未完成，原资料已保留。";
            }
            state = SyncUtils.buildJsonObject(errorState, JsonPairs.of(message, "message"));
            throw e;
        } finally {
            if (dataKey != null) {
                ArrayHelpers.wipe(dataKey);
            }
            busy.set(false);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
