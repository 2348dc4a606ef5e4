/*
 * Content frame for a panel that offers key events to its owning delegate before normal dispatch,
 * and closes panel 0 on a touch-down outside its bounds. Background resources are loaded through
 * `DrawableLoader`.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

public final class DecorLayout extends ContentFrameLayout {
    public final ActionBarDelegate owner;

    public DecorLayout(ActionBarDelegate delegate, ThemedContext context) {
        super(context);
        owner = delegate;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // The normal key dispatch runs only when the delegate does not handle the event.
        return owner.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        int x;
        int y;
        // The 5-pixel margin keeps touches just outside the edge from closing the panel.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x = (int)event.getX();
            y = (int)event.getY();
            // a touch outside the bounds closes the panel
            if (x < -5 || y < -5 || x > this.getWidth() + 5 || y > this.getHeight() + 5) {
                ActionBarDelegate delegate = this.owner;

                delegate.closePanel(delegate.panelFor(0), true);

                return true;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final void setBackgroundResource(int resId) {
        // The drawable comes from `DrawableLoader` instead of the view's own resource lookup.
        this.setBackgroundDrawable(DrawableLoader.load(this.getContext(), resId));
    }
}
