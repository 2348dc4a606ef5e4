/*
 * Holds one process-wide instance, created on first get, which owns the drawable loader;
 * DEFAULT_MODE is the blend mode used when a tint sets none.
 */
package unnamed;

import android.graphics.PorterDuff;

/**
 * The process-wide drawable and tint manager of the appcompat views.
 */
public final class TintManager {
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;
    private static TintManager instance;

    public final TintDrawables resourceManager = new TintDrawables();

    private TintManager() {
    }

    /**
     * Synchronized so that threads calling at once share one instance.
     */
    public static synchronized TintManager get() {
        if (instance == null) {
            instance = new TintManager();
        }
        return instance;
    }
}
