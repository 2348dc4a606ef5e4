package unnamed;

import org.json.JSONObject;

/**
 * Store edit of a local sign-out: removes account.session. The high-water mark and the sync
 * state stay; a later login drops the sync state only for another account or data key.
 */
public final class SessionClearEdit implements Function {
    public static final SessionClearEdit INSTANCE = new SessionClearEdit();

    private SessionClearEdit() {
    }

    @Override
    public Object apply(Object input) {
        JSONObject account = ((JSONObject) input).optJSONObject("account");
        if (account != null) {
            account.remove("session");
        }
        return Unit.INSTANCE;
    }
}
