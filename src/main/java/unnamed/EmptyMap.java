package unnamed;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Set;

/**
 * The shared empty read-only map (Kotlin's EmptyMap); it equals any other empty map.
 */
public final class EmptyMap extends AbstractMap implements Serializable {
    public static final EmptyMap INSTANCE = new EmptyMap();

    private EmptyMap() {
    }

    @Override
    public Set entrySet() {
        return CallbackWrapper.EMPTY;
    }
}
