package unnamed;

import org.json.JSONObject;

/**
 * A bound two-argument function reference, as Kotlin builds it: the receiver, its class, the
 * member's name and signature, and kind, which picks the member: 0 commits a cloud sync through
 * the account (commit), 1 updates a file operation's status message (invoke).
 */
public final class StatusUpdater {
    public final int arity;
    public final Object receiver;
    public final Class<?> owner;
    public final String name;
    public final String signature;
    public final int flags;
    public final byte kind;

    public StatusUpdater(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, byte kind) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
        this.kind = kind;
    }

    /** Kind 0: AccountManager.commitCloud(session, onCommitted). */
    public void commit(JSONObject session, Function onCommitted) {
        ((AccountManager) receiver).commitCloud(session, onCommitted);
    }

    /** Kind 1: FileOperationTask.update(message, force). */
    public void invoke(String message, boolean force) {
        ((FileOperationTask) receiver).update(message, force);
    }
}
