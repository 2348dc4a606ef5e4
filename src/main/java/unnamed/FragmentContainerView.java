package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layout that holds the fragments a fragment manager adds to it.
 */
public final class FragmentContainerView extends FrameLayout {
    public final Navigator fragmentManager;

    public FragmentContainerView(Context context, AttributeSet attrs, Navigator fragmentManager) {
        super(context, attrs);
        this.fragmentManager = fragmentManager;
    }
}
