/*
 * Adjusts a Window's system bar flags and its decor view's system UI visibility bits. setActive
 * and setPaused each either switch to drawn bar backgrounds with translucency cleared and set one
 * visibility bit, or clear that bit again; cancel releases the holder's target.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class WindowUiController extends AppUtils {
    public final Window window;
    public final TaggedHolder holder;

    public WindowUiController(Window window, TaggedHolder holder) {
        this.window = window;
        this.holder = holder;
    }

    @Override
    public final void cancel() {
        // Only the type bit 8 is selected, so only the holder's target is released.
        for (int i = 1; i <= 512; i <<= 1) {
            if ((8 & i) != 0) {
                if (i != 1) {
                    if (i != 2) {
                        // holder.target must be a TaggedHolder, or the cast throws
                        // ClassCastException.
                        if (i == 8) {
                            ((TaggedHolder) holder.target).release();
                        }
                    } else {
                        addSystemUiFlags(2);
                    }
                } else {
                    addSystemUiFlags(4);
                }
            }
        }
    }

    /**
     * ORs into the current visibility so bits already set stay set.
     */
    public final void addSystemUiFlags(int flags) {
        View v = window.getDecorView();
        v.setSystemUiVisibility(flags | v.getSystemUiVisibility());
    }

    @Override
    public final void setActive(boolean active) {
        // On false only bit 8192 is removed; the window flags set on true stay as they are.
        if (active) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            addSystemUiFlags(8192);
        } else {
            View v = window.getDecorView();
            v.setSystemUiVisibility(v.getSystemUiVisibility() & ~8192);
        }
    }

    @Override
    public final void setPaused(boolean paused) {
        // Same pattern for the navigation bar: bit 16 is set on true, and on false only that bit
        // is cleared.
        if (paused) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            addSystemUiFlags(16);
        } else {
            View v = window.getDecorView();
            v.setSystemUiVisibility(v.getSystemUiVisibility() & ~16);
        }
    }
}
