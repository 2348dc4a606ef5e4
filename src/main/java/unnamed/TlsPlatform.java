package unnamed;

import android.content.Context;

/**
 * okhttp's ContextAwarePlatform: a platform that is given the application context.
 */
public interface TlsPlatform {
    Context getContext();

    void setContext(Context context);
}
