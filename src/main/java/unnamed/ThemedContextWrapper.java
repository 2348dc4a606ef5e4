/*
 * Provides a ContextWrapper base created with a null base context. It also offers a static check
 * on whether a context's resources are ThemedResources.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

public abstract class ThemedContextWrapper extends ContextWrapper {
    public static final Object EMPTY = null;

    protected ThemedContextWrapper() {
        super(null);
    }

    public static void checkResources(Context context) {
        if (!(context.getResources() instanceof ThemedResources)) {
            context.getResources();
            int loaderId = ResourceIds.current;
        }
    }
}
