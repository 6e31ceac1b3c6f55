/*
 * Posts a JSON body to the store's item load endpoint from a background thread and returns the raw
 * reply text. doInBackground reads the API key, rid and language from the stored user record for
 * the headers and takes the base url from the stored store info. It writes the body, then reads
 * the response only on HTTP 200. Other statuses show a toast and return null; exceptions return
 * null without a toast, and onPostExecute only logs.
 */
package app.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.PrefsStore;

public class ItemLoadTask extends AsyncTask<String,String,String> {



    /**
     * Written verbatim as the POST body inside doInBackground; a null here makes the task return
     * null through the outer catch.
     */
    private JSONObject requestBody;
    private Context context;

    public ItemLoadTask(Context context,JSONObject requestBody) {

        this.context = context;
        this.requestBody = requestBody;

    }

    @Override
    protected String doInBackground(String... strings) {

        String API_KEY = "";
        String LANG = "";
        String RID = "";

        try {
            JSONObject user = PrefsStore.getUser( context);

            if (user != null) {
                // A JSONException here leaves every header not yet read as an empty string, and
                // the request is still sent.
                try {

                    API_KEY = user.getJSONObject("data").getString("apikey");
                    RID = user.getJSONObject("data").getString("rid");
                    LANG = user.getString("language");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The path is appended straight to the stored url, so that url must end with a slash
            // to form a valid address.
            final String url = PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url")+"api/items/load";
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("API-KEY", API_KEY);
            con.setRequestProperty("RID", RID);
            con.setRequestProperty("LANG", LANG);
            con.setRequestMethod("POST");
            con.setDoOutput(true);


            // connect() runs before getOutputStream(), and closing the writer flushes the body
            // before getResponseCode() waits for the reply.
            con.connect();


            OutputStreamWriter out = new OutputStreamWriter(
                    con.getOutputStream());
            out.write(requestBody.toString());
            out.close();

            int code = con.getResponseCode();
            StringBuilder response = null;

            // Only exactly 200 counts as success; other 2xx codes such as 201 take the toast path
            // and return null.
            if(code == HttpURLConnection.HTTP_OK) {

                InputStream is = new BufferedInputStream(con.getInputStream());

                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                response = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }


                Log.d("DataExecute", "onPostExecute:   "+response.toString());
                return response.toString();

            }else{

                AppUtils.getMainHandler().post(() -> Toast.makeText(context, "Something went wrong",Toast.LENGTH_SHORT).show());
            }



        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d("DataExecute", "onPostExecute:   "+s);




    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
