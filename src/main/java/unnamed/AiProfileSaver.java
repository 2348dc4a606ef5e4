/*
 * Saves one AI profile into a settings JSON object, which apply takes as its argument and edits in
 * place. It normalizes the stored profiles, finds an existing profile by id, and checks the name.
 * It merges the input into the existing profile and then replaces that profile or appends a new
 * one, up to 32 profiles. It writes a version-2 "aiProfiles" container and stores the chosen id in
 * selectedId. A bad name or a full list is reported through ErrorReporter, apply returns null, and
 * settings is left unchanged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiProfileSaver implements Function {
   /**
    * When true, the saved profile takes the name and id of the profile that findProfile returns
    * for a null id.
    */
   public final boolean copyCurrent;
   public final JSONObject profile;
   public final DocumentRef selectedId;

   public AiProfileSaver(boolean copyCurrent, JSONObject profile, DocumentRef selectedId) {
      this.copyCurrent = copyCurrent;
      this.profile = profile;
      this.selectedId = selectedId;
   }

   @Override
   public final Object apply(Object o) {
      try {
         JSONObject settings = (JSONObject) o;
         JSONObject profiles = JsonMerger.normalizeProfiles(settings);
         JSONObject profile = this.profile;
         if (this.copyCurrent) {
            // The lookup uses a null id, and the profile it returns is treated as the one to
            // overwrite.
            JSONObject current = JsonMerger.findProfile(null, profiles);
            String currentName;
            if (current == null || (currentName = current.optString("name")) == null) {
               currentName = "默认配置";
            }

            // This writes into the profile field object itself, so the copied name and id stay on
            // it after apply returns.
            profile.put("name", currentName);
            if (current != null) {
               profile.put("id", current.getString("id"));
            }
         }

         JSONObject existing;
         if (profile.isNull("id")) {
            existing = null;
         } else {
            // The id is read with a 36-character bound, the length of a UUID string.
            existing = JsonMerger.findProfile(SyncUtils.getBoundedString(profile, "id", 36), profiles);
         }

         String id;
         // If no stored profile matches, a new random UUID becomes the id, so the profile is added
         // as a new entry.
         if (existing == null || (id = existing.getString("id")) == null) {
            id = UUID.randomUUID().toString();
         }

         // The name is cut to 60 characters before trimming, so surrounding spaces count toward
         // the limit.
         String name = PathUtils.trim(SyncUtils.getBoundedString(profile, "name", 60)).toString();
         // A name is valid when it is not blank and contains no control characters.
         boolean valid = !PathUtils.isBlank(name);
         if (valid) {
            for (int i = 0; i < name.length(); i++) {
               char ch = name.charAt(i);
               // For example, "a\tb" is rejected because the tab is below the space character.
               if (ch < ' ' || ch == '\u007f') {
                  valid = false;
                  break;
               }
            }
         }

         if (!valid) {
            ErrorReporter.report("AI_NAME", "请填写有效配置名称（最多 60 字）。");
            return null;
         }

         // The merged result always carries the resolved id and the checked name, whatever
         // mergeProfile returned.
         JSONObject merged = JsonMerger.mergeProfile(existing != null ? existing.getString("id") : null, profiles, profile)
               .put("id", id).put("name", name);
         ArrayList stored = JsonKeys.objectList("profiles", profiles);
         ArrayList list = new ArrayList<>(stored);
         int index = -1;
         for (int i = 0; i < list.size(); i++) {
            if (Check.areEqual(((JSONObject) list.get(i)).optString("id"), id)) {
               index = i;
               break;
            }
         }

         if (index >= 0) {
            list.set(index, merged);
         } else {
            // The 32-entry limit applies only to new entries, so a profile can still be replaced
            // when the list is full.
            if (list.size() >= 32) {
               ErrorReporter.report("AI_PROFILE_LIMIT", "最多保存 32 套 AI 配置。");
               return null;
            }

            list.add(merged);
         }

         JSONObject container = SyncUtils.buildJsonObject(new KeyValuePair[] {
               new KeyValuePair("version", 2),
               new KeyValuePair("selectedId", id),
               new KeyValuePair("profiles", new JSONArray(list))
         });
         // selectedId is written only on success, so the caller can read the saved id back from
         // it.
         this.selectedId.value = id;
         settings.put("aiProfiles", container);
         // Dropping "ai" leaves "aiProfiles" as the only AI settings key.
         settings.remove("ai");
         return Unit.INSTANCE;
      } catch (Throwable thrown) {
         // JSON exceptions and any other Throwable reach the caller unwrapped.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked JSON exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
