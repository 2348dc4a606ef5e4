/*
 * Thread factory whose mode byte chooses the kind of thread it makes.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final byte daemon;

    public NamedThreadFactory(byte b) {
        daemon = b;
    }

    @Override
    public Thread newThread(final Runnable r) {
        switch (daemon) {
            // Mode 0 makes a daemon thread named up-file-cancel, which does not keep the process
            // alive; every other mode makes a plain non-daemon thread.
            case 0:
                Thread thread = new Thread(r, "up-file-cancel");
                thread.setDaemon(true);
                return thread;
            default:
                return new Thread(r);
        }
    }
}
