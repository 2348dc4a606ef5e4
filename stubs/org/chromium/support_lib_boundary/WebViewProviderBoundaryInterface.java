// Stand-in for androidx.webkit's boundary interface of the same name (Google Maven only): a
// WebView's provider in the WebView APK.
package org.chromium.support_lib_boundary;

public interface WebViewProviderBoundaryInterface {}
