package unnamed;

import android.os.Trace;

/**
 * TraceCompat from API 29: whether system tracing is on.
 */
public abstract class TraceHelper {
    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
