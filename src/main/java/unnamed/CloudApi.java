package unnamed;

import org.json.JSONObject;

/**
 * A bound reference to AccountManager.cloudApi(session, path, body), as Kotlin builds it: the
 * receiver, its class, the member's name and signature.
 */
public final class CloudApi {
    public final int arity;
    public final Object receiver;
    public final Class<?> owner;
    public final String name;
    public final String signature;
    public final int flags;

    public CloudApi(int arity, Object receiver, Class<?> owner, String name, String signature, int flags) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }

    public Object request(Object session, Object path, Object body) {
        return ((AccountManager) receiver).cloudApi((JSONObject) session, (String) path, (JSONObject) body);
    }
}
