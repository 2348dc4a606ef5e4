package unnamed;

/**
 * A file the AI opened in the editor for one run: the editor's file id, the session and instance
 * it was opened on, and its path.
 */
public final class SessionHandle {
    public final String id;
    public final String sessionId;
    public final String instanceId;
    public final String path;

    public SessionHandle(String id, String sessionId, String instanceId, String path) {
        this.id = id;
        this.sessionId = sessionId;
        this.instanceId = instanceId;
        this.path = path;
    }
}
