/*
 * Fetches due-days data from the store's payment endpoint with a GET on a background thread, under
 * a modal "Please Wait" dialog. onPreExecute creates and shows the dialog on the UI thread.
 * doInBackground builds the headers from the stored user record and returns the response body only
 * on HTTP 200. onPostExecute then logs the result and dismisses the same dialog. A non-200 status
 * shows a toast and yields null, and any exception also yields null.
 */
package app.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.PrefsStore;

public class DueDaysTask extends AsyncTask<String,String,String> {

    private Context context;

    /**
     * Null until onPreExecute creates it; onPostExecute depends on that order to dismiss it.
     */
    ProgressDialog progressDialog;

    public DueDaysTask(Context context,String barcode) {
        this.context = context;

    }

    @Override
    protected String doInBackground(String... strings) {

        String API_KEY = "";
        String LANG = "";
        String RID = "";

        try {
            JSONObject user = PrefsStore.getUser(context);

            if (user != null) {
                try {

                    API_KEY = user.getJSONObject("data").getString("apikey");
                    RID = user.getJSONObject("data").getString("rid");
                     // A missing location_id key throws here and skips the LANG read below, so
                     // LANG stays empty even when a language is stored.
                     user.getJSONObject("data").getString("location_id");
                    LANG = user.getString("language");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }




            final String url = PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url")+"api/paymentapi/duedays";
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // Both timeouts are in milliseconds, so 40000 gives 40 seconds. A timeout surfaces as
            // an exception and ends the task with null.
            con.setReadTimeout(40000);
            con.setConnectTimeout(40000);
            con.setRequestMethod("GET");

            con.setRequestProperty("API-KEY", API_KEY);
            con.setRequestProperty("LANG", LANG);
            con.setRequestProperty("RID", RID);
            con.setRequestProperty("Content-Type", "application/json");



            JSONObject jsonObject = new JSONObject();


            Log.d("customerDetails", "doInBackground: "+jsonObject.toString());

            // getResponseCode() opens the connection itself and sends the GET, which carries no
            // body.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(con.getInputStream());
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder response = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                String json = response.toString();

                Log.d("DataExecute", "onPostExecute:   "+json);

                return json;



            } else {

                // Any status other than exactly 200 lands here; the toast is posted through the
                // AppUtils handler because this code runs on the worker thread.
                AppUtils.getMainHandler().post(() -> Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show());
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
        progressDialog.dismiss();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait");
        // With cancel disabled, back presses cannot close the dialog, so only onPostExecute
        // removes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
}
