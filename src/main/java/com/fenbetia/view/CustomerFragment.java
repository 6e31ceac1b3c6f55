/*
 * Looks up a customer's history by a 10-digit mobile number and a record type chosen in a spinner.
 * It posts to the stored store URL plus "api/customerapi/history". The reply fills the shared
 * records list through loadGiftCards or loadSales, which reuse ShippingAddress fields as display
 * slots and mark the kind of row with country and defaultAddress. A full-screen loader popup
 * covers the form while each request is pending and is dismissed on every outcome. The static
 * adapter and loader let the static loadOrderItems post a sales row's invoice number to
 * "api/sales/loadorder" and pass the returned items to the adapter's showPopup. onDestroyView
 * nulls the adapter so late replies are dropped.
 */
package com.fenbetia.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CustomerHistoryAdapter;
import app.model.Product;
import app.model.ShippingAddress;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbetia.Activity.ActivityContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerFragment extends Fragment implements View.OnClickListener, CustomerHistoryAdapter.CustomerHistoryCallback {

    /**
     * Set in onAttach and used for every resource string, toast and store-info lookup, so all of
     * those need the fragment to be attached.
     */
    private Context context;
    private View rootView;
    private FirebaseCrashlytics crashlytics;
    private EditText mobileNumberField;
    private LayoutInflater layoutInflater;
    private Spinner recordTypeSpinner;
    private Button searchButton;

    private TextView totalText;
    /**
     * Backing list handed to the adapter in onCreateView. The loaders append to it in place and
     * then call notifyDataSetChanged rather than building a new list.
     */
    private List<ShippingAddress> records;
    private RecyclerView historyList;

    /**
     * Static so the static loadOrderItems can reach the live adapter. It is set in onCreateView,
     * cleared in onDestroyView, and both network callbacks check it for null before use.
     */
    private static CustomerHistoryAdapter historyAdapter;
    private static View loaderView;

    /**
     * Loader for order-item lookups, kept apart from popupWindow, which belongs to the history
     * search.
     */
    private static PopupWindow loaderPopup;

    private View popupView;
    /**
     * Loader for the history search. It is null whenever no search is pending, and requestHistory
     * dismisses any previous one before showing a new one.
     */
    private PopupWindow popupWindow;

    /**
     * Fills rows from a gift-card reply. The header text shows "totalBalance". Each card becomes
     * one row, with the date in firstName, the card number in lastName, the value in street, the
     * discount type in state and the validity in city. country is set to "Customer" and
     * defaultAddress to false, which separates these rows from sales rows.
     */
    private void loadGiftCards(JSONObject responseJson) {

        try {
            totalText.setText(this.context.getResources().getString(R.string.total_balance) + " " + this.context.getResources().getString(R.string.rs_sign) + " " + responseJson.getString("totalBalance"));

            // A missing "giftcards" array or a missing key in any card throws JSONException. Rows
            // added before the failure stay in the list, and the catch still notifies the adapter
            // and shows an error toast.
            JSONArray dataItems = responseJson.getJSONArray("giftcards");

            for (int i = 0; i < dataItems.length(); i++) {
                JSONObject reportObj = dataItems.getJSONObject(i);
                ShippingAddress sa =  new ShippingAddress();
                JSONObject eachObj = dataItems.getJSONObject(i);
                sa.setFirstName(this.context.getResources().getString(R.string.date_head_txt) + " :  "  + eachObj.getString("record_time"));
                sa.setLastName(this.context.getResources().getString(R.string.gift_card_no_txt) + " :  "  + eachObj.getString("giftcard_number"));
                sa.setStreet(this.context.getResources().getString(R.string.total_balance) + " " + AppUtils.getCurrencySymbol(this.context) +" "  + eachObj.getString("value"));

                sa.setState(this.context.getResources().getString(R.string.discount_type_head_txt)  + " :  "  + eachObj.getString("discount_type"));
                sa.setCity(this.context.getResources().getString(R.string.validity_head_txt)  + " :  "  + eachObj.getString("validity"));
                sa.setDefaultAddress(false);
                sa.setCountry("Customer");
                records.add(sa);
            }
            // The static adapter is non-null here because the response callback returns early when
            // it has been cleared.
            CustomerFragment.historyAdapter.notifyDataSetChanged();

        }catch (JSONException e) {
            e.printStackTrace();
            CustomerFragment.historyAdapter.notifyDataSetChanged();
            AppUtils.showStyledToast(this.context, this.context.getResources().getString(R.string.something_went_wrong_error));
        }

    }

    /**
     * Fills rows from a sales reply. lastName holds the bare invoice_number with no label, because
     * loadOrderItems later sends that field as "orderno". These rows are marked with country
     * "CustomerSales" and defaultAddress true.
     */
    private void loadSales(JSONObject responseJson) {

        try {
            totalText.setText(this.context.getResources().getString(R.string.recent_sales_txt) );
            JSONArray dataItems = responseJson.getJSONArray("sales");
            for (int i = 0; i < dataItems.length(); i++) {
                JSONObject reportObj = dataItems.getJSONObject(i);
                ShippingAddress sa =  new ShippingAddress();
                JSONObject eachObj = dataItems.getJSONObject(i);
                sa.setFirstName(this.context.getResources().getString(R.string.date_head_txt) + " :  "   + eachObj.getString("sale_time"));
                // Kept unlabelled on purpose: any prefix would be sent to the server as part of
                // the order number.
                sa.setLastName(eachObj.getString("invoice_number"));
                sa.setStreet(this.context.getResources().getString(R.string.invoice_total_amt_txt) + " " + AppUtils.getCurrencySymbol(this.context) +" "+ eachObj.getString("net_total"));
                sa.setState(this.context.getResources().getString(R.string.lacationtpe_txt)  + " " +  eachObj.getString("location_name"));
                sa.setCity(this.context.getResources().getString(R.string.invoice_status_txt)  + " " +  eachObj.getString("payment_type"));
                sa.setDefaultAddress(true);
                sa.setCountry("CustomerSales");
                records.add(sa);
            }
            CustomerFragment.historyAdapter.notifyDataSetChanged();

        }catch (JSONException e) {
            e.printStackTrace();
            CustomerFragment.historyAdapter.notifyDataSetChanged();
            AppUtils.showStyledToast(this.context, this.context.getResources().getString(R.string.something_went_wrong_error));
        }

    }

    // Shows a loader and posts the history query; the result fills the list by report type
    private void requestHistory(final Context context, final String url, final JSONObject params) {

        // Dismissing the previous loader first means repeated taps on Search never leave more than
        // one loader showing.
        if(this.popupWindow != null) {
            this.popupWindow.dismiss();
        }
        this.popupView = this.layoutInflater.inflate(R.layout.popup_loader, null);
        // The popup is full-screen and focusable, so it covers the form and takes input while the
        // request is pending.
        this.popupWindow = new PopupWindow(this.popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popupWindow.setSoftInputMode(5);
        // The popup is anchored to rootView, so this must run while the view is attached.
        popupWindow.showAtLocation(this.rootView, Gravity.CENTER, 0, 0);

        Log.d("oncalled", "onSuccess: " + params.toString());
        try {
            new ApiRequest(context, url, "POST",  params, new JsonCallback() {
                @Override
                public void onResponse(JSONObject responseJson) {

                    Log.d("oncalled", "onSuccess: " + responseJson.toString());

                    // A null adapter means the view was destroyed while the request was in flight.
                    // In that case the reply is ignored and only the loader is closed.
                    if (historyAdapter == null) {
                        popupWindow.dismiss();
                        popupWindow=null;
                        return;
                    }
                    try {
                        // The adapter is cleared before success is checked, so this runs whether
                        // or not the reply reports success.
                        historyAdapter.clearItems();
                        if(responseJson.getBoolean("success")) {

                            // report_type is read back from the request params rather than from
                            // the reply. Any value other than GIFTCARDS or SALES, or a reply with
                            // success false, leaves the list as cleared.
                            if(params.getString("report_type").equals("GIFTCARDS") ) {
                                loadGiftCards(responseJson);
                            }else if(params.getString("report_type").equals("SALES") ) {
                                loadSales(responseJson);
                            }


                        }
                        // Dismissing and nulling the popup here, and in both catch paths and
                        // onError, means every outcome closes the loader and the next search
                        // starts with no popup.
                        popupWindow.dismiss();
                        popupWindow=null;
                    }catch (JSONException e) {
                        e.printStackTrace();
                        popupWindow.dismiss();
                        popupWindow=null;
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e("oncalled", "onFailure: ", e);
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                    popupWindow.dismiss();
                    popupWindow=null;

                }
            });
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
            popupWindow.dismiss();
            popupWindow=null;
        }
    }

    /**
     * The context must be an Activity because of the cast. When no view has focus there is no
     * window token to hide the keyboard from, so the method returns.
     */
    public static void hideKeyboard(Context ctx) {
        InputMethodManager inputManager = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = ((Activity)ctx).getCurrentFocus();
        if(currentFocusedView == null) return;
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    /**
     * The spinner is filled from R.array.record_type. The selected item's text is sent unchanged
     * as report_type, so those entries must match the GIFTCARDS, SALES and NONE checks in this
     * class.
     */
    private void bindViews() {
        this.mobileNumberField = this.rootView.findViewById(R.id.customerMobileNumber);
        this.searchButton = this.rootView.findViewById(R.id.btnSearch);
        this.recordTypeSpinner = this.rootView.findViewById(R.id.record_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.context,
                R.array.record_type, android.R.layout.simple_spinner_dropdown_item);
        this.recordTypeSpinner.setAdapter(adapter);
        this.totalText = this.rootView.findViewById(R.id.total);
    }

    // Loads the items of the selected order and hands them to the adapter's popup
    public static void loadOrderItems(final ShippingAddress shippingAddress, final Context context, final View view, LayoutInflater layoutInflater) {

        // The static loaderView and loaderPopup are reassigned on every call, so only the most
        // recent lookup's popup is referenced.
        loaderView = layoutInflater.inflate(R.layout.popup_loader, null);
        loaderPopup = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        loaderPopup.setSoftInputMode(5);
        loaderPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        try {
            JSONObject storeInfo = PrefsStore.getStoreInfo(context).getJSONObject("data");
            // The URL is built from the same stored store URL as the history search, with
            // "api/sales/loadorder" appended.
            final String url =storeInfo.getString("url")+ "api/sales/loadorder" ;
            final List<Product> cartItems = new ArrayList<Product>();
            // For a sales row, getLastName is the raw invoice number set in loadSales, and it is
            // sent as "orderno".
            new ApiRequest(context, url, "POST",  new JSONObject().put("orderno", String.valueOf(shippingAddress.getLastName())), new JsonCallback() {
                @Override
                public void onResponse(JSONObject responseJson) {

                    Log.d("oncalled", "onSuccess: " + responseJson.toString());

                    try {
                        if(responseJson.getBoolean("success")) {
                            JSONObject orderJson = null;

                            // Each entry in "data" becomes one Product. name goes to slug,
                            // finalprice to price and qty to discount, and the numeric values are
                            // parsed from strings.
                            for(int i=0; i < responseJson.getJSONArray("data").length() ; i++) {
                                orderJson = responseJson.getJSONArray("data").getJSONObject(i);
                                Product p = new Product();
                                p.setSlug(orderJson.getString("name"));
                                p.setPrice(Double.valueOf(orderJson.getString("finalprice")));
                                p.setDiscount(Double.valueOf(orderJson.getString("qty")));
                                cartItems.add(p);
                            }
                            // If the view was destroyed while the request was pending, the adapter
                            // is null and the items are dropped without a popup.
                            if (historyAdapter != null) {
                                historyAdapter.showPopup(cartItems, context,  view, responseJson,  layoutInflater);
                            }

                        }else {
                            // A reply with success false is reported to the user as the store not
                            // being found.
                            AppUtils.showStyledToast(context, context.getResources().getString(R.string.store_not_found_error_msg));
                        }

                    }catch (JSONException e) {
                        loaderPopup.dismiss();
                        e.printStackTrace();
                        AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                    }
                    // This line runs after both the success path and the JSON-failure path, so the
                    // loader always closes once a reply arrives.
                    loaderPopup.dismiss();
                }

                @Override
                public void onError(Exception e) {
                    Log.e("oncalled", "onFailure: ", e);
                    loaderPopup.dismiss();
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                }
            });
        } catch (Exception e) {
            loaderPopup.dismiss();
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
        }

    }


    private void setListeners() {
        this.searchButton.setOnClickListener(this);
    }

    /**
     * Validation runs in order: blank input, then length and Patterns.PHONE, then the record type.
     * For example, a 9-digit entry stops at the length check with the invalid-number toast, and a
     * valid 10-digit number with "NONE" selected stops at the record-type toast.
     */
    private void onSearchClicked(View view) {
        String  selectedRecord = this.recordTypeSpinner.getSelectedItem().toString();
        Log.d("selectedname","  name " +  selectedRecord);
        String phoneTxt = this.mobileNumberField.getText().toString();
        boolean isPhone = android.util.Patterns.PHONE.matcher(this.mobileNumberField.getText().toString()).matches();

        int phoneLength = this.mobileNumberField.getText().length();
        if(phoneTxt.equals("") || phoneTxt.length() == 0 ) {
            AppUtils.showStyledToast(this.context, getResources().getString(R.string.mobile_field_blank));
            return;
        }else if(phoneLength != 10 || isPhone == false) {
            AppUtils.showStyledToast(this.context, getResources().getString(R.string.invalid_mobile_number));
            return;
        }


        // "NONE" is the spinner's placeholder entry and is never sent to the server.
        if(selectedRecord.equals("NONE")) {
            AppUtils.showStyledToast(this.context, getResources().getString(R.string.record_type_none));
            return;

        }
        try {
            JSONObject params = new JSONObject();
            params.put("phone", phoneTxt);
            params.put("report_type", selectedRecord);
            // A missing store URL throws JSONException, which returns silently with no toast and
            // leaves the keyboard showing.
            JSONObject storeInfo = PrefsStore.getStoreInfo(this.context).getJSONObject("data");
            String url =storeInfo.getString("url")+ "api/customerapi/history" ;
            requestHistory(this.context, url, params);
        } catch (JSONException e) {

            e.printStackTrace();
            return;
        }
        // Reached only after a request has been issued, so the keyboard stays open while
        // validation messages are shown.
        hideKeyboard(this.context);

    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Stored before onCreateView, because bindViews and the adapter are built with it.
        this.context = context;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.crashlytics = FirebaseCrashlytics.getInstance();
        this.crashlytics.log("Start logging!");
        this.crashlytics.setUserId("id-99999");
    }

    @Override
    public void onClick(final View view) {
        // The fragment is registered only on the Search button, and this id check routes that
        // button to onSearchClicked.
        final int id = view.getId();
        if (id == R.id.btnSearch) {
            this.onSearchClicked(view);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.layoutInflater = layoutInflater;
        this.rootView = layoutInflater.inflate(R.layout.customer_fragment, viewGroup, false);
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.customer_fragment_heading));
        ((ActivityContent) getActivity()).hidePosHeader();
        this.bindViews();
        this.setListeners();

        // A new list and a new adapter are created on each view creation, and the adapter is
        // handed this list so the loaders' appends show up in it.
        this.records = new ArrayList<ShippingAddress>();
        this.historyList = this.rootView.findViewById(R.id.cust_history_recycler_view);
        this.historyList.setHasFixedSize(true);

        LinearLayoutManager shipngMgr = new LinearLayoutManager(this.context);
        this.historyList.setLayoutManager(shipngMgr);
        // Written through this, but the field is static, so it is shared by every instance and the
        // most recently created view's adapter wins.
        this.historyAdapter = new CustomerHistoryAdapter(this.context, this.records, this);
        this.historyList.setAdapter(this.historyAdapter);

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static adapter tells pending history and order callbacks that this view is
        // gone.
        historyAdapter = null;
    }

}
