package unnamed;

import org.json.JSONObject;

/**
 * Predicate that matches a JSON item by its "id" string; kind is the lambda's tag and is not
 * read.
 */
public final class StringMatcher implements Function {
    public final String id;
    public final byte kind;

    public StringMatcher(String id, byte kind) {
        this.id = id;
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        return Check.areEqual(((JSONObject) input).optString("id"), id);
    }
}
