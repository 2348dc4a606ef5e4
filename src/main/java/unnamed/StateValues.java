/*
 * Holds a SavedStateHandle's values in an insertion-ordered copy of the initial map, and saves
 * them into a Bundle as two serializable lists.
 */
package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of a SavedStateHandle, saved as two parallel lists, keys and values.
 */
public final class StateValues implements SavedStateProvider {
    public final LinkedHashMap map;

    public StateValues(Map initial) {
        this.map = new LinkedHashMap(initial);
    }

    @Override
    public Bundle saveState() {
        ArrayList keys = new ArrayList(map.size());
        ArrayList values = new ArrayList(map.size());
        // Each pass appends a key and its value together, so position i in keys matches position i
        // in values; for example, {a=1, b=2} gives [a, b] and [1, 2].
        for (Object entry : map.entrySet()) {
            keys.add(((Map.Entry) entry).getKey());
            values.add(((Map.Entry) entry).getValue());
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("keys", keys);
        bundle.putSerializable("values", values);
        return bundle;
    }
}
