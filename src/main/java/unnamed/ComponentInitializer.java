package unnamed;

import android.content.Context;

import java.util.List;

/**
 * androidx.startup's Initializer: makes one component at app start, after the initializer classes
 * it depends on.
 */
public interface ComponentInitializer {
    Object create(Context context);

    List dependencies();
}
