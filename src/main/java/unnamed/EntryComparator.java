package unnamed;

import java.util.Comparator;

/**
 * Orders manifest entries by path. Every kind (1 for the saved manifest, 2 for the staged parts, 3
 * for the delivery index) compares the same way, so a part's index is the same in each list.
 */
public final class EntryComparator implements Comparator {
    public final byte kind;

    public EntryComparator(byte kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        return ((RemoteFileInfo) first).path.compareTo(((RemoteFileInfo) second).path);
    }
}
