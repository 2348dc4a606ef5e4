// Stand-in for AndroidX appcompat's AlertController.RecycleListView (Google Maven only), the list
// of an alert dialog. The project imports it by its binary name.
package androidx.appcompat.app;

import android.content.Context;
import android.widget.ListView;

public class AlertController$RecycleListView extends ListView {
    public AlertController$RecycleListView(Context context) {
        super(context);
    }
}
