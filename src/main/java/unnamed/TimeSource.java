package unnamed;

import android.os.SystemClock;

/**
 * A clock read as a number of milliseconds: kind 1 is the wall clock, kind 2 the elapsed-realtime
 * clock, which keeps counting through sleep and ignores changes to the wall clock.
 */
public final class TimeSource {
    public final byte kind;

    public TimeSource(byte kind) {
        this.kind = kind;
    }

    public Long now() {
        if (kind == 2) {
            return SystemClock.elapsedRealtime();
        }
        return System.currentTimeMillis();
    }
}
