/*
 * Lets a user submit a store account registration request, and read the privacy notice and
 * conditions of use fetched from the server. onCreate must run first. It wires the form fields,
 * fills the three spinners from string arrays, and prepares a shared full-screen loader popup and
 * a dialog builder. onRequestPressed validates the form and posts the fields as JSON through the
 * shared Volley queue. It shows the loader until either callback dismisses it, and reports the
 * server's message in a dialog. The two notice handlers each open a popup with a loading message,
 * then replace that message with HTML content from the page endpoint when the response arrives.
 */
package com.fenbetia.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.AppUtils;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import request.VolleySingleton;

/**
 * The on...Pressed methods take the clicked View so they can act as click handlers; the notice
 * handlers anchor their popups on it.
 */
public class ActivityAccountRequest extends BaseActivity {

    /**
     * Selection spinners; in each, position 0 counts as no choice when the form is validated.
     */
    private Spinner stateSpinner, businessTypeSpinner, requestForSpinner;
    /**
     * Text inputs read on submit; the GST number and the store URL are the only ones allowed to
     * stay empty.
     */
    private EditText nameEditText, emailEditText, phoneEditText, storeNameEditText,
            gstEditText, storeUrlEditText, cityEditText, pinEditText;
    /**
     * Built from the application context in onCreate, then reused to inflate the loader and both
     * notice popups.
     */
    private LayoutInflater inflater;
    /**
     * Shared builder; each successful response overwrites its title, message and button before a
     * new dialog is created from it.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Full-screen focusable popup that covers the form while a registration request is in flight;
     * onRequestPressed shows it and either callback dismisses it.
     */
    private PopupWindow loaderPopup;
    private FirebaseCrashlytics crashlytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_request);

        // Starts a log breadcrumb and tags crash reports with a fixed user id and a custom key
        // before any form work happens.
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
        crashlytics.setCustomKey("Email", "owner@store.example");

        inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        nameEditText = findViewById(R.id.account_request_user_name);
        emailEditText = findViewById(R.id.account_request_user_email);
        phoneEditText = findViewById(R.id.account_request_user_mobile);
        storeNameEditText = findViewById(R.id.account_request_store_name);
        businessTypeSpinner = findViewById(R.id.account_request_business_type);
        gstEditText = findViewById(R.id.account_request_gst_number);
        storeUrlEditText = findViewById(R.id.account_request_store_url);
        stateSpinner = findViewById(R.id.account_request_state);
        cityEditText = findViewById(R.id.account_request_city);
        pinEditText = findViewById(R.id.account_request_pin);
        requestForSpinner = findViewById(R.id.account_request_request_for);

        // Each spinner shows the entries of its string array; the first entry sits at position 0,
        // which the submit check treats as not chosen.
        ArrayAdapter<String> businessTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item
        , getResources().getStringArray(R.array.business_types));
        businessTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        businessTypeSpinner.setAdapter(businessTypeAdapter);

        ArrayAdapter<String> stateStringsList = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item
                , getResources().getStringArray(R.array.state_name_list));
        stateStringsList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(stateStringsList);

        ArrayAdapter<String> requestForAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item
                , getResources().getStringArray(R.array.request_for));
        requestForAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        requestForSpinner.setAdapter(requestForAdapter);

        // The loader view is inflated once here, and the same PopupWindow is shown again on every
        // submit.
        View loading = inflater.inflate(R.layout.loader, null, false);
        loaderPopup = new PopupWindow(
                loading,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);

        dialogBuilder = new AlertDialog.Builder(this);
    }

    /**
     * Reads every field, rejects the form if a required value is missing, then posts it; the
     * loader stays up until Volley calls back.
     */
    public void onRequestPressed(View view) {

        String username = nameEditText.getText().toString();
        String mobile = phoneEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String storeName = storeNameEditText.getText().toString();
        String gst = gstEditText.getText().toString();
        String storeUrl = storeUrlEditText.getText().toString();
        // The spinner items are Strings from the adapters set in onCreate, so these casts hold.
        String selectedState = (String) stateSpinner.getSelectedItem();
        String city = cityEditText.getText().toString();
        String pin = pinEditText.getText().toString();
        String requestFor = (String) requestForSpinner.getSelectedItem();

        // Required: name, mobile, email, store name, city, and a non-zero position in all three
        // spinners. The PIN must be exactly 6 characters after trimming, so "56001" (5) or "
        // 5600012" (7 after trim) is rejected. Only emptiness and length are checked, not format.
        if (username.trim().isEmpty() || mobile.trim().isEmpty() || email.trim().isEmpty()
            || storeName.trim().isEmpty() || businessTypeSpinner.getSelectedItemPosition() <= 0
            || stateSpinner.getSelectedItemPosition() <= 0 || city.trim().isEmpty()
            || pin.trim().length() != 6 || requestForSpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showStyledToast(this, "Please fill all the field.");
            return;
        }
        // Name, email and phone go out trimmed; the other values are sent as entered, and an empty
        // GST or URL is sent as an empty string.
        JSONObject params = new JSONObject();
        try {
            params.put("name", username.trim());
            params.put("email", email.trim());
            params.put("phone", mobile.trim());
            params.put("store_name", storeName);
            params.put("business_type", businessTypeSpinner.getSelectedItem());
            params.put("gst_no", gst);
            params.put("store_url", storeUrl);
            params.put("register_for", requestFor);
            params.put("state", selectedState);
            params.put("pincode", pin);
            params.put("city", city);
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showStyledToast(this, "Something went wrong!");
            return;
        }

        // Method 1 is POST
        JsonObjectRequest apiRequest = new JsonObjectRequest(1
                , "https://api.shop.example/mcpanel/api/reqtoreg", params
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed first so the loader goes away even if the message below cannot be
                // read.
                loaderPopup.dismiss();
                try {
                    // A response without a string "msg" throws here; the catch then only prints
                    // the trace, so no dialog appears.
                    dialogBuilder.setTitle("Thank you").setMessage(response.getString("msg"))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //Action for "Ok".
                                    dialog.dismiss();
                                }
                            });

                    // A fresh dialog is created from the shared builder on each response.
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Volley failures such as a timeout or an error status land here; the form keeps
                // its values so the user can press again.
                loaderPopup.dismiss();
                AppUtils.showStyledToast(ActivityAccountRequest.this, "Network Error!");
            }
        });


        // Shown before the request is queued, so the callback, delivered later on the main thread,
        // finds it showing.
        loaderPopup.showAtLocation(getCurrentFocus(), Gravity.CENTER, 0, 0);

        VolleySingleton.getInstance(this).addToRequestQueue(apiRequest);
    }

    /**
     * Opens a full-screen popup for the privacy page; the body shows the loading string until the
     * page arrives.
     */
    public void onPrivacyNoticePressed(View view) {
        View popupView = inflater.inflate(R.layout.popup_message, null, false);
        // Focusable, so it takes input while open; the close button dismisses it.
        final PopupWindow PW = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);

        TextView messageTitle = popupView.findViewById(R.id.message_header);
        // Declared final so the response listener can write the page text into it.
        final TextView messageBody = popupView.findViewById(R.id.message_body);

        messageBody.setText(R.string.loading);

        // The header is hidden, so only the body text is shown.
        messageTitle.setVisibility(View.GONE);

        popupView.findViewById(R.id.message_close_btn)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PW.dismiss();
                    }
                });

        // The page endpoint picks which page to return by the "pagename" value.
        JSONObject params = new JSONObject();
        try {
            params.put("pagename", "privacy");
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showStyledToast(this, "Something went wrong!");
        }
        JsonObjectRequest apiRequest = new JsonObjectRequest(1
                , "https://api.shop.example/mcpanel/api/getPage", params
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The page HTML is read from data.content and rendered as styled text; a
                    // missing key falls to the catch and leaves the loading text in place.
                    messageBody.setText(
                            Html.fromHtml(response.getJSONObject("data").getString("content")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showStyledToast(ActivityAccountRequest.this, "Loading Error!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the popup stays open with the loading text until it is closed.
                volleyError.printStackTrace();
                AppUtils.showStyledToast(ActivityAccountRequest.this, "Network Error!");
            }
        });

        VolleySingleton.getInstance(this).addToRequestQueue(apiRequest);

        // Shown after queuing; the response cannot be delivered before this runs, because Volley
        // delivers on the main thread, which is busy here.
        PW.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    /**
     * Same flow as onPrivacyNoticePressed, but it fetches the "terms-conditions" page.
     */
    public void onConditionsOfUsePressed(View view) {
        View popupView = inflater.inflate(R.layout.popup_message, null, false);
        final PopupWindow PW = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);

        TextView messageTitle = popupView.findViewById(R.id.message_header);
        final TextView messageBody = popupView.findViewById(R.id.message_body);

        popupView.findViewById(R.id.message_close_btn)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PW.dismiss();
                    }
                });

        messageTitle.setVisibility(View.GONE);

        messageBody.setText(R.string.loading);

        JSONObject params = new JSONObject();
        try {
            params.put("pagename", "terms-conditions");
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showStyledToast(this, "Internal System Error!");
        }
        JsonObjectRequest apiRequest = new JsonObjectRequest(1
                , "https://api.shop.example/mcpanel/api/getPage", params
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Same data.content lookup as the privacy popup; a failure shows a toast and
                    // keeps the loading text.
                    messageBody.setText(
                            Html.fromHtml(response.getJSONObject("data").getString("content")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showStyledToast(ActivityAccountRequest.this, "Loading Error!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                AppUtils.showStyledToast(ActivityAccountRequest.this, "Network Error!");
            }
        });

        VolleySingleton.getInstance(this).addToRequestQueue(apiRequest);
        PW.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
