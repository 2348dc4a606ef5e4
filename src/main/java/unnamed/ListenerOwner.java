package unnamed;

import java.util.ArrayList;

/**
 * LiveData: the value holder whose observers are told while active; activeCount counts the active
 * ones.
 */
public final class ListenerOwner {
    public int activeCount;
    public final Observers registry = new Observers();

    /** The observers in the order added. */
    public static final class Observers {
        public final ArrayList list = new ArrayList();

        public Iterable entries() {
            return list;
        }
    }
}
