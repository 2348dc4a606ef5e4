package unnamed;

import java.util.LinkedHashMap;

/**
 * ViewModelStore: the models of one owner by key.
 */
public final class ModelStore {
    public final LinkedHashMap map = new LinkedHashMap();

    /** Clears every model and forgets them, when the owner goes for good. */
    public void clear() {
        for (Object model : map.values()) {
            ((Model) model).clear();
        }
        map.clear();
    }
}
