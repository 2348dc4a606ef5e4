package unnamed;

import android.view.MenuItem;

/**
 * A one-argument function (Kotlin's Function1: invoke) that can also stand as a menu's hover
 * listener, which by default ignores selection and update events.
 */
public interface Callback {
    Object invoke(Object value);

    default void onItemSelected(ActionModeHost host, MenuItem item) {
    }

    default void onItemUpdated(ActionModeHost host, Object menu) {
    }
}
