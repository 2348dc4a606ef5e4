/*
 * Callbacks for each stage of a nested scroll: start, which returns a boolean, then accept,
 * pre-scroll with an int array, scroll and stop, each given a type.
 */
package unnamed;

import android.view.View;

import androidx.core.widget.NestedScrollView;

public interface NestedScrollCallbacks {
    void onNestedScroll(NestedScrollView nestedScrollView, int i, int i2, int i3, int i4, int type);

    void onNestedScrollAccepted(View view, View view2, int i, int type);

    void onStopNestedScroll(View view, int type);

    boolean onStartNestedScroll(View view, View view2, int i, int type);

    void onNestedPreScroll(int i, int i2, int[] iArr, int type);
}
