package unnamed;

/**
 * The check run between reads of an editor transfer (kinds 3 and 4): the session must be open,
 * and the hub's listener, when there is one, may stop the task.
 */
public final class ContentReader implements StateListener {
    public final byte kind;
    public final ClientSession session;
    public final SessionHub hub;

    public ContentReader(ClientSession session, SessionHub hub, byte kind) {
        this.kind = kind;
        this.session = session;
        this.hub = hub;
    }

    @Override
    public Object invoke() {
        DispatchHolder.prepareTask(session, hub);
        return Unit.INSTANCE;
    }
}
