/*
 * Supplies JSch with login secrets and keyboard-interactive answers taken from a ClientSession.
 * Password and passphrase come from the session's credentials JSON, and every yes/no, password or
 * passphrase prompt is answered false. Keyboard-interactive prompts are packed into one JSON
 * request sent through the session, and the strings it returns go back to JSch as answers. The
 * session's authRound counter persists across calls, so the round limit covers the whole login
 * rather than a single call.
 */
package unnamed;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthUserInfo implements UserInfo, UIKeyboardInteractive {
    /**
     * Holds the credentials object, the authRound counter and the emit/sendRequest channel that
     * the methods below use.
     */
    public final ClientSession session;

    public AuthUserInfo(ClientSession session) {
        this.session = session;
    }

    @Override // com.jcraft.jsch.UserInfo
    public String getPassphrase() {
        // optString gives an empty string when the key is absent, so null comes back only when the
        // session has no credentials object at all.
        JSONObject jSONObject = this.session.credentials;
        if (jSONObject != null) {
            return jSONObject.optString("passphrase");
        }
        return null;
    }

    @Override // com.jcraft.jsch.UserInfo
    public String getPassword() {
        // Same rule as getPassphrase: a missing key yields "" and missing credentials yield null.
        JSONObject jSONObject = this.session.credentials;
        if (jSONObject != null) {
            return jSONObject.optString("password");
        }
        return null;
    }

    /**
     * This and the next two prompt methods always refuse, so no interactive confirmation is ever
     * given.
     */
    @Override // com.jcraft.jsch.UserInfo
    public boolean promptPassword(String message) {
        return false;
    }

    @Override // com.jcraft.jsch.UserInfo
    public boolean promptPassphrase(String message) {
        return false;
    }

    @Override // com.jcraft.jsch.UserInfo
    public boolean promptYesNo(String message) {
        return false;
    }

    @Override // com.jcraft.jsch.UserInfo
    public void showMessage(String message) {
    }

    // Forwards the keyboard-interactive prompts to the client as an "auth-challenge"
    // request and returns its answers; at most 6 rounds and 8 prompts are allowed.
    @Override // com.jcraft.jsch.UIKeyboardInteractive
    public String[] promptKeyboardInteractive(String loginTarget, String name, String instruction, String[] prompts, boolean[] echoFlags) {
      try {
        ClientSession session = this.session;
        // The counter rises before the check, so the first call is round 1 and a seventh call ends
        // in AUTH_LIMIT; a null prompts array counts as zero prompts.
        session.authRound = session.authRound + 1;
        if (session.authRound <= 6 && (prompts != null ? prompts.length : 0) <= 8) {
            session.emit("auth-challenge", null, null);
            String[] items = prompts != null ? prompts : new String[0];
            ArrayList destination = new ArrayList<>(items.length);
            int len = items.length;
            int index = 0;
            int promptIndex = 0;
            while (index < len) {
                String labelText = items[index];
                int nextPromptIndex = promptIndex + 1;
                // Each label is cut to 500 characters before it is sent.
                String prompt = PathUtils.truncate(500,
                        labelText);
                // The echo flag comes from the same index as its prompt; a null or too-short flags
                // array leaves it null, which is sent as false.
                Boolean echo = echoFlags != null ?
                        ((promptIndex < 0 ||
                        promptIndex >= echoFlags.length) ? null :
                        Boolean.valueOf(echoFlags[promptIndex])) : null;
                destination.add(SyncUtils.buildJsonObject(
                        new KeyValuePair[]{
                                new KeyValuePair("label",
                                        prompt),
                                new KeyValuePair("echo",
                                        Boolean.valueOf(
                                                echo != null ? echo.booleanValue() :
                                                        false))}));
                index++;
                promptIndex = nextPromptIndex;
            }
            JSONArray promptArray = new JSONArray(destination);
            KeyValuePair[] fields = new KeyValuePair[4];
            fields[0] = new KeyValuePair("name", PathUtils.truncate(500,
                    name == null ? "" : name));
            String instructionText = instruction;
            // Null name or instructions become empty strings; the name is cut to 500 characters
            // and the instructions to 1000.
            fields[1] = new KeyValuePair("instructions", PathUtils.truncate(1000, instructionText == null ? "" : instructionText));
            fields[2] = new KeyValuePair("prompts", promptArray);
            fields[3] = new KeyValuePair("round", session.authRound);
            JSONArray sendRequest = session.sendRequest("auth-challenge",
                    SyncUtils.buildJsonObject(fields));
            // The reply must hold one answer per prompt; two prompts with one answer counts as
            // cancellation, which is reported and returns null.
            if (sendRequest.length() == promptArray.length()) {
                String[] answers = new String[sendRequest.length()];
                for (int i = 0; i < answers.length; i++) {
                    // getString throws JSONException for a non-string entry, and the catch below
                    // rethrows it.
                    answers[i] = sendRequest.getString(i);
                }
                return answers;
            }
            ErrorReporter.report("AUTH_CANCELLED", "认证已取消。");
            return null;
        }
        ErrorReporter.report("AUTH_LIMIT", "服务器认证轮次超过上限。");
        return null;
      } catch (JSONException e) {
          // JSch's interface declares nothing, so the failure passes through unchecked.
          throw sneakyThrow(e);
      }
    }

    /**
     * Erasure turns the cast to T into a no-op, so a checked exception escapes without a throws
     * clause; the RuntimeException return type lets callers write throw sneakyThrow(e) to satisfy
     * flow analysis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
