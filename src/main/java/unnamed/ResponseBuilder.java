package unnamed;

/**
 * okhttp's Response.Builder: a copy of a response in which the body can be replaced.
 */
public final class ResponseBuilder {
    private final Response response;
    public ResponseBody body;

    public ResponseBuilder(Response response) {
        this.response = response;
        this.body = response.body;
    }

    public Response build() {
        return new Response(this.response.call, this.response.code, this.response.headers, this.body);
    }
}
