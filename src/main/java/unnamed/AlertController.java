/*
 * Keeps the views, buttons and themed layout ids of an alert dialog. The constructor reads those
 * ids and a title flag from styled attributes, holds the dialog only weakly through a holder, and
 * requests a window without a title. resolvePanel chooses the container for one panel and inflates
 * it when it is a ViewStub.
 */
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

public final class AlertController {
    public CharSequence message;
    public AlertController$RecycleListView listView;
    public Button buttonPositive;
    public Button buttonNegative;
    public Button buttonNeutral;
    public NestedScrollView scrollView;
    public Drawable icon;
    public ImageView iconView;
    public TextView titleView;
    public TextView messageView;
    public View customTitleView;
    public ListAdapter adapter;
    /**
     * Starts at -1, which is outside any valid list position.
     */
    public int checkedItem = -1;
    public final AlertButtonListener buttonHandler = new AlertButtonListener(this, (byte) 1);
    public final Context context;
    public final AppCompatDialog dialog;
    public final Window window;
    public final WeakDialogHolder handler;
    public final int alertDialogLayout;
    public final int listLayout;
    public final int singleChoiceItemLayout;
    public final int listItemLayout;
    public final boolean showTitle;

    public AlertController(Context context, AppCompatDialog dialog, Window window) {
        this.context = context;
        this.dialog = dialog;
        this.window = window;
        WeakDialogHolder holder = new WeakDialogHolder();
        holder.reference = new WeakReference<>(dialog);
        handler = holder;
        // With a null AttributeSet every value comes from the theme, the getter arguments are
        // indices into Attrs.ALERT_DIALOG, and an unset entry gives 0.
        TypedArray attrs = context.obtainStyledAttributes(null, Attrs.ALERT_DIALOG, 2130903081, 0);
        alertDialogLayout = attrs.getResourceId(0, 0);
        attrs.getResourceId(2, 0);
        listLayout = attrs.getResourceId(4, 0);
        attrs.getResourceId(5, 0);
        singleChoiceItemLayout = attrs.getResourceId(7, 0);
        listItemLayout = attrs.getResourceId(3, 0);
        showTitle = attrs.getBoolean(6, true);
        attrs.getDimensionPixelSize(1, 0);
        // Every read must come before recycle, which returns the array to a shared pool.
        attrs.recycle();
        // Done in the constructor because a window feature has to be requested before any content
        // is installed.
        dialog.getDelegate().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    // 取出容器视图；若是 ViewStub 则先展开，并移除未用的后备视图。
    public static ViewGroup resolvePanel(View primary, View fallback) {
        if (primary == null) {
            // A null fallback returns null, since null is no ViewStub and casting it keeps it
            // null.
            return (ViewGroup) (fallback instanceof ViewStub ? ((ViewStub) fallback).inflate() : fallback);
        }
        // Detaching the fallback that was not chosen stops both views from showing in one layout.
        if (fallback != null) {
            ViewParent parent = fallback.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(fallback);
            }
        }
        return (ViewGroup) (primary instanceof ViewStub ? ((ViewStub) primary).inflate() : primary);
    }
}
