package unnamed;

import java.util.HashSet;

/** Adds every instance to a shared set as it is constructed. */
public final class InstanceTracker {
    public final static HashSet instances = new HashSet();

    public InstanceTracker() {
        // Instances stay reachable for as long as the static set holds them.
        instances.add(this);
    }
}
