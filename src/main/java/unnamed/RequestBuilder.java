package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * okhttp's Request.Builder: URL, method (GET until set), headers and body of a request that
 * new WebBridge(builder) then freezes.
 */
public final class RequestBuilder {
    public Url url;
    public String method = "GET";
    public final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    public ByteRequestBody body;

    public RequestBuilder url(String url) {
        this.url = new Url(url);
        return this;
    }

    // Replaces any header of the same name, compared without case.
    public RequestBuilder header(String name, String value) {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("name is empty");
        }
        Iterator<String> names = this.headers.keySet().iterator();
        while (names.hasNext()) {
            if (names.next().equalsIgnoreCase(name)) {
                names.remove();
            }
        }
        this.headers.put(name, value);
        return this;
    }

    public RequestBuilder method(String method, ByteRequestBody body) {
        if (method.isEmpty()) {
            throw new IllegalArgumentException("method.isEmpty() == true");
        }
        this.method = method;
        this.body = body;
        return this;
    }
}
