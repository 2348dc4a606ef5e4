package unnamed;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of callbacks for results of launched activities, by key. A result that arrives while
 * its callback is not registered waits in parsedResults (already parsed) or pendingResults (raw
 * StoredResult) until it is.
 */
public class ResultRegistry {
    public final Map callbacks = new HashMap();
    public final LinkedHashMap parsedResults = new LinkedHashMap();
    public final Bundle pendingResults = new Bundle();

    public ResultRegistry() {
    }

    /**
     * Forgets the key: its callback and any result still waiting for it.
     */
    public void unregister(String key) {
        callbacks.remove(key);
        parsedResults.remove(key);
        pendingResults.remove(key);
    }
}
