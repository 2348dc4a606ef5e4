package unnamed;

/**
 * ViewModel: state kept across an owner's recreation, with the resources closed when it goes.
 */
public abstract class Model {
    public final StateModelImpl impl = new StateModelImpl();

    /** Closes every resource the model holds; a failing close does not stop the others. */
    public final void clear() {
        synchronized (impl.lock) {
            for (Object closeable : impl.closeables.values()) {
                try {
                    ((AutoCloseable) closeable).close();
                } catch (Exception e) {
                    // Closing is best effort.
                }
            }
        }
    }
}
