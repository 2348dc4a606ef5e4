package unnamed;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two merged roles. As okhttp's Request (new WebBridge(builder)) it is the frozen URL, method,
 * headers and body of a request. As the plugin's insets bridge (new WebBridge(webView, channel))
 * it holds the web view and the event channel, keeps the last system-insets event, and refresh()
 * asks the web view to lay out again with the padding the insets listener just set.
 */
public final class WebBridge {
    public final Url url;
    public final String method;
    public final Map<String, String> headers;
    public final ByteRequestBody body;

    public final Object webView;
    public final Object channel;
    public Object lastInsets;

    public WebBridge(RequestBuilder builder) {
        if (builder.url == null) {
            throw new IllegalStateException("url == null");
        }
        this.url = builder.url;
        this.method = builder.method;
        this.headers = new LinkedHashMap<>(builder.headers);
        this.body = builder.body;
        this.webView = null;
        this.channel = null;
    }

    public WebBridge(Object webView, Object channel) {
        this.url = null;
        this.method = null;
        this.headers = null;
        this.body = null;
        this.webView = webView;
        this.channel = channel;
    }

    // Not requestApplyInsets: called from inside the insets dispatch, that would dispatch again on
    // every frame.
    public void refresh() {
        ((View) this.webView).requestLayout();
    }
}
