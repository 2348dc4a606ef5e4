package unnamed;

import java.io.Serializable;

/**
 * Holds two flag sets; a selector picks the set it belongs to by index.
 */
public final class IntPair implements Serializable {
    public final int first;

    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Index 0 tests first and index 1 tests second. Any other index goes to unreachable, and
     * "throw null" raises NullPointerException if that returns.
     */
    public final boolean select(Selector query) {
        int ordinal = query.getSetIndex();
        if (ordinal != 0) {
            if (ordinal == 1) {
                return query.isEnabledIn(this.second);
            }
            VersionUtils.throwUnreachable();
            throw null;
        }
        return query.isEnabledIn(this.first);
    }
}
