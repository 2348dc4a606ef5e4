package unnamed;

import java.util.LinkedHashMap;

/**
 * ViewModelImpl: the closeable resources a model holds by key, guarded by lock.
 */
public final class StateModelImpl {
    public final Object lock = new Object();
    public final LinkedHashMap closeables = new LinkedHashMap();
}
