package unnamed;

import android.view.View;

/**
 * Holds the view an animation runs on.
 */
public final class AnimatedViewHolder {
    public final View view;

    public AnimatedViewHolder(View view) {
        this.view = view;
    }
}
