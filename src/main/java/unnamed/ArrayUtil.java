package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Kotlin's Array.toList: a new list holding the array's elements in order.
 */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    public static List toList(Object[] array) {
        return new ArrayList(Arrays.asList(array));
    }
}
