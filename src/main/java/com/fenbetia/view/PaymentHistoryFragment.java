/*
 * Shows the store's payment records between two dates and lets the user pay an outstanding due
 * amount through the Paytm SDK. loadPaymentHistory posts the chosen range and the store code,
 * fills the table, and sets dueAmount, which decides whether the pay button acts. A payment runs
 * as a chain of callbacks: requestChecksum asks the server for signed order fields,
 * startPaytmTransaction hands them to the Paytm production service, and on success
 * verifyTransaction posts the returned fields back and shows the verdict in an alert built from
 * alertBuilder. Every request builds its URL from the stored base URL under data.url.
 */
package com.fenbetia.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.paytm.PaytmCallback;
import request.JsonApiRequest;
import request.VolleySingleton;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import app.util.AppUtils;
import app.util.PrefsStore;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.fenbetia.Activity.ActivityContent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be an ActivityContent, since onCreateView and loadPaymentHistory cast
 * getActivity() to it for the header title and the loader.
 */
public class PaymentHistoryFragment extends Fragment {

    /**
     * The inflated layout is kept so that asynchronous callbacks can still reach a context for
     * toasts, dialogs and the request queue.
     */
    private View rootView;
    /**
     * Saved in onCreateView so that loadPaymentHistory can inflate one row per record when a
     * response arrives later.
     */
    private LayoutInflater inflater;
    /**
     * A shared builder whose OK button only cancels the dialog. verifyTransaction sets the title
     * and message on it before each create(), so each result overwrites the text of the one
     * before.
     */
    private AlertDialog.Builder alertBuilder;

    /**
     * The last due amount the history endpoint reported. The pay button starts a payment only when
     * this is above zero, so until a load succeeds it stays 0 and clicks do nothing.
     */
    private double dueAmount = 0;

    private Button payButton, viewHistoryButton;
    private EditText startDateEdit, endDateEdit;

    private TableLayout historyTable;
    private TextView noRecordMessage;

    /**
     * Both date fields are shown and sent in this pattern: two-digit day, two-digit month,
     * four-digit year, separated by slashes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", AppUtils.getLocale());

    private FirebaseCrashlytics crashlytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tags later Crashlytics reports from this screen with a fixed user id and a custom Email
        // key.
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
        crashlytics.setCustomKey("Email", "owner@store.example");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for the row inflation done in loadPaymentHistory's response listener.
        this.inflater = inflater;

        ((ActivityContent)getActivity()).setHeaderTitle("Payment history");

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_payment, container, false);

        alertBuilder = new AlertDialog.Builder(rootView.getContext())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        payButton = (Button)rootView.findViewById(R.id.pay_btn);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no positive due amount the click is ignored.
                if(dueAmount > 0){
                    HashMap<String, String> postData = new HashMap<String, String>();
                    try {
                        // If store_code cannot be read, the JSONException is only printed, and
                        // requestChecksum is still called with an empty map.
                        postData.put("unqstorecode", PrefsStore.getStoreInfo(rootView.getContext()).getString("store_code"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    requestChecksum(postData);
                }
            }
        });

        noRecordMessage = (TextView)rootView.findViewById(R.id.no_record_message);
        historyTable = (TableLayout)rootView.findViewById(R.id.payment_history_list_table_layout);
        startDateEdit = (EditText)rootView.findViewById(R.id.payment_history_start_date_edit_text);
        endDateEdit = (EditText)rootView.findViewById(R.id.payment_history_end_date_edit_text);
        viewHistoryButton = (Button)rootView.findViewById(R.id.view_payment_history_btn);

        // The end date defaults to today.
        endDateEdit.setText(dateFormat.format(new Date()));

        Calendar calendar = Calendar.getInstance();
        // The start date defaults to five months before today. Calendar.add moves the year back
        // when needed, so a February date gives September of the previous year.
        calendar.add(Calendar.MONTH, -5);
        startDateEdit.setText(dateFormat.format(calendar.getTime()));

        // This picker calendar starts at today, not at the prefilled start text, so the first time
        // the dialog opens it shows today.
        final Calendar startDateCalendar = Calendar.getInstance();
        // Each pick is stored in startDateCalendar, so reopening the dialog starts from the last
        // choice, and the field text is rewritten in dateFormat.
        final DatePickerDialog.OnDateSetListener startDatePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                startDateCalendar.set(Calendar.YEAR, year);
                startDateCalendar.set(Calendar.MONTH, monthOfYear);
                startDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                startDateEdit.setText(dateFormat.format(startDateCalendar.getTime()));
            }
        };

        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(rootView.getContext(), startDatePickerListener, startDateCalendar
                        .get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH),
                        startDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Works like the start picker: it starts at today and remembers the last date picked for
        // the next time the dialog opens.
        final Calendar endDateCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener endDatePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDateCalendar.set(Calendar.YEAR, year);
                endDateCalendar.set(Calendar.MONTH, monthOfYear);
                endDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                endDateEdit.setText(dateFormat.format(endDateCalendar.getTime()));
            }
        };

        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(v.getContext(), endDatePickerListener, endDateCalendar
                        .get(Calendar.YEAR), endDateCalendar.get(Calendar.MONTH),
                        endDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        // Reloads using whatever text the two date fields hold at the moment of the click.
        viewHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPaymentHistory();
            }
        });

        // Loads the default five-month range straight away, so the table and the due amount are
        // filled when the screen first appears.
        loadPaymentHistory();

        return rootView;
    }

    /**
     * Posts the store code to pretransaction. On success, the server's signed fields are copied
     * into the same postData map, which then goes to startPaytmTransaction.
     */
    private void requestChecksum(HashMap<String, String> postData){
        try {
            // The path is appended to the stored base with no separator, so the base must already
            // end with a slash.
            JsonApiRequest apiRequest = new JsonApiRequest(PrefsStore.getStoreInfo(rootView.getContext()).getJSONObject("data").getString("url") + "api/paymentapi/pretransaction",
                    new JSONObject(postData),
                    new Response.Listener<JSONObject>(){
                        @Override
                        public void onResponse(JSONObject response) {
                            try{
                                // If any one key is missing, a JSONException abandons the payment
                                // with an Internal Server Error toast. Keys copied before it stay
                                // in the map, but nothing is sent to the gateway.
                                postData.put("CHECKSUMHASH", response.getString("CHECKSUMHASH"));
                                postData.put("MID", response.getString("MID"));
                                postData.put("ORDER_ID", response.getString("ORDER_ID"));
                                postData.put("CHANNEL_ID", response.getString("CHANNEL_ID"));
                                postData.put("TXN_AMOUNT", response.getString("TXN_AMOUNT"));
                                postData.put("WEBSITE", response.getString("WEBSITE"));
                                postData.put("INDUSTRY_TYPE_ID", response.getString("INDUSTRY_TYPE_ID"));
                                postData.put("CALLBACK_URL", response.getString("CALLBACK_URL"));
                                postData.put("CUST_ID", response.getString("CUST_ID"));
                                // Kept only for the server's verify step; startPaytmTransaction
                                // takes it out again before building the Paytm order.
                                postData.put("FETE_ORDER_NO", response.getString("FETE_ORDER_NO"));
                                startPaytmTransaction(postData);
                            }catch (JSONException exception){
                                Log.e("payment error", "checksum : " + response.toString());
                                exception.printStackTrace();
                                AppUtils.showStyledToast(rootView.getContext(), "Internal Server Error!");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("payment error", "checksum : ");
                            error.printStackTrace();
                            AppUtils.showStyledToast(rootView.getContext(), "Network Error!");
                        }
                    });
            VolleySingleton.getInstance(rootView.getContext()).addToRequestQueue(apiRequest);

        } catch (Exception e){
            e.printStackTrace();
            AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
        }
    }

    /**
     * Hands the signed fields to the Paytm production service. Only onTransactionSuccess continues
     * the flow; each other callback just logs and shows a toast.
     */
    private void startPaytmTransaction(final  HashMap<String, String> postData){

        PaytmPGService paytmPaymentService = PaytmPGService.getProductionService();
        // FETE_ORDER_NO is removed so that PaytmOrder holds only gateway parameters. It is kept in
        // orderNo so the success path can add it back for the server.
        final String orderNo = postData.get("FETE_ORDER_NO");
        postData.remove("FETE_ORDER_NO");
        PaytmOrder paytmOrder = new PaytmOrder(postData);
        paytmPaymentService.initialize(paytmOrder, null);
        paytmPaymentService.startPaymentTransaction(rootView.getContext(), true, true, new PaytmCallback() {
            @Override
            public void onBackPressed() {
                AppUtils.showStyledToast(rootView.getContext(), "Transaction failed!");
            }

            @Override
            public void onTransactionCancelled() {
                AppUtils.showStyledToast(rootView.getContext(), "Network Error!");
            }

            @Override
            public void onErrorLoadingPage(int i, String s, String s1) {
                Log.e("payment Error", i + " : " + s + " : " + s1);
                AppUtils.showStyledToast(rootView.getContext(), "Loading Error!");
            }

            @Override
            public void onTransactionResponse(String s, Bundle bundle) {
                Log.e("payment Error", s);
                AppUtils.showStyledToast(rootView.getContext(), "Transaction Cancelled");
            }

            @Override
            public void onClientAuthenticationFailed(String s) {
                Log.e("payment Error", s);
                AppUtils.showStyledToast(rootView.getContext(), "Authentication failed");
            }

            @Override
            public void onTransactionSuccess(Bundle bundle) {
                // Copies every bundle entry into JSON as a string. If one put fails, that key is
                // left out with a toast, but the loop and the verification still go on.
                Set<String> keys = bundle.keySet();
                JSONObject jsonObject = new JSONObject();
                for(String key : keys){
                    try {
                        jsonObject.put(key, bundle.getString(key));
                    } catch (JSONException e) {
                        AppUtils.showStyledToast(rootView.getContext(), "Transaction Error!");
                        Log.e("payment error", "transaction response : " + bundle.toString());
                        e.printStackTrace();
                    }
                }
                try {
                    // Adds back the order number that was taken out before the order was built.
                    jsonObject.put("FETE_ORDER_NO", orderNo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
                }
                verifyTransaction(jsonObject);
            }

            @Override
            public void onUiError(String s) {
                Log.e("payment error", s);
                AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
            }
        });
    }

    /**
     * Builds the verify request first but queues it only when the gateway STATUS ends with
     * TXN_SUCCESS. Any other status shows Transaction failed, and the server is never contacted.
     */
    private void verifyTransaction(JSONObject jsonObject){
        try {
            JsonApiRequest apiRequest = new JsonApiRequest(PrefsStore.getStoreInfo(rootView.getContext()).getJSONObject("data").getString("url") + "api/paymentapi/verifytransaction",
                    jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        AlertDialog dialog;

                        // The comparison ignores case, so Y or y shows the server's msg under
                        // Thank You. Any other value, or none at all, leads to the error dialog or
                        // the catch block.
                        if(response.getString("IS_CHECKSUM_VALID").equalsIgnoreCase("Y")) {
                            dialog = alertBuilder.setTitle("Thank You").setMessage(response.getString("msg")).create();
                        } else {
                            dialog = alertBuilder.setTitle("Error!").setMessage("Something went wrong!").create();
                        }

                        dialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("payment error", "verify :");
                    error.printStackTrace();
                    AppUtils.showStyledToast(rootView.getContext(), "Internal Server Error!");
                }
            });

            try {
                // A JSON object with no STATUS key falls into the catch below, which logs the
                // whole object.
                if(jsonObject.getString("STATUS").endsWith("TXN_SUCCESS")) {
                    VolleySingleton.getInstance(rootView.getContext()).addToRequestQueue(apiRequest);
                } else {
                    AppUtils.showStyledToast(rootView.getContext(), "Transaction failed!");
                }
            } catch (JSONException e) {
                Log.e("payment error", "verify : json parse : " + jsonObject.toString() + " : ");
                e.printStackTrace();
                AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
        }
    }

    /**
     * Sends the two field texts exactly as shown, plus store_code, to the history endpoint. The
     * activity loader is shown until one of the listeners hides it.
     */
    public void loadPaymentHistory(){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("start_date", startDateEdit.getText().toString());
            jsonObject.put("end_date", endDateEdit.getText().toString());
            // Store info is read twice, once here for store_code and once for the base URL.
            jsonObject.put("store_code", PrefsStore.getStoreInfo(rootView.getContext()).getString("store_code"));

            JsonApiRequest apiRequest = new JsonApiRequest(PrefsStore.getStoreInfo(rootView.getContext()).getJSONObject("data").getString("url") + "api/paymentapi/history",
                    jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // A reply that arrives after the fragment has left its activity is dropped
                    // before hideLoader, which needs a host.
                    if(getActivity() == null)
                        return;
                    ((ActivityContent)getActivity()).hideLoader();

                    try {
                        // When due_amount is absent, dueAmount and the button keep their earlier
                        // state. The label shows the raw double, so a due of 150 reads "Pay
                        // 150.0".
                        if(jsonObject.has("due_amount")) {
                            dueAmount = jsonObject.getDouble("due_amount");
                            payButton.setText("Pay " + jsonObject.getDouble("due_amount"));
                            if(dueAmount > 0)
                                payButton.setEnabled(true);
                            else
                                payButton.setEnabled(false);
                        }

                        // Old rows are cleared before the refill so repeated loads do not stack
                        // up. If parsing fails partway, the table keeps only the rows added so
                        // far.
                        historyTable.removeAllViews();
                        // Only the presence of data hides the empty message, so an empty array
                        // hides it and leaves the table blank.
                        if(jsonObject.has("data")){

                            noRecordMessage.setVisibility(View.GONE);

                            for(int i=0; i<jsonObject.getJSONArray("data").length(); i++){
                                JSONObject paymentHistoryData = jsonObject.getJSONArray("data").getJSONObject(i);

                                // With a null parent, the row root's layout attributes are not
                                // applied; the table supplies default params when the row is
                                // added.
                                View paymentView = inflater.inflate(R.layout.payment_history_row,null);
                                TextView idValue = (TextView)paymentView.findViewById(R.id.transaction_history_id);
                                TextView dateValue = (TextView)paymentView.findViewById(R.id.transaction_history_date);
                                TextView amountValue = (TextView)paymentView.findViewById(R.id.transaction_history_amount);
                                TextView statusValue = (TextView)paymentView.findViewById(R.id.transaction_history_status);

                                idValue.setText(paymentHistoryData.getString("order_no"));
                                dateValue.setText(AppUtils.formatShortDate(AppUtils.parseDateTime(paymentHistoryData.getString("payment_date"))));
                                amountValue.setText(AppUtils.formatCurrencyAmount(paymentHistoryData.getDouble("total_amt")));
                                // Only payment_status 1 reads Success; any other code shows a
                                // dash.
                                statusValue.setText(paymentHistoryData.getInt("payment_status") == 1 ? "Success" : "-");

                                historyTable.addView(paymentView);
                            }
                        } else {
                            noRecordMessage.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(getActivity() == null)
                        return;
                    ((ActivityContent)getActivity()).hideLoader();
                    Log.e("payment history", "get history : ");
                    error.printStackTrace();
                    AppUtils.showStyledToast(rootView.getContext(), "Network Error!");
                }
            });

            ((ActivityContent)getActivity()).showLoader(rootView);
            // The loader is shown just before the request is queued, and both listeners hide it. A
            // JSONException thrown earlier skips the loader entirely.
            VolleySingleton.getInstance(rootView.getContext()).addToRequestQueue(apiRequest);

        } catch (JSONException e){
            // Covers a missing store_code or base URL; no request is sent and the loader is never
            // shown.
            e.printStackTrace();
            AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
        }

    }
}
