/*
 * Single-method step that combines two objects into a result and may fail with I/O, hashing or
 * JSON errors.
 */
package unnamed;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public interface ComputeStep extends BaseInterface {
    Object apply(Object obj, Object obj2) throws IOException, NoSuchAlgorithmException, JSONException;
}
