/*
 * Shows an order summary after payment, with a link that leads to the content screen. onCreateView
 * inflates the layout, then populateOrderDetails finds the views. Only when TYPE is UserDetail
 * does it parse the userDetailObj argument as JSON and write the order id, days, start date, end
 * date and plan type beside their labels. A click on the link finishes this activity and opens
 * ActivityContent.
 */
package com.fenbetia.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galla.app.R;

import org.json.JSONObject;

public class PaymentSuccessFragment extends Fragment implements View.OnClickListener {


    private com.google.firebase.crashlytics.FirebaseCrashlytics mFirebaseAnalytics;
    private Context hostContext;
    private View rootView;
    private TextView loginPageLink;
    private TextView orderIdView;

    private TextView orderDaysView,  startDateView, endDateView, planTypeView;

    private void populateOrderDetails() {
        loginPageLink = (TextView)  rootView.findViewById(R.id.go_to_login_page);
        orderIdView = (TextView)  rootView.findViewById(R.id.order_id);
        orderDaysView = (TextView)  rootView.findViewById(R.id.order_days);
        startDateView = (TextView)  rootView.findViewById(R.id.order_start_date);
        endDateView = (TextView)  rootView.findViewById(R.id.order_end_date);
        planTypeView = (TextView)  rootView.findViewById(R.id.order_plan_type);


        // orderId has no initial value, but both the try block and its catch assign it before the
        // setText calls read it.
        String orderId, days="", startDate="", endDate="", planType ="";
        JSONObject userObj = new JSONObject();
        // With no arguments or a TYPE other than UserDetail, every view keeps its layout text.
        if(getArguments() != null) {
            if (getArguments().containsKey("TYPE")) {
                if (getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("UserDetail")) {
                    try {
                        // A missing or malformed userDetailObj leaves userObj empty, so the next
                        // block falls into its catch and every field is blank.
                        userObj = new JSONObject(getArguments().getString("userDetailObj"));
                    } catch (Exception e){

                    }
                    Log.d("userDetailObjb", userObj.toString());
                    try {
                        startDate = userObj.getString("order_date");
                        days = userObj.getString("days");
                        orderId = userObj.getString("order_no");
                        endDate = userObj.getString("last_date");
                        planType = userObj.getString("PackageType");

                    } catch (Exception e){
                        // A single missing key blanks all five values, including those read before
                        // it; for example, JSON lacking last_date also shows an empty order id,
                        // days and start date.
                        startDate="";
                        days = "";
                        orderId = "";
                        endDate = "";
                        planType = "";
                    }

                    // Each line is the label, one space and then the value, so a blank value
                    // leaves the label followed by a trailing space.
                    orderIdView.setText(hostContext.getResources().getString(R.string.plan_order_id)+" "+orderId);
                    orderDaysView.setText(hostContext.getResources().getString(R.string.plan_order_days)+" "+days);
                    startDateView.setText(hostContext.getResources().getString(R.string.plan_order_start_date)+" "+startDate);
                    endDateView.setText(hostContext.getResources().getString(R.string.plan_order_end_date)+" "+endDate);
                    planTypeView.setText(hostContext.getResources().getString(R.string.plan_type)+" "+planType);

                }
            }
        }

    }

    private void goToHome(){
        Intent intent = new Intent(getActivity(), ActivityContent.class);
        // CLEAR_TOP together with finish() removes this screen from the back stack when the
        // content screen opens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    private void bindListeners(){
        loginPageLink.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // hostContext supplies the label strings that populateOrderDetails reads.
        this.hostContext =context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();

        mFirebaseAnalytics.log("Start logging!");
        mFirebaseAnalytics.setUserId("id-99999");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.go_to_login_page:
                goToHome();
                break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.payment_successful_page, container, false);
        // populateOrderDetails must run first because it assigns loginPageLink, which
        // bindListeners uses.
        populateOrderDetails();
        bindListeners();
        return rootView;
    }
}
