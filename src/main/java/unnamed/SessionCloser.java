package unnamed;

import app.sydator.mobile.engine.MobileEnginePlugin;

/**
 * The plugin's callbacks that the services hold, one method each: close when the account loses
 * its entitlement, closeAll to guard the global assistant, isBusy for the updater's work guard,
 * refresh when a connection saved a credential. holder is the plugin.
 */
public final class SessionCloser {
    public final MobileEnginePlugin holder;

    public SessionCloser(MobileEnginePlugin holder) {
        this.holder = holder;
    }

    /** The account's rights were reduced or revoked: VIP work stops. */
    public void close() {
        holder.stopVipWork();
    }

    /** The global assistant is a VIP feature; refuses with VIP_REQUIRED otherwise. */
    public void closeAll() {
        holder.getAccountService().requireFeature("global-ai");
    }

    /** Whether sessions, transfers or file operations are running. */
    public Object isBusy() {
        return holder.hasActiveWork();
    }

    /** A connection saved a credential: the front end reloads the workbench. */
    public void refresh() {
        holder.emit2(SyncUtils.buildJsonObject(new KeyValuePair("type", "workbench-changed")));
    }
}
