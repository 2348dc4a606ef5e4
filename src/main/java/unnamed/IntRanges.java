package unnamed;

/**
 * Builds ranges (Kotlin's until).
 */
public final class IntRanges {
    private IntRanges() {
    }

    /**
     * The ints from from up to but not including to; empty when to is Integer.MIN_VALUE.
     */
    public static IntRange of(int from, int to) {
        if (to <= Integer.MIN_VALUE) {
            return IntRange.EMPTY;
        }
        return new IntRange(from, to - 1, 1);
    }
}
