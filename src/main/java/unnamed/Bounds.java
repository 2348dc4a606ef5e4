/*
 * Clamps a value into [min, max], for both int and long. An empty range, where min is greater than
 * max, is rejected before any comparison.
 */
package unnamed;

/**
 * Kotlin's coerceIn: a value clamped to [min, max].
 */
public final class Bounds {
    private Bounds() {
    }

    public static int clamp(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + '.');
        }
        // Examples: clamp(15, 0, 10) gives 10, clamp(-3, 0, 10) gives 0, and when min equals max
        // every value yields that bound.
        return value < min ? min : Math.min(value, max);
    }

    public static long clamp(long value, long min, long max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + '.');
        }
        return value < min ? min : Math.min(value, max);
    }
}
