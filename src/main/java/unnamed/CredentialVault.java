/*
 * Validates and persists hosts, credentials and commands in a WorkbenchStore, and reads back views
 * of the stored JSON. Each write checks its input first, then hands the store a mutation object
 * through updateStore. Reads call loadStore and pick fields out of its hosts, credentials,
 * commands, groups, preferences and tasks. Lookup misses and a store that is not set up are sent
 * to ErrorReporter, after which the method returns null or returns early.
 */
package unnamed;

import android.util.Base64;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialVault {
    public final WorkbenchStore store;

    public CredentialVault(WorkbenchStore workbenchStore) {
        this.store = workbenchStore;
    }

    public final void createHost(JSONObject input) {
        // A missing or empty id gets a fresh random UUID; a supplied id must parse as a UUID, or
        // fromString throws IllegalArgumentException.
        String optString = input.optString("id");
        if (optString.length() == 0) {
            optString = UUID.randomUUID().toString();
        }
        UUID.fromString(optString);
        // The name is capped at 80 characters and must not be empty after normalization.
        SyncUtils.checkInput(PathUtils.normalize(SyncUtils.getBoundedString(input, "name", 80)).toString().length() > 0);
        String boundedString = SyncUtils.getBoundedString(input, "protocol", 4096);
        // Only ssh, rdp and vnc are accepted; any other protocol fails checkInput before anything
        // is stored.
        SyncUtils.checkInput(ListUtil.listOf(new String[]{"ssh", "rdp", "vnc"}).contains(boundedString));
        this.store.updateStore(new ActionTask(input, boundedString, this, optString));
    }

    public final void saveCredential(JSONObject credential, JSONObject secret) throws JSONException, JSchException, TransferException {
        Check.validate(credential);
        // A credential without a secret skips the secret checks and is saved as is.
        if (secret != null) {
            // The secret kind has to match the host's authentication mode.
            if (!Check.equal(secret.optString("kind"), credential.getString("auth"))) {
                // On a mismatch the error is reported and nothing is saved.
                ErrorReporter.report("CREDENTIAL_BINDING", "\u51ed\u636e\u4e0e\u4e3b\u673a\u8ba4\u8bc1\u65b9\u5f0f\u4e0d\u4e00\u81f4\u3002");
                return;
            }
            validateSecret(secret);
        }
        this.store.updateStore(new EntryMutation(credential, secret, (byte) 1));
    }

    public final void deleteCredential(String id) {
        this.store.updateStore(new IdMutation(id, (byte) 7));
    }

    public final void saveCommand(JSONObject command, JSONObject secret) {
        // The id may be at most 36 characters, the length of a UUID string, and must parse as a
        // UUID.
        UUID.fromString(SyncUtils.getBoundedString(command, "id", 36));
        SyncUtils.checkInput(PathUtils.normalize(SyncUtils.getBoundedString(command, "name", 80)).toString().length() > 0);
        // The command text may be up to 16384 characters and must contain no control characters.
        SyncUtils.checkInput(!PathUtils.hasControlChars(SyncUtils.getBoundedString(command, "command", 16384)));
        this.store.updateStore(new EntryMutation(secret, command, (byte) 0));
    }

    public final void deleteHost(String id) {
        this.store.updateStore(new IdMutation(id, (byte) 6));
    }

    public static void validateSecret(JSONObject secret) throws JSchException, TransferException {
        // Only the password and key kinds are accepted.
        String boundedString = SyncUtils.getBoundedString(secret, "kind", 4096);
        SyncUtils.checkInput(ListUtil.listOf(new String[]{"password", "key"}).contains(boundedString));
        if (boundedString.equals("key")) {
            // The private key is Base64 text of up to 2097152 characters, decoded with the default
            // flags.
            byte[] decode = Base64.decode(SyncUtils.getBoundedString(secret, "privateKey", 2097152), 0);
            JSch sch = new JSch();
            // Load the key once to check it, then drop it and wipe the decoded bytes.
            try {
                // optString gives an empty passphrase when none is stored.
                String optString = secret.optString("passphrase");
                AppUtils.loadPrivateKey(sch, "validation", decode, optString);
                // Returning here skips the password check for key secrets, while the finally block
                // still runs.
                return;
            } finally {
                sch.removeAllIdentity();
                Arrays.fill(decode, 0, decode.length, (byte) 0);
            }
        }
        // A password secret needs a non-empty password.
        SyncUtils.checkInput(SyncUtils.getBoundedString(secret, "password", 4096).length() > 0);
    }

    public final JSONArray listCredentials() throws JSONException {
        WorkbenchStore workbenchStore = this.store;
        JSONObject d = workbenchStore.loadStore();
        JSONArray jsonArray = d.getJSONArray("credentials");
        ArrayList credentials = Check.toList(jsonArray);
        ArrayList arrayList = new ArrayList(CollectionSizing.sizeOf(credentials));
        Iterator it = credentials.iterator();
        while (it.hasNext()) {
            JSONObject jSONObject = (JSONObject) it.next();
            // Each entry is projected to eight fields, and only kind and username are taken from
            // the secret. hasSecret is always TRUE, so the listing carries no other secret fields.
            KeyValuePair[] fields = new KeyValuePair[8];
            String id = jSONObject.getString("id");
            fields[0] = new KeyValuePair("id", id);
            String name = jSONObject.getString("name");
            fields[1] = new KeyValuePair("name", name);
            String protocol = jSONObject.getString("protocol");
            fields[2] = new KeyValuePair("protocol", protocol);
            String optString = jSONObject.optString("hostId");
            fields[3] = new KeyValuePair("hostId", optString);
            // getJSONObject throws JSONException if a stored credential has no secret object.
            fields[4] = new KeyValuePair("kind", jSONObject.getJSONObject("secret").optString("kind"));
            fields[5] = new KeyValuePair("endpoint", jSONObject.optJSONObject("endpoint"));
            fields[6] = new KeyValuePair("username", jSONObject.getJSONObject("secret").optString("username"));
            fields[7] = new KeyValuePair("hasSecret", Boolean.TRUE);
            JSONObject buildJsonObject = SyncUtils.buildJsonObject(fields);
            arrayList.add(buildJsonObject);
        }
        return new JSONArray(arrayList);
    }

    /**
     * Returns the first host with the given id. If none matches, it reports HOST_MISSING and
     * returns null.
     */
    public final JSONObject findHost(String id) throws JSONException {
        WorkbenchStore workbenchStore = this.store;
        JSONObject d = workbenchStore.loadStore();
        JSONArray jsonArray = d.getJSONArray("hosts");
        Iterator it = Check.toList(jsonArray).iterator();
        Object found = null;
        while (it.hasNext()) {
            Object next = it.next();
            // getString throws JSONException for a stored host that has no id.
            if (Check.equal(((JSONObject) next).getString("id"), id)) {
                found = next;
                break;
            }
        }
        JSONObject host = (JSONObject) found;
        if (host == null) {
            ErrorReporter.report("HOST_MISSING", "\u4e3b\u673a\u5df2\u79fb\u9664\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u3002");
            return null;
        }
        return host;
    }

    // Secret of the SSH credential bound to the given host, or null if there is none.
    public final JSONObject findSshSecret(JSONObject host) throws JSONException {
        WorkbenchStore workbenchStore = this.store;
        JSONObject d = workbenchStore.loadStore();
        JSONArray jsonArray = d.getJSONArray("credentials");
        Iterator it = Check.toList(jsonArray).iterator();
        Object found = null;
        while (it.hasNext()) {
            JSONObject candidate = (JSONObject) it.next();
            // The first credential that passes all three tests wins: protocol ssh, the same
            // hostId, and a binding equal to Check.bindingOf(host). Missing fields read as empty
            // strings.
            if (Check.equal(candidate.optString("protocol"), "ssh")
                    && Check.equal(candidate.optString("hostId"), host.getString("id"))
                    && Check.equal(candidate.optString("binding"), Check.bindingOf(host))) {
                found = candidate;
                break;
            }
        }
        JSONObject credential = (JSONObject) found;
        if (credential != null) {
            return credential.getJSONObject("secret");
        }
        return null;
    }

    public final JSONObject snapshot() throws JSONException {
        WorkbenchStore workbenchStore = this.store;
        JSONObject d = workbenchStore.loadStore();
        if (d != null) {
            JSONArray hosts = d.getJSONArray("hosts");
            KeyValuePair hostsPair = new KeyValuePair("hosts", hosts);
            JSONArray commands = d.getJSONArray("commands");
            KeyValuePair commandsPair = new KeyValuePair("commands", commands);
            JSONArray groups = d.getJSONArray("groups");
            KeyValuePair groupsPair = new KeyValuePair("groups", groups);
            JSONObject preferences = d.getJSONObject("preferences");
            KeyValuePair preferencesPair = new KeyValuePair("preferences", preferences);
            // Credentials go through listCredentials, which loads the store again and strips each
            // secret down to kind and username.
            KeyValuePair credentialsPair = new KeyValuePair("credentials", listCredentials());
            ArrayList tasks = JsonKeys.getArray("tasks", d);
            ArrayList arrayList = new ArrayList(CollectionSizing.sizeOf(tasks));
            for (Object task : tasks) {
                arrayList.add(CollectionBase.wrapTask((JSONObject) task));
            }
            return SyncUtils.buildJsonObject(hostsPair, commandsPair, groupsPair, preferencesPair, credentialsPair, new KeyValuePair("tasks", new JSONArray(arrayList)));
        }
        // A store that loads as null is reported as SETUP_REQUIRED, and the method returns null.
        ErrorReporter.report("SETUP_REQUIRED", "\u8bf7\u5148\u8bbe\u7f6e\u8f6f\u4ef6\u5bc6\u7801\u3002");
        return null;
    }
}
