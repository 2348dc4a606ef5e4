/*
 * Reads colors and color state lists from a Context's theme through styled attributes, recycling
 * each TypedArray in a finally block. getDisabledThemeColor builds on both lookups: it prefers a
 * stateful list's disabled-state color, or else fades the plain color by the theme's
 * disabledAlpha. checkAppCompatTheme only logs an error when the theme lacks the checked AppCompat
 * attribute and never throws.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public abstract class ThemeUtils {

    /**
     * One TypedValue per thread, reused across getDisabledThemeColor calls instead of allocating
     * each time.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    public static final int[] STATE_DISABLED = {-16842910};
    public static final int[] STATE_FOCUSED = {16842908};
    public static final int[] STATE_PRESSED = {16842919};
    public static final int[] STATE_CHECKED = {16842912};
    public static final int[] EMPTY_STATE = new int[0];

    // Shared one-element attribute buffer; only its first element is changed per lookup.
    public static final int[] tempStateArray = new int[1];

    public static void checkAppCompatTheme(View view, Context context) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(ThemeAttrs.appCompatTheme);
        try {
            // The index refers to ThemeAttrs.appCompatTheme; when it has no value, the problem is
            // only logged.
            if (!obtainStyledAttributes.hasValue(117)) {
                StringBuilder sb = new StringBuilder();
                sb.append("View ");
                sb.append(view.getClass());
                sb.append(" is an AppCompat widget that can only be used with a Theme.AppCompat theme (or descendant).");

                Log.e("ThemeUtils", sb.toString());
            }
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    public static int getDisabledThemeColor(Context context, int i) {
        ColorStateList resolveColorStateList = resolveColorStateList(context, i);
        if (resolveColorStateList != null && resolveColorStateList.isStateful()) {
            return resolveColorStateList.getColorForState(STATE_DISABLED, resolveColorStateList.getDefaultColor());
        }
        // Reached when no list resolves or the list has one color for every state.
        TypedValue typedValue = typedValueCache.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            typedValueCache.set(typedValue);
        }
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
        float f = typedValue.getFloat();
        int resolveColor = resolveColor(context, i);
        // The color's alpha is scaled by disabledAlpha and rounded: alpha 255 with disabledAlpha
        // 0.5 gives round(127.5) = 128.
        return ColorMath.withAlpha(resolveColor, Math.round((((float) Color.alpha(resolveColor)) * f)));
    }

    public static int resolveColor(Context context, int attr) {
        tempStateArray[0] = attr;
        // With a null AttributeSet the value comes from the theme alone; getColor returns 0 when
        // the attribute is unset.
        TypedArray a = context.obtainStyledAttributes(null, tempStateArray);
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static ColorStateList resolveColorStateList(Context context, int attr) {
        tempStateArray[0] = attr;
        TypedArray a = context.obtainStyledAttributes(null, tempStateArray);
        try {
            if (a.hasValue(0)) {
                int resId = a.getResourceId(0, 0);
                // A referenced resource is loaded through DownloadResumeUtils first; with no id or
                // a null load, the TypedArray's own list is returned, which can be null.
                if (resId != 0) {
                    ColorStateList loaded = DownloadResumeUtils.loadColorStateList(context, resId);
                    if (loaded != null) {
                        return loaded;
                    }
                }
            }
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }
}
