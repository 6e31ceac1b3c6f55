/*
 * Lists sales persons fetched from the store server and lets the user create a new one through a
 * full-screen form popup. onCreateView inflates the layout and keeps the inflater.
 * setupRecyclerView then builds the adapter and starts loadSalesPersons, and setListeners wires
 * the create button; the view, inflater and adapter must exist before that first load runs. Each
 * load shows a full-screen loader held in loaderPopup; every reply or error dismisses it and then
 * either fills the adapter or empties it through clearSalesPersons. The create form takes its
 * store locations from the saved user record, posts name, password and location id, and on success
 * closes itself and reloads the list.
 */
package com.fenbetia.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.SalesPersonAdapter;
import app.model.AccountBalance;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

/**
 * Serves as the click listener for the create button and as the adapter's listener, whose change
 * callback does nothing.
 */
public class SalesPersonFragment extends Fragment implements View.OnClickListener, SalesPersonAdapter.SalesPersonListener {

    private View rootView;
    private Button createButton;
    /**
     * The list given to the adapter when it is built; later loads pass fresh lists through
     * addSalesPersons rather than editing this one.
     */
    private List<AccountBalance> salesPersons;
    private RecyclerView recyclerView;
    private SalesPersonAdapter adapter;
    private FirebaseCrashlytics crashlytics;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Loading overlay for the list fetch, kept in a field so a repeat load can close the previous
     * one and the request callbacks can close this one.
     */
    private PopupWindow loaderPopup;
    /**
     * The open create form, or null before the first open and after cancel; the success callback
     * of a create request dismisses it.
     */
    private PopupWindow createPopup;

    public SalesPersonFragment() {
    }

    private void loadSalesPersons() {
        // Closes any earlier loader so a reload, such as the one after a successful create, does
        // not stack overlays.
        if(loaderPopup != null)
        {
            loaderPopup.dismiss();
        }
        View loaderView = layoutInflater.inflate(R.layout.loader, null);
        TextView msgView = loaderView.findViewById(R.id.loading_message);
        msgView.setText(getResources().getString(R.string.loading));
        // A focusable full-screen popup takes the touches, so the list cannot be used while the
        // request runs.
        loaderPopup = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        loaderPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);
        try {

            JSONObject storeInfo = PrefsStore.getStoreInfo(context);
            // The endpoint is the saved store url with the path appended directly, so the saved
            // value needs its trailing slash; a missing data or url key throws here, before the
            // adapter is cleared.
            String url = storeInfo.getJSONObject("data").getString("url") + "api/Retailerapi/fetchSalesRegister";
            // Old rows are removed only once the URL is known; the request sends no body.
            adapter.clearAll();
            new ApiRequest(context, url, "POST", null, new JsonCallback() {
                @Override
                public void onError(Exception error) {
                    loaderPopup.dismiss();
                    clearSalesPersons();
                    Log.e("oncalled", "onFailure: ", error);
                    AppUtils.showStyledToast(context,context.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        loaderPopup.dismiss();
                        // A false success flag empties the list and shows the server's own msg
                        // text.
                        if (response.getBoolean("success")) {

                            // An empty data array also ends with an empty list, but with no toast.
                            if (response.getJSONArray("data").length() > 0) {

                                List<AccountBalance> sales_person_list = new ArrayList<AccountBalance>();

                                // Each entry becomes one row, with username stored through
                                // setCurrency and location_name through setLabel; for example, two
                                // data objects give two rows in server order.
                                for (Integer i = 0; i < response.getJSONArray("data").length(); i++) {
                                    JSONObject payment = response.getJSONArray("data").getJSONObject(i);
                                    AccountBalance ob = new AccountBalance();
                                    ob.setCurrency(payment.getString("username"));
                                    ob.setLabel(payment.getString("location_name"));
                                    sales_person_list.add(ob);
                                }
                                // Rows reach the adapter only after the whole array has parsed, so
                                // a bad entry anywhere means no partial list is shown.
                                adapter.addSalesPersons(sales_person_list);
                            } else {
                                clearSalesPersons();
                            }

                        } else {
                            clearSalesPersons();
                            AppUtils.showStyledToast(context, response.getString("msg"));
                        }
                    } catch (JSONException e) {
                        loaderPopup.dismiss();
                        clearSalesPersons();
                        e.printStackTrace();
                        AppUtils.showStyledToast(context,context.getResources().getString(R.string.something_went_wrong_error));
                    }
                }

            });
        } catch (Exception e) {
            loaderPopup.dismiss();
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context,context.getResources().getString(R.string.something_went_wrong_error));
        }
    }

    /**
     * Needs rootView and context already set; it also looks up the create button that setListeners
     * uses later.
     */
    private void setupRecyclerView() {
        createButton = rootView.findViewById(R.id.create_sales_person);
        salesPersons = new ArrayList<AccountBalance>();
        recyclerView = rootView.findViewById(R.id.sales_person_recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SalesPersonAdapter(context, salesPersons, this);
        recyclerView.setAdapter(adapter);
        loadSalesPersons();
    }

    /**
     * Used on every failure or empty-result branch of loadSalesPersons; it hands the adapter a new
     * empty list through the same call used for real results.
     */
    private void clearSalesPersons() {
        List<AccountBalance> sales_person_list = new ArrayList<AccountBalance>();
        adapter.addSalesPersons(sales_person_list);
    }

    private void showCreatePopup() {
        // Opening the form again replaces any form still showing.
        if (createPopup != null) {
            createPopup.dismiss();
        }
        View popupView = layoutInflater.inflate(R.layout.popup_create_sales_person, null);
        createPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        createPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);

        // Cancel closes the form and clears the field so the next open starts fresh.
        popupView.findViewById(R.id.popup_cancel_btn_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPopup.dismiss();
                createPopup = null;
                createPopup = null;
            }
        });
        EditText userNameInput = popupView.findViewById(R.id.userName);
        EditText userPwdInput = popupView.findViewById(R.id.userPwd);
        // Maps spinner position to loc_id because the spinner shows only names; with locations
        // named Main (id 7) and North (id 9), choosing position 1 shows North and sends 9.
        HashMap<Integer, String> locIds = new HashMap<Integer, String>();
        Spinner locationSpinner = popupView.findViewById(R.id.selectStore);
        String[] locationStrings;
        JSONArray storeLocs = new JSONArray();
        try {
            JSONObject info = PrefsStore.getUser(context);
            storeLocs = info.getJSONObject("data").getJSONArray("storeLocs");
            locationStrings = new String[storeLocs.length()];
            for (Integer i = 0; i < storeLocs.length(); i++) {
                JSONObject loc = storeLocs.getJSONObject(i);
                locIds.put(i, loc.getString("loc_id"));
                locationStrings[i] = loc.getString("loc_name");
            }
            ArrayAdapter<String> locationSpinnerAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, locationStrings);
            locationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            locationSpinner.setAdapter(locationSpinnerAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        popupView.findViewById(R.id.create_sales_person).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selectedLocOne = locationSpinner.getSelectedItem().toString();
                    // The location id comes from the selected position, not from the displayed
                    // name.
                    String selectedLoc = locIds.get(locationSpinner.getSelectedItemPosition());
                    String userName = userNameInput.getText().toString().trim();
                    String userPwd = userPwdInput.getText().toString().trim();

                    // Name and password must both be non-blank after trimming; the location is not
                    // checked here.
                    if (!userName.isEmpty() && !userPwd.isEmpty()) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("name", userName);
                            json.put("password", userPwd);
                            json.put("loc_id", selectedLoc);
                            // the password is left out of the log
                            Log.d("oncalled", "gst_no: name=" + userName + ", loc_id=" + selectedLoc);

                            // URL
                            String url = null;
                            JSONObject storeInfo = PrefsStore.getStoreInfo(context);
                            url = storeInfo.getJSONObject("data").getString("url") + "api/Retailerapi/createSalesRegister";
                            Log.d("SignInUrl", "onSignInPressed: " + url);

                            //show spinner
                            View loaderView = layoutInflater.inflate(R.layout.loader, null);
                            TextView msgView = loaderView.findViewById(R.id.loading_message);
                            msgView.setText(getResources().getString(R.string.loading));
                            // This overlay is a local variable, separate from the list loader
                            // field, so this request's callbacks close only their own popup.
                            PopupWindow loaderPopup = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                            loaderPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                            try {

                                Log.d("oncalled", "onSuccess: name=" + userName + ", loc_id=" + selectedLoc);
                                new ApiRequest(context, url, "POST", json, new JsonCallback() {
                                    @Override
                                    public void onError(Exception error) {
                                        Log.e("oncalled", "onFailure: ", error);
                                        loaderPopup.dismiss();
                                        AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                                    }

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.d("oncalled", "onSuccess: " + response.toString());
                                        try {
                                            // On success the form and this loader close, then
                                            // loadSalesPersons refreshes the list under its own
                                            // loader.
                                            if (response.getBoolean("success")) {
                                                AppUtils.showStyledToast(context, response.getString("msg"));
                                                createPopup.dismiss();
                                                loaderPopup.dismiss();
                                                loadSalesPersons();

                                            } else {
                                                // On a refused create the form stays open so the
                                                // user can correct the input.
                                                loaderPopup.dismiss();
                                                AppUtils.showStyledToast(context, response.getString("msg"));
                                            }
                                        } catch (JSONException e) {
                                            loaderPopup.dismiss();
                                            e.printStackTrace();
                                            AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                                        }
                                    }

                                });
                            } catch (Exception e) {
                                Log.e("oncalled", "displayServer: error:", e);
                                loaderPopup.dismiss();
                                AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
                        }
                    } else {
                        AppUtils.showStyledToast(context, getResources().getString(R.string.blank_field_msg));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
                }
            }
        });

    }

    private void setListeners() {
        createButton.setOnClickListener(this);
    }

    @Override
    public void onSalesPersonsChanged(List<AccountBalance> sales_person_list) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for popups, stored prefs, requests and toasts, so those calls only work after
        // attach.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every instance logs a start line and sets the same fixed user id.
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
    }

    @Override
    public void onClick(View v) {
        // Only the create button is handled; other views reaching here are ignored.
        switch (v.getId()) {
            case R.id.create_sales_person:
                showCreatePopup();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sales_person_layout, container, false);
        // Saved so the loader and create form can be inflated later.
        this.layoutInflater = inflater;
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.sales_person_txt));
        ((ActivityContent) getActivity()).hidePosHeader();
        // setupRecyclerView runs first because it finds the button that setListeners wires.
        setupRecyclerView();
        setListeners();
        return rootView;
    }

}
