package unnamed;

import org.json.JSONObject;

/**
 * Reads the vault's local store for cloud sync; kind is the lambda's tag and is not read.
 */
public final class HostStore {
    public final CredentialVault vault;
    public final byte kind;

    public HostStore(CredentialVault vault, byte kind) {
        this.vault = vault;
        this.kind = kind;
    }

    /**
     * The whole store, secrets included. SETUP_REQUIRED when no local password is set up yet.
     */
    public Object load() {
        JSONObject store = vault.store.loadStore();
        if (store == null) {
            ErrorReporter.report("SETUP_REQUIRED", "请先设置软件密码。");
            return null;
        }
        return store;
    }
}
