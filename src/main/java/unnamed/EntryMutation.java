package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workbench store edit that saves one entry, chosen by kind: 1 saves the host `first` and, when
 * `second` is a secret, binds it to the host as its SSH credential; 0 saves the command `second`.
 * An entry with the same id is replaced in place, a new one is appended.
 */
public final class EntryMutation implements Function {
    public final byte kind;
    public final Object first;
    public final Object second;

    public EntryMutation(Object first, Object second, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object apply(Object input) {
        try {
            JSONObject book = (JSONObject) input;
            if (kind == 1) {
                JSONObject host = (JSONObject) first;
                book.put("hosts", upsert(book.getJSONArray("hosts"), host));
                if (second != null) {
                    Check.applyTarget(book, host, (JSONObject) second);
                }
            } else {
                book.put("commands", upsert(book.getJSONArray("commands"), (JSONObject) second));
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static JSONArray upsert(JSONArray entries, JSONObject entry) throws Exception {
        List<Object> list = new ArrayList<>(Check.toList(entries));
        String id = entry.getString("id");
        for (int i = 0; i < list.size(); i++) {
            if (Check.areEqual(((JSONObject) list.get(i)).optString("id"), id)) {
                list.set(i, entry);
                return new JSONArray(list);
            }
        }
        list.add(entry);
        return new JSONArray(list);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
