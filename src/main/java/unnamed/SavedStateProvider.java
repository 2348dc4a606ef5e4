package unnamed;

import android.os.Bundle;

/**
 * SavedStateRegistry.SavedStateProvider: gives the state to save under its key.
 */
public interface SavedStateProvider {
    Bundle saveState();
}
