// Stand-in for the Tauri Android library's Plugin: the base class of a plugin that the host
// constructs with its Activity, loads with the web view and tells of the Activity's lifecycle.
package app.tauri.plugin;

import android.app.Activity;
import android.webkit.WebView;

public abstract class Plugin {
    private final Activity hostActivity;

    public Plugin(Activity activity) {
        this.hostActivity = activity;
    }

    public void load(WebView webView) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}
}
