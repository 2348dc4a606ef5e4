// Stand-in for AndroidX appcompat's ContentFrameLayout (Google Maven only): the frame that holds
// an activity's content.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ContentFrameLayout extends FrameLayout {
    public ContentFrameLayout(Context context) {
        super(context);
    }
}
