/*
 * Acts as a callback that sets the shared AtomicBoolean through Canceller.cancel and returns
 * Unit.INSTANCE. The mode byte picks a switch branch, but all seven branches make the same call,
 * so the result does not depend on the mode.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelTask implements StateListener {
    public final byte mode;
    public final Canceller canceller;
    public final AtomicBoolean cancelled;

    public CancelTask(Canceller canceller, AtomicBoolean atomicBoolean, byte b) {
        this.mode = b;
        this.canceller = canceller;
        this.cancelled = atomicBoolean;
    }

    /**
     * Returning the shared Unit.INSTANCE signals completion with no other value.
     */
    @Override // unnamed.StateListener
    public final Object invoke() {
        byte b = this.mode;
        Unit unit = Unit.INSTANCE;
        AtomicBoolean atomicBoolean = this.cancelled;
        Canceller canceller = this.canceller;
        switch (b) {
            case 0:
                // getClass throws NullPointerException if the canceller is null, even though
                // cancel is called statically.
                canceller.getClass();
                Canceller.cancel(atomicBoolean);
                return unit;
            case 1:
                canceller.getClass();
                Canceller.cancel(atomicBoolean);
                return unit;
            case 2:
                canceller.getClass();
                Canceller.cancel(atomicBoolean);
                return unit;
            case 3:
                canceller.getClass();
                Canceller.cancel(atomicBoolean);
                return unit;
            case 4:
                canceller.getClass();
                Canceller.cancel(atomicBoolean);
                return unit;
            case 5:
                canceller.getClass();
                Canceller.cancel(atomicBoolean);
                return unit;
            default:
                canceller.getClass();
                Canceller.cancel(atomicBoolean);
                return unit;
        }
    }
}
