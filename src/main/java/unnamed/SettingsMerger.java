/*
 * Applies a remote snapshot, read from remote.first, to the config passed to apply. It first
 * checks that the config still matches the captured local copy. It then rebuilds credentials and
 * hosts from the remote entries, copies commands and groups, merges AI profiles by id, and stamps
 * sync metadata under account. Checked JSON exceptions pass through rethrow unwrapped.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Merges the remote configuration into the local one passed to apply, editing it in place. Returns
 * Unit.INSTANCE on success, or null when the local data changed during the sync.
 */
public final class SettingsMerger implements Function {
    /**
     * Snapshot captured before the sync; apply compares the incoming config against it to detect
     * edits made in the meantime.
     */
    public final JSONObject localConfig;
    public final KeyValuePair remote;
    public final String baseline;
    public final String owner;
    public final DocumentRef syncState;
    public final CloudSync cloudSync;

    public SettingsMerger(CloudSync cloudSync, JSONObject localConfig, KeyValuePair remote, String owner, String baseline, DocumentRef syncState) {
        this.cloudSync = cloudSync;
        this.localConfig = localConfig;
        this.remote = remote;
        this.owner = owner;
        this.baseline = baseline;
        this.syncState = syncState;
    }

    @Override
    public final Object apply(Object input) {
        try {
            JSONObject config = (JSONObject) input;
            // The input is migrated from its legacy shape first, and both sides are compared in
            // their canonicalJson form.
            if (!Check.areEqual(this.cloudSync.canonicalJson(CloudSync.migrateLegacy(config)), this.cloudSync.canonicalJson(this.localConfig))) {
                ErrorReporter.report("LOCAL_CHANGED", "同步期间本机资料改变，原资料已保留，请重新同步。");
                // Returning here, before any put, leaves the config unmodified.
                return null;
            }
            JSONObject remoteConfig = (JSONObject) this.remote.first;
            ArrayList<JSONObject> entries = JsonKeys.objectList("entries", remoteConfig);
            ArrayList credentials = new ArrayList();
            Iterable remoteCredentials = Check.toObjectList(CloudSync.credentialsOf(remoteConfig));
            ArrayList remoteIds = new ArrayList(CollectionSizing.sizeOf(remoteCredentials));
            Iterator iterator = remoteCredentials.iterator();
            while (iterator.hasNext()) {
                remoteIds.add(((JSONObject) iterator.next()).getString("id"));
            }
            // Seeding with every remote credential id means a reused local id that collides with a
            // remote one, or with an id taken by an earlier entry, is replaced.
            LinkedHashSet usedIds = new LinkedHashSet(remoteIds);
            for (JSONObject entry : entries) {
                JSONObject host = entry.getJSONObject("host");
                JSONObject secret = entry.optJSONObject("secret");
                // Entries without a secret produce no credential, but their host is still added to
                // hosts below.
                if (secret != null) {
                    // Reuse the id of a local credential bound to the same host, if any.
                    Iterator<JSONObject> localIterator = JsonKeys.objectList("credentials", config).iterator();
                    JSONObject match;
                    while (true) {
                        if (!localIterator.hasNext()) {
                            match = null;
                            break;
                        }
                        Object next = localIterator.next();
                        JSONObject candidate = (JSONObject) next;
                        // A local credential matches only when both hostId and binding equal the
                        // host's; the first match in local order wins.
                        if (Check.areEqual(candidate.optString("hostId"), host.getString("id")) && Check.areEqual(candidate.optString("binding"), Check.bindingOf(host))) {
                            match = candidate;
                            break;
                        }
                    }
                    String id = match != null ? match.getString("id") : null;
                    // If the matched id "c1" is already in usedIds, or nothing matched, a random
                    // UUID is used instead.
                    if (id == null || usedIds.contains(id)) {
                        id = null;
                    }
                    if (id == null) {
                        id = UUID.randomUUID().toString();
                    }
                    usedIds.add(id);
                    credentials.add(SyncUtils.buildJsonObject(new KeyValuePair("id", id), new KeyValuePair("name", host.getString("name")), new KeyValuePair("protocol", "ssh"), new KeyValuePair("hostId", host.getString("id")), new KeyValuePair("binding", Check.bindingOf(host)), new KeyValuePair("secret", secret)));
                }
            }
            // New credentials from the entries come first, followed by all remote credentials in
            // remote order.
            credentials.addAll(Check.toObjectList(CloudSync.credentialsOf(remoteConfig)));
            ArrayList hosts = new ArrayList(CollectionSizing.sizeOf(entries));
            Iterator<JSONObject> entryIterator = entries.iterator();
            while (entryIterator.hasNext()) {
                hosts.add(entryIterator.next().getJSONObject("host"));
            }
            // These five keys are replaced wholesale, not merged with local values.
            config.put("hosts", new JSONArray((Collection) hosts)).put("credentials", new JSONArray((Collection) credentials)).put("commands", CloudSync.commandsOf(remoteConfig).getJSONArray("commands")).put("groups", CloudSync.commandsOf(remoteConfig).getJSONArray("groups")).put("defaultGroup", CloudSync.commandsOf(remoteConfig).getString("defaultGroup"));
            JSONArray remoteProfiles = remoteConfig.getJSONArray("aiProfiles");
            JSONObject localProfiles = JsonMerger.normalizeProfiles(config);
            ArrayList<JSONObject> profiles = JsonKeys.objectList("profiles", localProfiles);
            // The map starts with capacity of at least 16.
            int capacity = MapUtils.mapCapacity(CollectionSizing.sizeOf(profiles));
            if (capacity < 16) {
                capacity = 16;
            }
            LinkedHashMap profilesById = new LinkedHashMap(capacity);
            for (JSONObject profile : profiles) {
                // If two local profiles share an id, the later one is the one kept in the map.
                profilesById.put(profile.getString("id"), profile);
            }
            // Validation runs after hosts and credentials are already written to config, so an
            // exception here leaves those changes in place.
            CloudModelBackup.validateBackup(remoteProfiles);
            Iterable remoteProfileList = Check.toObjectList(remoteProfiles);
            // Merged order follows the remote list; local profiles whose id is absent remotely are
            // dropped.
            ArrayList mergedProfiles = new ArrayList(CollectionSizing.sizeOf(remoteProfileList));
            Iterator profileIterator = remoteProfileList.iterator();
            while (profileIterator.hasNext()) {
                JSONObject remoteProfile = (JSONObject) profileIterator.next();
                JSONObject localProfile = (JSONObject) profilesById.get(remoteProfile.getString("id"));
                // A local profile is kept as is only when all compared fields match the remote one.
                boolean unchanged = false;
                if (localProfile != null) {
                    JSONObject shared = CloudModelBackup.stripForBackup(localProfile);
                    unchanged = true;
                    for (Object field : CloudModelBackup.REQUIRED_FIELDS) {
                        String name = (String) field;
                        if (!Check.areEqual(shared.opt(name), remoteProfile.opt(name))) {
                            unchanged = false;
                            break;
                        }
                    }
                }
                // Changed or new profiles are rebuilt from the normalized remote profile but keep
                // the local permissionMode; a profile new to this device gets "full".
                if (!unchanged) {
                    localProfile = CloudModelBackup.normalize(remoteProfile).put("permissionMode", localProfile != null ? localProfile.optString("permissionMode", "full") : "full");
                }
                mergedProfiles.add(localProfile);
            }
            String selectedId = localProfiles.optString("selectedId");
            JSONObject selected = null;
            if (!mergedProfiles.isEmpty()) {
                Iterator selectedIterator = mergedProfiles.iterator();
                while (true) {
                    if (selectedIterator.hasNext()) {
                        Object next = selectedIterator.next();
                        if (Check.areEqual(((JSONObject) next).getString("id"), selectedId)) {
                            selected = (JSONObject) next;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            // The local selection survives only if its id is among the merged profiles. Otherwise
            // the first merged profile is chosen, or null when there are none; a missing
            // selectedId reads as "" and never matches.
            if (selected == null) {
                selectedId = null;
            }
            String chosenId = selectedId;
            if (chosenId == null) {
                Iterator firstIterator = mergedProfiles.iterator();
                JSONObject first = firstIterator.hasNext() ? (JSONObject) firstIterator.next() : null;
                chosenId = first != null ? first.getString("id") : null;
            }
            config.put("aiProfiles", SyncUtils.buildJsonObject(new KeyValuePair("version", 2), new KeyValuePair("selectedId", chosenId), new KeyValuePair("profiles", new JSONArray((Collection) mergedProfiles))));
            // The older ai key is removed once aiProfiles version 2 is written.
            config.remove("ai");
            JSONObject account = config.getJSONObject("account");
            Object ownerValue = this.owner;
            Object baselineValue = this.baseline;
            Boolean allowed = Boolean.TRUE;
            DocumentRef state = this.syncState;
            // revision and savedAt come from the sync document's current value, checkedAt from the
            // clock, and allowed is always true.
            account.put("sync", SyncUtils.buildJsonObject(new KeyValuePair("owner", ownerValue), new KeyValuePair("baseline", baselineValue), new KeyValuePair("allowed", allowed), new KeyValuePair("revision", ((JSONObject) state.value).opt("revision")), new KeyValuePair("checkedAt", this.cloudSync.clock.now()), new KeyValuePair("savedAt", ((JSONObject) state.value).opt("savedAt"))));
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Any failure, such as a JSONException from a missing key, propagates unchanged after
            // config may already be partly updated.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as is and the declared
        // return is never reached.
        throw (T) thrown;
    }
}
