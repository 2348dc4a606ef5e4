/*
 * Plain mutable holder for a kind byte, a count and a long offset.
 */
package unnamed;

public final class Counters {
    public byte kind;
    public int count;
    public long offset;
}
