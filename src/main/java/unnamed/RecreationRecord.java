package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Recreator.SavedStateProvider: the names of the classes to recreate after a restart, saved with
 * the registry it registers itself in.
 */
public final class RecreationRecord implements SavedStateProvider {
    public final LinkedHashSet classNames = new LinkedHashSet();

    public RecreationRecord(DispatchHolder registry) {
        registry.registerProvider("androidx.savedstate.Restarter", this);
    }

    @Override
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("classes_to_restore", new ArrayList<String>(classNames));
        return bundle;
    }
}
