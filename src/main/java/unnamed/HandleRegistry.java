package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The editor files an AI run has open, keyed by file id, so that they are closed when the run
 * ends. Callers that touch handlesById directly synchronize on this registry; kind is the lambda
 * group's tag and is not read.
 */
public final class HandleRegistry {
    public final byte kind;
    public final LinkedHashMap<String, SessionHandle> handlesById = new LinkedHashMap<>();

    public HandleRegistry(byte kind) {
        this.kind = kind;
    }

    /**
     * A copy of the open handles, in the order they were registered.
     */
    public synchronized List<SessionHandle> handles() {
        return new ArrayList<>(handlesById.values());
    }

    /**
     * Takes the oldest open handle out of the registry, or null when none is open.
     */
    public synchronized SessionHandle pollHandle() {
        Iterator<SessionHandle> iterator = handlesById.values().iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        SessionHandle handle = iterator.next();
        iterator.remove();
        return handle;
    }

    /**
     * Registers the file id on the given session and instance, unless it is registered already,
     * so that the run's cleanup closes it.
     */
    public synchronized void putHandle(String id, String sessionId, String instanceId) {
        handlesById.putIfAbsent(id, new SessionHandle(id, sessionId, instanceId, null));
    }
}
