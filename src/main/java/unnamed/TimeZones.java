package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * okhttp's Util: the UTC zone of HTTP dates, the client's name, read-only copies of arrays and the
 * check that turns a timeout into milliseconds.
 */
public final class TimeZones {
    public static final TimeZone UTC = TimeZone.getTimeZone("GMT");
    public static final String clientName = "okhttp";

    private TimeZones() {
    }

    // A read-only copy; a null array gives an empty list.
    public static List toList(Object[] elements) {
        if (elements == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(Arrays.asList(elements.clone()));
    }

    /**
     * A timeout in seconds as milliseconds. It must not be negative, must fit an int, and must
     * not round down to 0 unless it is 0.
     */
    public static int toMillis(long seconds) {
        if (seconds < 0L) {
            throw new IllegalStateException("timeout < 0");
        }
        long millis = TimeUnit.SECONDS.toMillis(seconds);
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("timeout too large");
        }
        if (millis == 0L && seconds > 0L) {
            throw new IllegalArgumentException("timeout too small");
        }
        return (int) millis;
    }
}
