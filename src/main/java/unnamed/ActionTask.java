/*
 * Implements one Function whose apply behaviour is chosen by the kind byte, reusing the four
 * Object fields as differently typed inputs for each kind. Kind 0 writes a login session into an
 * account state object. Kind 1 forwards a streamed AI text chunk as an event. Kind 2 adds up
 * transferred bytes and reports progress. Kind 3 checks a credential and saves it into a
 * credential book, and any other kind saves a connection target after checking that the host
 * record has not changed. Branches that reject input report an error code and return null; success
 * returns Unit.INSTANCE.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionTask implements Function {

    /**
     * Picks the branch in apply: 0, 1, 2 or 3, with any other value taking the host-target branch.
     */
    public final byte kind;
    public final Serializable tag;
    public final Object payload;
    public final Object store;
    public final Object ref;

    /**
     * Fixes kind 3: payload is the request JSON, tag is the protocol, store is the vault used for
     * host lookups, and ref is the credential id.
     */
    public ActionTask(JSONObject reader, String protocol, CredentialVault book, String id) {
        this.kind = 3;
        this.payload = reader;
        this.tag = protocol;
        this.store = book;
        this.ref = id;
    }

    /**
     * Field layout: the first argument becomes tag, the second store, the third payload and the
     * fourth ref.
     */
    public ActionTask(Serializable serializable, Serializable serializable2, Object amount, Object t, byte b) {
        this.kind = b;
        this.tag = serializable;
        this.store = serializable2;
        this.payload = amount;
        this.ref = t;
    }

    /**
     * Uses a different layout from the previous constructor: the first argument becomes store, the
     * JSONObject becomes payload, the third argument becomes ref and the String becomes tag.
     */
    public ActionTask(Object serializable, JSONObject serializable2, Object serializable3, String str, byte b) {
        this.kind = b;
        this.store = serializable;
        this.payload = serializable2;
        this.ref = serializable3;
        this.tag = str;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    String email = (String) this.tag;
                    byte[] key = (byte[]) this.store;
                    JSONObject session = (JSONObject) this.payload;
                    AccountManager manager = (AccountManager) this.ref;
                    JSONObject state = (JSONObject) obj;
                    JSONObject account = state.optJSONObject("account");
                    if (account == null) {
                        account = new JSONObject();
                    }
                    JSONObject current = account.optJSONObject("session");
                    // Sync data survives only when the stored session has the same email and its
                    // dataKey equals the new key as unpadded URL-safe Base64; a missing session,
                    // another email or a changed key drops account.sync.
                    if (Check.areEqual(current != null ? current.optString("email") : null, email)) {
                        String dataKey = current.optString("dataKey");
                        BouncyCastleProvider provider = AccountCrypto.PROVIDER;
                        if (!Check.areEqual(dataKey, Base64.getUrlEncoder().withoutPadding().encodeToString(key))) {
                            account.remove("sync");
                        }
                    } else {
                        account.remove("sync");
                    }
                    // Copies the session through its string form, so adding email and dataKey
                    // leaves the caller's session object unchanged.
                    JSONObject updated = new JSONObject(session.toString()).put("email", email);
                    BouncyCastleProvider provider = AccountCrypto.PROVIDER;
                    // updated.put returns updated, but account.put returns account, so highWater
                    // is stored on account and not inside the session.
                    account.put("session", updated
                                    .put("dataKey", Base64.getUrlEncoder().withoutPadding().encodeToString(key)))
                            .put("highWater", ((Number) manager.wallClock.now()).longValue());
                    state.put("account", account);
                    return Unit.INSTANCE;
                }
                case 1: {
                    Run run = (Run) this.store;
                    JSONObject payload = (JSONObject) this.payload;
                    AiRunService service = (AiRunService) this.ref;
                    String runId = (String) this.tag;
                    String text = (String) obj;
                    // The delta is sent only when a run exists, its primary AtomicBoolean is still
                    // false and the request did not set quiet; otherwise the chunk is dropped.
                    if (run != null && !((AtomicBoolean) run.targets.primary).get() && !payload.optBoolean("quiet", false)) {
                        service.events.send(SyncUtils.buildJsonObject(new KeyValuePair[]{new KeyValuePair("type", "ai-delta"), new KeyValuePair("runId", runId), new KeyValuePair("sessionId", run.sessionId), new KeyValuePair("instanceId", run.instanceId), new KeyValuePair("text", text)}));
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    ByteCounter localBytes = (ByteCounter) this.tag;
                    ByteCounter lastReport = (ByteCounter) this.store;
                    ProgressReporter reporter = (ProgressReporter) this.payload;
                    ByteCounter total = (ByteCounter) this.ref;
                    long longValue = (long) obj;
                    localBytes.value += longValue;
                    long currentTime = System.currentTimeMillis();
                    // Limits reports to one per 100 ms: with lastReport at 1000, a chunk at 1050
                    // only adds bytes, while a chunk at 1100 reports and moves lastReport to 1100.
                    if (currentTime - lastReport.value >= 100) {
                        lastReport.value = currentTime;
                        reporter.update("running", localBytes.value, total.value);
                    }
                    return Unit.INSTANCE;
                }
                case 3: {
                    JSONObject payload = (JSONObject) this.payload;
                    String protocol = (String) this.tag;
                    CredentialVault vault = (CredentialVault) this.store;
                    String credentialId = (String) this.ref;
                    JSONObject book = (JSONObject) obj;
                    // The list is a copy, and the book's array is replaced only by the final put.
                    List<JSONObject> credentials = new ArrayList<>(Check.toList(book.getJSONArray("credentials")));
                    JSONObject current = null;
                    for (JSONObject c : credentials) {
                        if (Check.areEqual(c.getString("id"), credentialId)) {
                            current = c;
                            break;
                        }
                    }
                    // A secret in the payload wins; otherwise the stored credential's secret is
                    // reused, and if there is neither the call reports SECRET_MISSING.
                    JSONObject secret = payload.optJSONObject("secret");
                    if (secret == null) {
                        secret = current != null ? current.getJSONObject("secret") : null;
                        if (secret == null) {
                            ErrorReporter.report("SECRET_MISSING", "请输入凭据。");
                            return null;
                        }
                    }
                    // True when the payload carries a non-null secret or the stored protocol
                    // equals the requested one, so switching protocol without a fresh secret
                    // reports CREDENTIAL_PROTOCOL.
                    boolean secretChanged = payload.has("secret") && !payload.isNull("secret")
                            || Check.areEqual(current != null ? current.optString("protocol") : null, protocol);
                    if (!secretChanged) {
                        ErrorReporter.report("CREDENTIAL_PROTOCOL", "改变协议后请重新输入对应凭据。");
                        return null;
                    }
                    // ssh secrets go to the vault's validator; other protocols need a non-empty
                    // password of at most 4096 characters and a username of at most 128.
                    if (protocol.equals("ssh")) {
                        CredentialVault.validateSecret(secret);
                    } else {
                        SyncUtils.checkInput(SyncUtils.getBoundedString(secret, "password", 4096).length() > 0);
                        SyncUtils.checkInput(secret.optString("username").length() <= 128);
                    }
                    JSONObject item = SyncUtils.buildJsonObject(new KeyValuePair[]{
                            new KeyValuePair("id", credentialId),
                            new KeyValuePair("name", payload.getString("name")),
                            new KeyValuePair("protocol", protocol),
                            new KeyValuePair("secret", secret)});
                    if (!protocol.equals("ssh")) {
                        JSONObject endpoint = payload.optJSONObject("endpoint");
                        if (endpoint == null) {
                            endpoint = current != null ? current.optJSONObject("endpoint") : null;
                            if (endpoint == null) {
                                ErrorReporter.report("CREDENTIAL_BINDING", "请填写对应服务的地址、端口和用户名。");
                                return null;
                            }
                        }
                        String hostname = SyncUtils.getBoundedString(endpoint, "hostname", 253);
                        Pattern pattern = Pattern.compile("^[a-zA-Z0-9.:%_-]+$");
                        boolean matchesService;
                        // The endpoint passes when the hostname uses only letters, digits and . :
                        // % _ -, the port lies in 1..65535, and its username equals the secret's
                        // username; for example, port 0 reports CREDENTIAL_BINDING.
                        if (pattern.matcher(hostname).matches()) {
                            int port = endpoint.getInt("port");
                            matchesService = 1 <= port && port < 65536
                                    && SyncUtils.getBoundedString(endpoint, "username", 128)
                                    .equals(secret.optString("username"));
                        } else {
                            matchesService = false;
                        }
                        if (!matchesService) {
                            ErrorReporter.report("CREDENTIAL_BINDING", "凭据与服务身份不一致，请重新核对用户名、地址和端口。");
                            return null;
                        }
                        item.put("endpoint", endpoint);
                    }
                    String hostId = payload.optString("hostId");
                    if (hostId.length() > 0) {
                        JSONObject host = vault.findHost(hostId);
                        // Binding to a host is allowed only for ssh, and only when the host's auth
                        // value equals the secret's kind.
                        if (!protocol.equals("ssh") || !Check.areEqual(host.getString("auth"), secret.optString("kind"))) {
                            ErrorReporter.report("CREDENTIAL_BINDING", "凭据协议或认证方式与主机不一致。RDP/VNC 仅管理凭据。");
                            return null;
                        }
                        // Unbinds every other credential from this host first, so only the new
                        // item keeps this hostId.
                        for (JSONObject c : credentials) {
                            if (Check.areEqual(c.optString("hostId"), hostId)) {
                                c.remove("hostId");
                                c.remove("binding");
                            }
                        }
                        item.put("hostId", hostId).put("binding", Check.bindingOf(host));
                    }
                    ListUtils.removeMatching(credentials, new StringMatcher(credentialId, (byte) 8));
                    credentials.add(item);
                    // The limit is checked after the append, so a list that reaches 1001 is
                    // rejected with CREDENTIAL_LIMIT and the book keeps its old array.
                    if (credentials.size() <= 1000) {
                        book.put("credentials", new JSONArray(credentials));
                        return Unit.INSTANCE;
                    } else {
                        ErrorReporter.report("CREDENTIAL_LIMIT", "凭据数量已达到上限。");
                    }

                    return null;
                }
                default: {
                    TaskWrapper run = (TaskWrapper) this.store;
                    JSONObject payload = (JSONObject) this.payload;
                    JSONObject target = (JSONObject) this.ref;
                    String preset = (String) this.tag;
                    JSONObject book = (JSONObject) obj;
                    // A false result from run.invoke() abandons the save and reports CANCELLED.
                    if (((Boolean) run.invoke())) {
                        List<JSONObject> hosts = Check.toList(book.getJSONArray("hosts"));
                        JSONObject current = null;
                        for (JSONObject host : hosts) {
                            if (Check.areEqual(
                                    host.getString("id"),
                                    payload.getString("id"))) {
                                current = host;
                                break;
                            }
                        }
                        // The target is applied only if the host with the payload's id still
                        // exists, its binding equals the payload's binding, and the preset
                        // computed from the book and payload equals the one held in tag.
                        boolean verified = current != null
                                && Check.bindingOf(current).equals(Check.bindingOf(payload))
                                && Check.presetOf(book, payload).equals(preset);
                        if (verified) {
                            Check.applyTarget(book, current, target);
                            return Unit.INSTANCE;
                        } else {
                            ErrorReporter.report("CREDENTIAL_CHANGED", "连接已建立，但保存资料已改变，本次凭据未覆盖新资料。");
                        }
                    } else {
                        ErrorReporter.report("CANCELLED", "连接已关闭，未保存本次凭据。");
                    }
                    return null;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
