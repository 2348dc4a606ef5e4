package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The step before a plain folder download is delivered (kind 2): checks for a cancel, reports the
 * "unknown" phase (from here a stop leaves the outcome to be checked), and checks again.
 */
public final class ProgressStep implements StateListener {
    public final byte kind;
    public final ProgressReporter progress;
    public final ByteCounter done;
    public final ByteCounter total;
    public final ClientSession session;
    public final AtomicBoolean cancelled;

    public ProgressStep(ProgressReporter progress, ByteCounter done, ByteCounter total, ClientSession session, AtomicBoolean cancelled, byte kind) {
        this.kind = kind;
        this.progress = progress;
        this.done = done;
        this.total = total;
        this.session = session;
        this.cancelled = cancelled;
    }

    @Override
    public Object invoke() {
        SftpFolderTransfer.checkCancelled(session, cancelled);
        progress.report("unknown", done.value, total.value);
        SftpFolderTransfer.checkCancelled(session, cancelled);
        return Unit.INSTANCE;
    }
}
