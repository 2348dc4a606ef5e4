package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers cancelled ids (kind 0 AI runs, kind 1 profile tests), in insertion order; only the
 * latest 256 are kept, so the map cannot grow without bound.
 */
public final class CancelMap extends LinkedHashMap<String, Boolean> {
    private static final int MAX_ENTRIES = 256;

    public final byte kind;

    public CancelMap(byte kind) {
        this.kind = kind;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
        return size() > MAX_ENTRIES;
    }
}
