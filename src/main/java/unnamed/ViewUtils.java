package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.WeakHashMap;

/**
 * ViewCompat's view table and attribute recording.
 */
public abstract class ViewUtils {
    /** The property animator of each view, dropped with the view. */
    public static final WeakHashMap viewMap = new WeakHashMap();

    /** From API 29, records which attributes styled the view, for the layout inspector. */
    public static void recordAttributes(View view, Context context, int[] styleable, AttributeSet attrs,
            TypedArray typedArray, int defStyleAttr) {
        if (Build.VERSION.SDK_INT >= 29) {
            view.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, 0);
        }
    }
}
