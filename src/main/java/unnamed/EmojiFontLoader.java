package unnamed;

import android.content.Context;

/**
 * The background loader of the default emoji font: it finds the font provider and loads the emoji
 * metadata off the main thread, from the application context.
 */
public final class EmojiFontLoader {
    public final Context context;

    public EmojiFontLoader(Context context) {
        this.context = context.getApplicationContext();
    }
}
