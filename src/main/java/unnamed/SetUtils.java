package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A fixed set of items (Kotlin's setOf) and a running byte total kept under a limit.
 */
public final class SetUtils {
    private SetUtils() {
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    /** total + added; a negative amount or a sum over limit fails with FILE_LIMIT and message. */
    public static long addWithinLimit(long total, long added, long limit, String message) {
        if (added < 0 || total > limit - added) {
            ErrorReporter.fail("FILE_LIMIT", message);
        }
        return total + added;
    }
}
