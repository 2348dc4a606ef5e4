/*
 * Two public mutable ints with no behaviour; callers read and write them directly.
 */
package unnamed;

public final class MutableIntPair {
    public int first;
    public int second;
}
