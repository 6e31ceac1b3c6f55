package com.fenbetia.Activity;

import org.json.JSONObject;

import app.network.ApiRequest;
import app.network.JsonCallback;

/** The stand-in as the catalogue, stock and customer tests call it, outside the screens. */
public final class Counter {

    private Counter() {
    }

    /** The stand-in's answer to one call, sent as the app sends it. */
    public static JSONObject call(String path, JSONObject body) {
        final JSONObject[] answer = new JSONObject[1];
        new ApiRequest(org.robolectric.RuntimeEnvironment.getApplication(), path, "POST", body, new JsonCallback() {
            @Override
            public void onResponse(JSONObject result) {
                answer[0] = result;
            }
        });
        Shop.idleUntil(() -> answer[0] != null);
        return answer[0];
    }

}
