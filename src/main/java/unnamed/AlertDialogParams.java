/*
 * Mutable settings holder for building an alert dialog: the themed context and its inflater, plus
 * title, icon, custom view, list adapter, click listener and check state.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

public final class AlertDialogParams {
    public ListAdapter adapter;
    public boolean checked;
    public final ContextThemeWrapper context;
    public CustomPanel customPanel;
    public final LayoutInflater inflater;
    public Drawable icon = null;
    public CharSequence title = null;
    public View customView = null;
    public DialogInterface.OnClickListener onClickListener = null;
    public int checkedItem = -1;

    public AlertDialogParams(ContextThemeWrapper context) {
        this.context = context;
        // The inflater is looked up once here from the context's system services.
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }
}
