package unnamed;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog with the appcompat delegate of its window, which getDelegate() gives (made on first use).
 */
public class AppCompatDialog extends Dialog {
    private ActionBarDelegate delegate;

    public AppCompatDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ActionBarDelegate getDelegate() {
        if (delegate == null) {
            delegate = new ActionBarDelegate(getWindow());
        }
        return delegate;
    }
}
