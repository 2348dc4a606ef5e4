package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workbench store edit that deletes one entry by id, chosen by kind: 6 a host, whose bound
 * credentials are unbound and kept; 7 a credential. An id that is not there changes nothing.
 */
public final class IdMutation implements Function {
    public final String id;
    public final byte kind;

    public IdMutation(String id, byte kind) {
        this.id = id;
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        try {
            JSONObject book = (JSONObject) input;
            String key = kind == 6 ? "hosts" : "credentials";
            List<JSONObject> kept = new ArrayList<>();
            for (Object item : Check.toList(book.getJSONArray(key))) {
                JSONObject entry = (JSONObject) item;
                if (!Check.areEqual(entry.optString("id"), id)) {
                    kept.add(entry);
                }
            }
            book.put(key, new JSONArray(kept));
            if (kind == 6) {
                for (Object item : Check.toList(book.getJSONArray("credentials"))) {
                    JSONObject credential = (JSONObject) item;
                    if (Check.areEqual(credential.optString("hostId"), id)) {
                        credential.remove("hostId");
                        credential.remove("binding");
                    }
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
