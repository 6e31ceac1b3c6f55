package app.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.util.PrefsStore;
import request.VolleySingleton;

/**
 * Sends a JSON request to the store's server as soon as it is made, with the user's API-KEY,
 * LANG and RID headers, and answers on the main thread. A url without a scheme is a path under
 * the store's url.
 */
public class ApiRequest {

    public ApiRequest(Context context, String url, String method, JSONObject body, final JsonCallback callback) {
        final Context appContext = context.getApplicationContext();
        if (!url.startsWith("http")) {
            try {
                url = PrefsStore.getStoreInfo(appContext).getJSONObject("data").getString("url") + url;
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
        }
        JsonObjectRequest request = new JsonObjectRequest("GET".equals(method) ? Request.Method.GET : Request.Method.POST,
                url, body, callback::onResponse, callback::onError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String apiKey = "", lang = "", rid = "";
                JSONObject user = PrefsStore.getUser(appContext);
                if (user != null) {
                    try {
                        apiKey = user.getJSONObject("data").optString("apikey");
                        rid = user.getJSONObject("data").optString("rid");
                        lang = user.optString("language");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                headers.put("API-KEY", apiKey);
                headers.put("LANG", lang);
                headers.put("RID", rid);
                return headers;
            }
        };
        VolleySingleton.getInstance(appContext).addToRequestQueue(request);
    }
}
