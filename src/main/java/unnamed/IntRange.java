package unnamed;

/**
 * The ints from first to last inclusive (Kotlin's IntRange). Two empty ranges are equal.
 */
public class IntRange extends IntProgression {
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    /**
     * step is always 1 for a range.
     */
    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IntRange)) {
            return false;
        }
        IntRange range = (IntRange) other;
        return (isEmpty() && range.isEmpty()) || (first == range.first && last == range.last);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? -1 : first * 31 + last;
    }

    @Override
    public String toString() {
        return first + ".." + last;
    }
}
