// Stand-in for the app's Tauri-generated RustWebView: the web view that hosts the front end.
package app.sydator.android;

import android.content.Context;
import android.webkit.WebView;

public class RustWebView extends WebView {
    /** Read by the project's code to make sure this class is initialised. */
    public static int classInit;

    public RustWebView(Context context) {
        super(context);
    }
}
