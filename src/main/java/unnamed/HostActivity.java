package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * The component activity: an activity that owns a store of models, a holder of its available
 * context, the lazily made fully-drawn state, and the executor that runs work on its next draw.
 */
public class HostActivity extends Activity {
    public final ContextHolder registryHolder = new ContextHolder();
    public final DrawStateHolder stateHolder = new DrawStateHolder();
    public final DrawDeferredExecutor drawExecutor = new DrawDeferredExecutor(this);
    private ModelStore modelStore;

    public HostActivity() {
    }

    /**
     * The activity's model store, made on first use.
     */
    public ModelStore getRegistryHolder() {
        if (modelStore == null) {
            modelStore = new ModelStore();
        }
        return modelStore;
    }

    /**
     * Holds the context that is available to the activity's listeners; owner is null before
     * create and after destroy.
     */
    public static final class ContextHolder {
        public Context owner;
    }

    /**
     * Makes the fully-drawn state on first use and keeps it.
     */
    public static final class DrawStateHolder {
        private PendingDrawState value;

        public synchronized Object getValue() {
            if (value == null) {
                value = new PendingDrawState();
            }
            return value;
        }
    }
}
