package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;
import androidx.core.widget.NestedScrollView;

import java.lang.ref.WeakReference;

/**
 * Holds the alert dialog's views and the layout resource ids read from its style when constructed.
 */
public final class m2 {
    public CharSequence d;
    public AlertController$RecycleListView e;
    public Button f;
    public Button g;
    public Button h;
    public NestedScrollView i;
    public Drawable j;
    public ImageView k;
    public TextView l;
    public TextView m;
    public View n;
    public ListAdapter o;
    public int p = -1;
    public final a1 w = new a1(this, (byte) 1);
    public final Context a;
    public final o2 b;
    public final Window c;
    public final WeakDialogHolder v;
    public final int q;
    public final int r;
    public final int s;
    public final int t;
    public final boolean u;

    public m2(Context context, o2 dialog, Window window) {
        this.a = context;
        this.b = dialog;
        this.c = window;
        WeakDialogHolder holder = new WeakDialogHolder();
        // The dialog is referenced weakly through the holder.
        holder.reference = new WeakReference<>(dialog);
        v = holder;
        // Style indices 0, 3, 4 and 7 are kept as resource ids, and 6 as a flag that defaults to
        // true. Indices 1, 2 and 5 are read and discarded.
        TypedArray attrs = context.obtainStyledAttributes(null, Attrs.ALERT_DIALOG, 2130903081, 0);
        q = attrs.getResourceId(0, 0);
        attrs.getResourceId(2, 0);
        r = attrs.getResourceId(4, 0);
        attrs.getResourceId(5, 0);
        s = attrs.getResourceId(7, 0);
        t = attrs.getResourceId(3, 0);
        u = attrs.getBoolean(6, true);
        attrs.getDimensionPixelSize(1, 0);
        // The TypedArray must be recycled once all values are read.
        attrs.recycle();
        dialog.b().f(1); // Dialog feature 1 = FEATURE_NO_TITLE.
    }

    // 取出容器视图；若是 ViewStub 则先展开，并移除未用的后备视图。
    public static ViewGroup a(View primary, View fallback) {
        if (primary == null) {
            // With both views null this returns null.
            return (ViewGroup) (fallback instanceof ViewStub ? ((ViewStub) fallback).inflate() : fallback);
        }
        // When primary exists, fallback is detached so only one container remains in the layout.
        if (fallback != null) {
            ViewParent parent = fallback.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(fallback);
            }
        }
        return (ViewGroup) (primary instanceof ViewStub ? ((ViewStub) primary).inflate() : primary);
    }
}
