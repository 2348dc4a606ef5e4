// Stand-in for androidx.webkit's boundary interface of the same name (Google Maven only): the
// statics that the WebView APK offers to the support library.
package org.chromium.support_lib_boundary;

public interface StaticsBoundaryInterface {}
