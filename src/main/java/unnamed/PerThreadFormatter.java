/*
 * Gives each thread its own strict GMT date formatter or its own Random, chosen by kind.
 * SimpleDateFormat is not safe for use by several threads at once.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

/** ThreadLocal wrapper so each thread gets its own DateFormat/Random instance. */
public final class PerThreadFormatter extends ThreadLocal {
    public final byte kind; // 0 = DateFormat, otherwise Random

    public PerThreadFormatter(byte variant) {
        this.kind = variant;
    }

    @Override
    public final Object initialValue() {
        switch (this.kind) {
            case 0: {
                // The pattern matches HTTP-date text such as "Sun, 06 Nov 1994 08:49:37 GMT".
                // Non-lenient parsing rejects out-of-range fields.
                DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setLenient(false);
                format.setTimeZone(TimeZones.UTC);
                return format;
            }
            default:
                return new Random();
        }
    }
}
