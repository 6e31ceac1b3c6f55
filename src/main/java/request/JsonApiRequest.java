package request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON POST to a full url; the answer goes to the Volley listeners. Callers queue it through
 * VolleySingleton.
 */
public class JsonApiRequest extends JsonObjectRequest {

    public JsonApiRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, body, listener, errorListener);
    }
}
