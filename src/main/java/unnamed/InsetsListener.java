package unnamed;

import android.view.View;

/**
 * OnApplyWindowInsetsListener: handles the insets a view receives and returns what is left of them.
 */
public interface InsetsListener {
    WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets);
}
