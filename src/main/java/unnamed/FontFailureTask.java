package unnamed;

/**
 * Tells a font callback that its font could not be loaded; reason is the provider's code.
 */
public final class FontFailureTask implements Runnable {
    public final Object callback;
    public final int reason;

    public FontFailureTask(Object callback, int reason) {
        this.callback = callback;
        this.reason = reason;
    }

    @Override
    public void run() {
        ((FontCallback) callback).onFailed();
    }
}
