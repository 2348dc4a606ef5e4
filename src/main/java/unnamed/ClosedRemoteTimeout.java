package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cancellation check of a folder transfer, handed to the copy, hash and delivery steps: every
 * kind fails with TRANSFER_CANCELLED once the flag is set, after checking the session is open.
 */
public final class ClosedRemoteTimeout implements CancellationCheck {
    public final byte kind;
    public final ClientSession session;
    public final AtomicBoolean cancelled;

    public ClosedRemoteTimeout(ClientSession session, AtomicBoolean cancelled, byte kind) {
        this.kind = kind;
        this.session = session;
        this.cancelled = cancelled;
    }

    @Override
    public void check() {
        SftpFolderTransfer.checkCancelled(session, cancelled);
    }
}
