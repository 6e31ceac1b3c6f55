/*
 * Lists the store's past payments in a RecyclerView and offers a button that opens the payment
 * screen. onCreateView binds the views, builds the adapter around a fresh historyItems list, and
 * calls fetchHistory. fetchHistory covers the screen with a loader popup, posts to fetchhistory
 * through ApiRequest, and turns each record into an AccountSummary. Every completion path
 * dismisses the popup and passes the collected list to the adapter. onPaymentsChanged, registered
 * with the adapter, switches between the list and the no-records layout.
 */
package com.fenbetia.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PaymentHistoryAdapter;
import app.model.AccountSummary;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.PaymentActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the payment button and, through the adapter, as the listener
 * for changes to the payments list.
 */
public class PaymentHistoryListFragment extends Fragment implements View.OnClickListener, PaymentHistoryAdapter.PaymentsChangedListener {

    private View fragmentView;

    private RecyclerView historyRecyclerView;

    private PaymentHistoryAdapter historyAdapter;

    /**
     * Static, so every instance of this fragment shares one list. onCreateView and fetchHistory
     * each replace it with a new list.
     */
    private static List<AccountSummary> historyItems;

    private Button makePaymentButton;

    private LinearLayout historyListLayout, noRecordsLayout;

    /**
     * Only one loader popup is kept: fetchHistory dismisses any earlier one before creating the
     * next.
     */
    private PopupWindow loaderPopup;

    private LayoutInflater inflater;

    private FirebaseCrashlytics crashlytics;

    /**
     * Set in onAttach, before onCreateView uses it for the layout manager, the adapter and the
     * first fetch.
     */
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.payment_history_fragment, container, false);
        // Set the page title and hide the header
        ((ActivityContent)getActivity()).setHeaderTitle(getResources().getString(R.string.payment_history_heading));
        ((ActivityContent)getActivity()).hidePosHeader();

        this.inflater = inflater;

        // A fresh list is created before the adapter is built, so the adapter starts with no rows.
        historyItems = new ArrayList<>();

        PrefsStore.getUser(context);

        // Bind views
        bindViews();

        // Set listeners
        setListeners();

        // Set custom recycler view
        historyRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.payment_history_recycler_view);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        historyRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        historyRecyclerView.setLayoutManager(layoutManager);

        // Create the adapter
        historyAdapter = new PaymentHistoryAdapter(context, historyItems, this);

        // Set the adapter
        historyRecyclerView.setAdapter(historyAdapter);

        // The first fetch passes no JSON body.
        fetchHistory(context, null);
        return fragmentView;
    }

    /**
     * Shows the loader, requests the history, and on every outcome dismisses the loader and passes
     * whatever records were collected to the adapter. On an error that list is empty.
     */
    private void fetchHistory(final Context ctx, JSONObject jsonObject){


        // Dismisses any popup left from an earlier fetch so that two loaders never stack.
        if (loaderPopup != null) {
            loaderPopup.dismiss();
        }
        View layout = inflater.inflate(R.layout.loader, null);
        TextView msg = (TextView) layout.findViewById(R.id.loading_message);
        msg.setText(ctx.getResources().getString(R.string.loading));

        // Fills the screen and is focusable, so it takes input until one of the completion paths
        // dismisses it.
        loaderPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        loaderPopup.showAtLocation(fragmentView, Gravity.TOP, 0, 0);


        // The adapter is cleared and a new list is started so rows from an earlier fetch are not
        // repeated. Records build up here and reach the adapter only once, when the fetch
        // completes.
        historyItems = new ArrayList<AccountSummary>();
        historyAdapter.clearPayments();

        try {
            String url;
            url = PrefsStore.getStoreInfo(ctx).getJSONObject("data").getString("url") + "api/paymentapi/fetchhistory";

            new ApiRequest(context, url, "POST", jsonObject,
                    new JsonCallback() {

                        @Override
                        public void onError(Exception e) {
                            // On a network error, the loader closes and the still-empty list is
                            // handed over, so the adapter shows no rows.
                            Log.e("oncalled", "onFailure: ", e);
                            AppUtils.showStyledToast(ctx, ctx.getResources().getString(R.string.network_error_msg));
                            loaderPopup.dismiss();
                            historyAdapter.addPayments(historyItems);
                        }

                        @Override
                        public void onResponse(JSONObject result) {
                            Log.d("oncalled", "onSuccess: " + result.toString());
                            // A reply without data still dismisses the loader and hands over the
                            // empty list.
                            if (result.has("data")) {
                                try {
                                    JSONArray data = result.getJSONArray("data");
                                    for (int i = 0; i < data.length(); ++i) {
                                        // A record with a missing field is skipped on its own, and
                                        // the records after it still load.
                                        try {
                                        JSONObject rec = data.getJSONObject(i);

                                        AccountSummary transaction = new AccountSummary();
                                        // Server keys map to setters as follows: order_no to
                                        // setCurrency, amt_paid to setLabel, order_status to
                                        // setHolder, pkg_type to setRegion and pg_payment_id to
                                        // setBranch.
                                        transaction.setCurrency(rec.getString("order_no"));
                                        transaction.setLabel(rec.getString("amt_paid"));
                                        transaction.setHolder(rec.getString("order_status"));
                                        transaction.setRegion(rec.getString("pkg_type"));
                                        transaction.setBranch(rec.getString("pg_payment_id"));

                                        // No locale is given, so the device default applies. If
                                        // order_date does not match this pattern, the current time
                                        // set on the next line is kept.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-dd-MM hh:mm:ss ");
                                        Date newDateString = new Date();
                                       try {
                                            newDateString = sdf.parse(rec.getString("order_date"));
                                            Log.d("newDateString", newDateString.toString());
                                       } catch (ParseException e) {
                                           Log.d("newDateString", "convertedDate");
                                            e.printStackTrace();
                                        }

                                        // The parsed date, or the current-time fallback, is turned
                                        // into display text and stored through setNumber.
                                        transaction.setNumber(AppUtils.formatDate(ctx, newDateString));

                                        historyItems.add(transaction);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            loaderPopup.dismiss();
                            historyAdapter.addPayments(historyItems);
                        }
                    });

        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(ctx, getResources().getString(R.string.something_went_wrong_error));
            loaderPopup.dismiss();
            historyAdapter.addPayments(historyItems);
        }


    }
    /**
     * Binds views.
     */
    private void bindViews() {
        makePaymentButton = (Button) fragmentView.findViewById(R.id.make_payment);
        noRecordsLayout = (LinearLayout) fragmentView.findViewById(R.id.no_records_exists);
        historyListLayout = (LinearLayout) fragmentView.findViewById(R.id.payment_history_recycler_view_layout);
    }

    /**
     * Open payment screen.
     */
    private void openPaymentActivity() {
        // CLEAR_TOP closes any activities above an existing PaymentActivity in the task. Finishing
        // the host means back does not return here.
        Intent i = new Intent(getActivity(), PaymentActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(i);
        getActivity().finish();
    }

    /**
     * Set activity listeners.
     */
    private void setListeners() {
        makePaymentButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.make_payment) {
            openPaymentActivity();
        }
    }

    /**
     * Handles payments changed interface callback.
     *
     * @param payments lists of payments.
     */
    @Override
    public void onPaymentsChanged(List<AccountSummary> payments) {
        // An empty list shows the no-records layout and hides the list; one or more items does the
        // reverse.
        if (payments.size() > 0) {
            noRecordsLayout.setVisibility(View.GONE);
            historyListLayout.setVisibility(View.VISIBLE);
        } else {
            noRecordsLayout.setVisibility(View.VISIBLE);
            historyListLayout.setVisibility(View.GONE);
        }
    }
}
