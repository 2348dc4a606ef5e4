package unnamed;

/**
 * One entry of a fragment manager's back stack: a committed transaction that back can undo.
 */
public final class BackStackEntry {
    public BackStackEntry() {
    }
}
