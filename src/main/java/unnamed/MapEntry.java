package unnamed;

import java.util.AbstractMap;

/**
 * An entry handed out by BucketMap's iterator; setting its value writes through to the map.
 */
public final class MapEntry extends AbstractMap.SimpleEntry {
    public final BucketMap map;

    public MapEntry(BucketMap map, Entry node) {
        super(node.key, node.value());
        this.map = map;
    }

    @Override
    public Object setValue(Object value) {
        map.put(getKey(), value);
        return super.setValue(value);
    }
}
