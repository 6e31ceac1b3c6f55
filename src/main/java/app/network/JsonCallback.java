package app.network;

import org.json.JSONObject;

/**
 * The answer of an ApiRequest. Callers override onResponse and onError, or onSuccess and
 * onFailure; the first pair hands on to the second.
 */
public abstract class JsonCallback {

    public void onResponse(JSONObject result) {
        onSuccess(result);
    }

    public void onError(Exception e) {
        onFailure(e);
    }

    public void onSuccess(JSONObject result) {
    }

    public void onFailure(Exception e) {
    }
}
