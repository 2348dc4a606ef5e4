package unnamed;

import org.json.JSONObject;

/**
 * Signing out of the account on this device.
 */
public final class SessionActions {
    private SessionActions() {
    }

    /**
     * Signs out: the session is revoked locally first, so the sign-out holds even offline; then,
     * best effort, the server is told to end the old token's session (the request adds this
     * device's id); the result is the status afterwards. Without a session only the status comes
     * back.
     *
     * @param session the session before sign-out, or null
     * @param deviceId this device's id, the device whose session ends (request sends it itself)
     * @param revoke the account's local revocation
     * @param post an authorized POST of an empty body: (path, token) -> reply
     * @param status the account status
     */
    public static JSONObject describe(JSONObject session, String deviceId, CheckAction revoke, ComputeStep post,
            CheckAction status) {
        if (session != null) {
            String token = session.optString("token");
            revoke.invoke();
            if (!PathUtils.isBlank(token)) {
                try {
                    post.apply("/v1/session/logout", token);
                } catch (Exception ignored) {
                    // The local sign-out stands whether or not the server was reached.
                }
            }
        }
        return (JSONObject) status.invoke();
    }
}
