// Stand-in for the app's Tauri-generated RustWebChromeClient: the chrome client of the web view,
// which asks for permissions on the page's behalf.
package app.sydator.android;

import android.content.Context;
import android.webkit.WebChromeClient;

public class RustWebChromeClient extends WebChromeClient {
    /** The request code of the permission requests this client makes. */
    public static int requestCode = 1;

    public final Context context;

    public RustWebChromeClient(Context context) {
        this.context = context;
    }
}
