/*
 * Sends a JSON body by POST to the base URL plus a path, with an optional bearer token, and parses
 * the reply as a JSON object. The response body is read into memory in 8192-byte chunks under a
 * size cap, decoded as UTF-8 and wrapped with the HTTP status code into an AccountHttpReply. On
 * failure the response is handed to closeFinally with the error; on success it is closed before
 * returning.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PostJsonRequest implements JsonRequest {
    public final String baseUrl;
    public final HttpClient client;

    public PostJsonRequest(String url, HttpClient httpClient) {
        this.baseUrl = url;
        this.client = httpClient;
    }

    @Override
    public final Object postJson(Object pathArg, Object bodyArg, Object obj3) throws CharacterCodingException, JSONException, TransferException {
        String path = (String) pathArg;
        JSONObject body = (JSONObject) bodyArg;
        String token = (String) obj3;
        RequestBuilder requestBuilder = new RequestBuilder();
        // Plain concatenation, so baseUrl and path must already agree on the slash between them.
        requestBuilder.url(this.baseUrl.concat(path));
        int i = RequestBody.flags;
        String bodyText = body.toString();
        bodyText.getClass();
        java.nio.charset.Charset encoding = Charsets.UTF_8;
        requestBuilder.method("POST", DownloadResumeUtils.createStringBody(bodyText, ParseUtils.parseContentType("application/json")));
        // A null token sends the request without an Authorization header.
        if (token != null) {
            requestBuilder.header("Authorization", "Bearer ".concat(token));
        }
        WebBridge bridge = new WebBridge(requestBuilder);
        // execute runs the call synchronously and returns the response whose body is read below.
        Response response = new Call(this.client, bridge).execute();
        try {
            ByteArrayOutputStream allocate = new ByteArrayOutputStream();
            byte[] bArr = new byte[8192];
            ResponseStream h = response.body.source();
            while (true) {
                int read = h.read(bArr);
                if (read < 0) {
                    break;
                } else if (!(allocate.size() + read <= 6299648)) {
                    // The response body is limited in size.
                    throw new TransferException("ACCOUNT_RESPONSE", "\u8d26\u53f7\u54cd\u5e94\u8fc7\u5927\uff0c\u539f\u8d44\u6599\u5df2\u4fdd\u7559\u3002");
                } else {
                    // Bytes are written only after the running total passes the cap check; 6299648
                    // is 6 × 1048576 + 8192, so any larger body fails with ACCOUNT_RESPONSE.
                    allocate.write(bArr, 0, read);
                }
            }
            // A fresh decoder reports malformed input by throwing CharacterCodingException rather
            // than substituting characters, so invalid UTF-8 fails the call.
            String text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(allocate.toByteArray())).toString();
            text.getClass();
            // Text with a byte-order mark is rejected as malformed.
            if (!PathUtils.hasChar(text, '\ufeff')) {
                // The JSONObject constructor throws a JSONException for text that is not a single
                // JSON object.
                obj3 = new AccountHttpReply(response.code, new JSONObject(text));
            } else {
                throw new TransferException("ACCOUNT_RESPONSE", "\u8d26\u53f7\u54cd\u5e94\u683c\u5f0f\u4e0d\u6b63\u786e\u3002");
            }
        } catch (Throwable t) {
            try {
                throw t;
            } finally {
                FileUtils.closeFinally(response, t);
            }
        }
        response.close();
        return obj3;
    }
}
