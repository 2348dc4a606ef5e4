package unnamed;

import android.graphics.Typeface;

/**
 * ResourcesCompat.FontCallback: told when a font resource has loaded, or could not be.
 */
public interface FontCallback {
    void onFontRetrieved(Typeface typeface);

    void onFailed();
}
