/*
 * Gives access to the WebView provider's boundary interfaces: one bound to a given RustWebView,
 * and statics that take no view.
 */
package unnamed;

import app.sydator.android.RustWebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * androidx.webkit's WebViewProviderFactory: reaches the WebView APK's support-library interfaces.
 */
public interface ProfileSource {
    WebViewProviderBoundaryInterface getWebViewProvider(RustWebView webView);

    StaticsBoundaryInterface getStatics();
}
