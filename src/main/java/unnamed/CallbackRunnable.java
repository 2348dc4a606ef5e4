package unnamed;

import android.graphics.Typeface;

/**
 * Hands a loaded typeface to a font callback on the thread that runs it; kind says who posted it
 * (6 the resource loader, 1 a font request).
 */
public final class CallbackRunnable implements Runnable {
    public final byte kind;
    public final Object callback;
    public final Typeface typeface;

    public CallbackRunnable(Object callback, Typeface typeface, byte kind) {
        this.kind = kind;
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        ((FontCallback) callback).onFontRetrieved(typeface);
    }
}
