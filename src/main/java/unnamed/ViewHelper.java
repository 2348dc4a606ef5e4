package unnamed;

import android.view.View;

/**
 * ViewCompat.animate: one property animator per view, kept while the view lives.
 */
public abstract class ViewHelper {
    public static ViewAnimation animate(View view) {
        ViewAnimation animation = (ViewAnimation) ViewUtils.viewMap.get(view);
        if (animation == null) {
            animation = new ViewAnimation(view);
            ViewUtils.viewMap.put(view, animation);
        }
        return animation;
    }
}
