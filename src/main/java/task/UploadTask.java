/*
 * Posts one JSON body to a path under the store url, on an AsyncTask's background thread. The
 * store url and the user's credentials are read from PrefsStore when the task runs. The response
 * is returned as one string, or null on any failure. Subclasses only supply the path and the body.
 */
package task;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.PrefsStore;

/**
 * Posts one JSON record to a path under the store's url, with the user's API-KEY, LANG and RID
 * headers, and returns the answer's text, or null when the server can't be reached or refuses.
 */
class UploadTask extends AsyncTask<String, String, String> {

    private final Context context;
    private final String path;
    private final JSONObject body;

    UploadTask(Context context, String path, JSONObject body) {
        this.context = context;
        this.path = path;
        this.body = body;
    }

    /**
     * The string arguments of execute are ignored, because the path and body come from the
     * constructor.
     */
    @Override
    protected String doInBackground(String... strings) {
        try {
            JSONObject user = PrefsStore.getUser(context);
            // The path is appended as it is. With a store url ending in "/" and the path
            // "api/sales/create", the result is that url followed by api/sales/create.
            URL url = new URL(PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url") + path);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            // optString gives an empty header when a key is missing. A missing "data" object,
            // however, throws and ends the task with null.
            con.setRequestProperty("API-KEY", user.getJSONObject("data").optString("apikey"));
            con.setRequestProperty("RID", user.getJSONObject("data").optString("rid"));
            con.setRequestProperty("LANG", user.optString("language"));
            // The headers must be set before getOutputStream, because opening the stream sends the
            // request and later header changes are rejected.
            try (OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8")) {
                out.write(body.toString());
            }
            // Only a 200 response counts as success. Any other code, including 201, returns null
            // without reading the body.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                String line;
                // readLine drops the line breaks, so a body spread over several lines comes back
                // joined into one line.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            return response.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
