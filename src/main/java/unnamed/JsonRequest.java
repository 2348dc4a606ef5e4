package unnamed;

import java.io.IOException;

import org.json.JSONException;

/**
 * Posts a JSON body to a path, with an optional bearer token, and returns the reply.
 */
public interface JsonRequest {
    Object postJson(Object path, Object body, Object token) throws IOException, JSONException;
}
