package unnamed;

/**
 * A bound function reference without arguments, as Kotlin builds it: the receiver, its class,
 * the member's name and signature, and kind, which picks the member called: 0 and 1 sign the
 * account out locally and read its status, 2 and 3 read the
 * account's cloud session and sync state, 5 and 6 run a file operation's cancellation check.
 */
public final class CheckAction implements StateListener {
    public final int arity;
    public final Object receiver;
    public final Class<?> owner;
    public final String name;
    public final String signature;
    public final int flags;
    public final byte kind;

    public CheckAction(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, byte kind) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                ((AccountManager) receiver).revokeLocal();
                return Unit.INSTANCE;
            case 1:
                try {
                    return ((AccountManager) receiver).status();
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            case 2:
                return ((AccountManager) receiver).cloudSession();
            case 3:
                return ((AccountManager) receiver).syncState();
            default:
                ((FileOperationTask) receiver).check();
                return Unit.INSTANCE;
        }
    }
}
