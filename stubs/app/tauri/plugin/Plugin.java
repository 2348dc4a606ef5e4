// Stand-in for the Tauri Android library's Plugin: the base class of a plugin that the host
// constructs with its Activity, loads with the web view and tells of the Activity's lifecycle.
// An activity started for a result reports back to the plugin method annotated
// @ActivityCallback whose name was given.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.ActivityCallback;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class Plugin {
    private final Activity hostActivity;
    private final Map<Integer, Object[]> waiting = new HashMap<>();
    private int nextRequestCode = 1000;

    public Plugin(Activity activity) {
        this.hostActivity = activity;
    }

    public void load(WebView webView) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        int requestCode;
        synchronized (waiting) {
            requestCode = nextRequestCode++;
            waiting.put(requestCode, new Object[] {invoke, callbackName});
        }
        hostActivity.startActivityForResult(intent, requestCode);
    }

    /** Called by the host when an activity started by startActivityForResult returns. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] entry;
        synchronized (waiting) {
            entry = waiting.remove(requestCode);
        }
        if (entry == null) {
            return;
        }
        try {
            for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(ActivityCallback.class) && method.getName().equals(entry[1])) {
                        method.setAccessible(true);
                        method.invoke(this, entry[0], new ActivityResult(resultCode, data));
                        return;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No @ActivityCallback named " + entry[1]);
    }
}
