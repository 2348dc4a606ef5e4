package unnamed;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog with the appcompat delegate of its window, which b() gives (made on first use).
 */
public class o2 extends Dialog {
    private ActionBarDelegate delegate;

    public o2(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ActionBarDelegate b() {
        if (delegate == null) {
            delegate = new ActionBarDelegate(getWindow());
        }
        return delegate;
    }
}
