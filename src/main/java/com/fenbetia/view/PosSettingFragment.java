/*
 * Shows the POS settings screen and runs three server syncs from it: uploading unsynced sales,
 * downloading the product catalogue with its discount rules and categories, and refreshing the
 * logged-in user's configs. onCreateView inflates the layout, wires the switches and expandable
 * sections in setupViews, then routes the three sync buttons through onClick. Sales and product
 * syncs share one full-screen loader popup (syncPopup), while config sync builds a fresh popup
 * (loginPopup) on each run. Product sync is paged: loadProductPage and the callback in
 * postProductPage call each other, advancing pageNumber until it passes totalPages and collecting
 * products in orders, which are written to storage only after the last page. Store URL and user
 * data come from PrefsStore, and results go back there and to the database helpers.
 */
package com.fenbetia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galla.app.R;

import app.database.CategoryDao;
import app.database.ProductStore;
import app.database.SaleDao;
import app.model.Attribute;
import app.model.LineItem;
import app.model.Order;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import com.fenbetia.Activity.ActivityContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import task.OrderUploadTask;

/**
 * Implements View.OnClickListener itself, so the three sync buttons share one onClick that
 * dispatches by view id; the host activity must be an ActivityContent, because onCreateView casts
 * it to set the header.
 */
public class PosSettingFragment extends Fragment implements View.OnClickListener {

    /**
     * rootView is the inflated settings layout, used both for findViewById and as the anchor when
     * the sync popup is shown; layoutInflater is kept from onCreateView because syncConfigs
     * inflates its loader later, outside any inflation callback.
     */
    private View rootView; private LayoutInflater layoutInflater;
    /**
     * Assigned in setupViews and given listeners in setClickListeners, so they stay null until
     * onCreateView has run.
     */
    private Button syncProductsButton, syncSalesButton, syncConfigsButton;
    /**
     * syncPopup and syncLoaderView are created once per view and shared by sales and product sync,
     * which rewrite the loading_message text before each showing; loginPopup is replaced on every
     * syncConfigs call and closed from the login callbacks.
     */
    private PopupWindow loginPopup; private PopupWindow syncPopup; private View syncLoaderView;

    /**
     * Captured in onAttach and used for every preference, database, resource and toast call,
     * including those made from network callbacks that arrive after the request was sent.
     */
    private Context context;
    /**
     * The pending-sales banner, filled once in setupViews and updated by syncSales each time the
     * server accepts a sale.
     */
    private LinearLayout pendingSyncingSalesLayout; private TextView pendingSyncingSalesText;
    /**
     * speakOutValue and printType hold the switch state chosen on screen; they are written to
     * preferences only when the matching save button is pressed, so toggling a switch alone
     * changes nothing stored.
     */
    private String speakOutValue;
    private String printType;
    /**
     * Obtained in onCreate, which is the only place in this class that uses it.
     */
    private com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;

    /**
     * Paging state for the product sync, reset by syncProducts: pageNumber is the page to request
     * next, totalPages comes from each reply's total_pages, and orders accumulates the parsed
     * products of every page until all of them are saved in one call after the last page.
     */
    private int pageNumber = 1;
    private int totalPages = 1;
    private List<Order> orders = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the shared Crashlytics instance, adds a line to its log and sets a fixed user id
        // on it for later reports.
        crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container; the fragment machinery adds the returned view
        // itself.
        rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        this.layoutInflater = inflater;
        ((ActivityContent)getActivity()).setHeaderTitle(getResources().getString(R.string.pos_settings));
        ((ActivityContent)getActivity()).hidePosHeader();
        // setupViews must run before setClickListeners: it is where the three sync buttons are
        // looked up, so the reverse order would call setOnClickListener on null buttons.
        setupViews();
        setClickListeners();
        // One loader view and popup serve both sales and product syncs; the popup fills the screen
        // in both directions and is focusable (the final true), so it takes input while a sync
        // runs.
        syncLoaderView = inflater.inflate(R.layout.popup_loader, null);
        syncPopup = new PopupWindow(syncLoaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Asks for the soft keyboard to be shown whenever this popup's window gains focus.
        syncPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return rootView;
    }

    /**
     * Binds each control on the settings layout: the version label, the speak-out and print-type
     * switches with their save buttons, the pending-sales banner and the expand/collapse toggle of
     * every section. Each toggle flips its description between two and ten visible lines and shows
     * or hides the box beneath it, swapping the label text and arrow icon to match.
     */
    @SuppressLint("SetTextI18n")
    private void setupViews() {
        //get app version
        TextView versionCode = rootView.findViewById(R.id.versionCode);
        // If the package cannot be found the label keeps whatever text the layout gives it; the
        // printed stack trace is the only record of the failure.
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 1);
            versionCode.setText("Software Version "+info.versionName );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //functionality for speaking out
        speakOutValue = AppUtils.getSpeakOutValue(context);
        Log.d("switchValue","initial speak Out value  "+ speakOutValue);
        Switch speakOutSwitch = rootView.findViewById(R.id.speakOutSwitch);
        // The switch starts on only for the exact stored value soundOn; any other stored value
        // shows it off while speakOutValue keeps that value, so pressing save without touching the
        // switch writes the stored value back unchanged.
        if (speakOutValue.equals("soundOn")){
            speakOutSwitch.setChecked(true);
        }else {
            speakOutSwitch.setChecked(false);
        }
        // The listener only updates the field, so after the first toggle speakOutValue can only be
        // soundOn or soundOff; nothing is persisted until saveSpeakOut is clicked.
        speakOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //Do something when Switch button is on/checked
                    Log.d("speakOutValue", "soundOn");
                    speakOutValue = "soundOn";

                } else {
                    //Do something when Switch is off/unchecked
                    Log.d("switchValue", "soundOff");
                    speakOutValue = "soundOff";

                }
            }
        });
        Button saveSpeakOut = rootView.findViewById(R.id.saveSpeakOut);
        saveSpeakOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("switchValue","final speak Out Value  "+ speakOutValue);
                // PrefsStore.setSpeakOutValue reports success as a boolean, which picks between
                // the confirmation toast and the generic error toast.
                if (PrefsStore.setSpeakOutValue(context, speakOutValue)) {
                    AppUtils.showToast(context, getResources().getString(R.string.speak_out_value_saved));
                } else {
                    AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
                }
            }
        });
        TextView viewMoreSpeakOut = rootView.findViewById(R.id.view_txt_speak_out);
        TextView viewTextSpeakOut = rootView.findViewById(R.id.speakOutViewDescription);
        LinearLayout boxLayoutSpeakOut = rootView.findViewById(R.id.storeTitleBoxSpeakOut);
        viewMoreSpeakOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // maxLines and the box visibility flip independently: maxLines 2 becomes 10 and
                // any other value becomes 2, while the box toggles between VISIBLE and GONE and
                // the label and arrow follow the box's previous state.
                viewTextSpeakOut.setMaxLines((viewTextSpeakOut.getMaxLines() == 2 ? 10 : 2));
                if (boxLayoutSpeakOut.getVisibility() == View.VISIBLE) {
                    viewMoreSpeakOut.setText(getResources().getString(R.string.view_more));
                    boxLayoutSpeakOut.setVisibility(View.GONE);
                    viewMoreSpeakOut.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_down_24, 0);

                } else {
                    viewMoreSpeakOut.setText(getResources().getString(R.string.view_less));
                    boxLayoutSpeakOut.setVisibility(View.VISIBLE);
                    viewMoreSpeakOut.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_up_24, 0);
                }
            }
        });


        //print type
        printType = AppUtils.getPrintType(context);
        Log.d("switchValue","initial print value  "+ printType);
        Switch printTypeSwitch = rootView.findViewById(R.id.printTypeSwitch);
        // Same scheme as speak-out: checked only for Multiple Print, and an unrecognised stored
        // value survives until the switch is toggled, after which only Multiple Print or Single
        // Print can be saved.
        if (printType.equals("Multiple Print")){
            printTypeSwitch.setChecked(true);
        }else {
            printTypeSwitch.setChecked(false);
        }
        printTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //Do something when Switch button is on/checked
                    Log.d("switchValue", "Multiple Print");
                    printType = "Multiple Print";

                } else {
                    printType = "Single Print";
                    //Do something when Switch is off/unchecked
                    Log.d("switchValue", "Single Print");

                }
            }
        });
        Button savePrintType = rootView.findViewById(R.id.savePrintType);
        savePrintType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("switchValue","final print value  "+ printType);
                // Saves whatever printType holds at click time; the toast shown depends on the
                // boolean PrefsStore returns.
                if (PrefsStore.setPrintType(context, printType)) {
                    AppUtils.showToast(context, getResources().getString(R.string.print_type_saved));
                } else {
                    AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
                }
            }
        });
        TextView viewMorePrint = rootView.findViewById(R.id.view_txt_print);
        TextView viewTextPrint = rootView.findViewById(R.id.printViewDescription);
        LinearLayout boxLayoutPrint = rootView.findViewById(R.id.storeTitleBoxPrint);
        // Same two-to-ten line toggle as the speak-out section, applied to the print description
        // and its box.
        viewMorePrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTextPrint.setMaxLines((viewTextPrint.getMaxLines() == 2 ? 10 : 2));
                if (boxLayoutPrint.getVisibility() == View.VISIBLE) {
                    viewMorePrint.setText(getResources().getString(R.string.view_more));
                    boxLayoutPrint.setVisibility(View.GONE);
                    viewMorePrint.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_down_24, 0);

                } else {
                    viewMorePrint.setText(getResources().getString(R.string.view_less));
                    boxLayoutPrint.setVisibility(View.VISIBLE);
                    viewMorePrint.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_up_24, 0);
                }
            }
        });

        pendingSyncingSalesLayout = rootView.findViewById(R.id.pending_syncing_sales_layout);
        pendingSyncingSalesText = rootView.findViewById(R.id.pending_syncing_sales_txt);
        // Counts unsynced sales once, when the view is built; the banner is shown only when there
        // is at least one, e.g. three unsynced sales give the pending text followed by a space and
        // 3, while zero hides the whole layout.
        List<SalesOrder> orderList = SaleDao.getUnsyncedSales(context);
        if (orderList.size() > 0){
            pendingSyncingSalesLayout.setVisibility(View.VISIBLE);
            pendingSyncingSalesText.setText(getResources().getString(R.string.pending_sales_txt)
                    + " "+String.valueOf(orderList.size()));
        }else {
            pendingSyncingSalesLayout.setVisibility(View.GONE);
        }
        /* First Layout */
        syncProductsButton = rootView.findViewById(R.id.syncProductsOnline);
        syncSalesButton = rootView.findViewById(R.id.syncSalesOnline);
        TextView viewMore = rootView.findViewById(R.id.view_txt);
        TextView viewText = rootView.findViewById(R.id.textViewDescription);
        LinearLayout boxLayout = rootView.findViewById(R.id.sync_prd_btn_layout);
        // Expands or collapses the product sync section, which holds the sync button, with the
        // same line and visibility toggle as the sections above.
        viewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewText.setMaxLines((viewText.getMaxLines() == 2 ? 10 : 2));
                if (boxLayout.getVisibility() == View.VISIBLE) {
                    viewMore.setText(getResources().getString(R.string.view_more));
                    boxLayout.setVisibility(View.GONE);
                    viewMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_down_24, 0);

                } else {
                    viewMore.setText(getResources().getString(R.string.view_less));
                    boxLayout.setVisibility(View.VISIBLE);
                    viewMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_up_24, 0);
                }

            }
        });

        /* Second Layout */
        TextView viewMoreSales = rootView.findViewById(R.id.view_txt_sales);
        TextView viewTextSales = rootView.findViewById(R.id.textViewSalesDescription);
        LinearLayout boxLayoutSales = rootView.findViewById(R.id.sync_sales_btn_layout);
        // The sales section's toggle; the sync sales button itself was looked up with the product
        // one above.
        viewMoreSales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTextSales.setMaxLines((viewTextSales.getMaxLines() == 2 ? 10 : 2));
                if (boxLayoutSales.getVisibility() == View.VISIBLE) {
                    viewMoreSales.setText(getResources().getString(R.string.view_more));
                    boxLayoutSales.setVisibility(View.GONE);
                    viewMoreSales.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_down_24, 0);

                } else {
                    viewMoreSales.setText(getResources().getString(R.string.view_less));
                    boxLayoutSales.setVisibility(View.VISIBLE);
                    viewMoreSales.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_up_24, 0);
                }

            }
        });

        /* Third Layout */
        syncConfigsButton = rootView.findViewById(R.id.syncConfigsOnline);
        TextView viewMorelogin = rootView.findViewById(R.id.config_view_txt);
        TextView viewTextlogin = rootView.findViewById(R.id.configTextViewDescription);
        LinearLayout boxLayoutlogin = rootView.findViewById(R.id.sync_config_btn_layout);
        // The config section's toggle, covering the box that holds the config sync button.
        viewMorelogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTextlogin.setMaxLines((viewTextlogin.getMaxLines() == 2 ? 10 : 2));
                if (boxLayoutlogin.getVisibility() == View.VISIBLE) {
                    viewMorelogin.setText(getResources().getString(R.string.view_more));
                    boxLayoutlogin.setVisibility(View.GONE);
                    viewMorelogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_down_24, 0);

                } else {

                    viewMorelogin.setText(getResources().getString(R.string.view_less));
                    boxLayoutlogin.setVisibility(View.VISIBLE);
                    viewMorelogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_up_24, 0);
                }

            }
        });
    }

    /**
     * Routes all three button clicks to this fragment's onClick; relies on setupViews having
     * assigned the buttons.
     */
    private void setClickListeners() {
        syncProductsButton.setOnClickListener(this);
        syncSalesButton.setOnClickListener(this);
        syncConfigsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by the clicked view's id; any other id matches no case and does nothing.
        // Config sync receives the clicked view so its popup can be shown against that view's
        // window.
        switch (view.getId()) {
            case R.id.syncProductsOnline:{
                syncProducts();
                break;
            }
            case R.id.syncSalesOnline:{
                syncSales();
                break;
            }
            case R.id.syncConfigsOnline:{
                syncConfigs(view);
                break;
            }
        }
    }

    /**
     * Uploads each locally unsynced sale in the order SaleDao returns them and marks each one
     * synced as the server accepts it. Everything runs inside a Runnable posted to the UI thread,
     * and each upload is awaited with get(), so the next order is sent only after the previous
     * reply has been handled.
     */
    private void syncSales() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the unsynced list fresh on each click rather than reusing the count
                    // taken in setupViews.
                    List<SalesOrder> orderList = SaleDao.getUnsyncedSales(context);
                    if (orderList.size() > 0) {
                        Log.d("orderdetailList", orderList.toString());
                        //disply loader
                        if (syncPopup != null) {
                            syncPopup.dismiss();
                        }
                        // The message is set before showing, so the loader reads the sales text
                        // rather than whatever the previous sync left in it.
                        TextView loadingText = syncLoaderView.findViewById(R.id.loading_message);
                        loadingText.setText(getResources().getString(R.string.sync_sales_msg));
                        ProgressBar progressBar = syncLoaderView.findViewById(R.id.progress);
                        syncPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                        int totalcount = orderList.size();
                        // anyFailed records replies that parsed but reported success false; it
                        // only decides which toast the last order shows.
                        boolean anyFailed = false;
                        for (int i = 0; i < orderList.size(); i++) {
                            SalesOrder currentOrder = orderList.get(i);
                            Log.d("syncing", "syncorder :  " + currentOrder.toJson().toString());
                            AsyncTask<String, String, String> currentOrderUploadTask = new OrderUploadTask(context, currentOrder);
                            try {
                                // get() waits for the string result of OrderUploadTask; an
                                // ExecutionException or InterruptedException from it ends the loop
                                // with a generic error toast, leaving the remaining orders
                                // unsynced for a later attempt.
                                String serverResultString = currentOrderUploadTask.execute().get();
                                Log.d("serverResponse", "verifyCustomer: " + serverResultString);
                                // A null, empty or literal null reply counts as a network failure:
                                // the toast is shown, the popup closed and the loop stopped, so
                                // orders after this one are not tried.
                                if (serverResultString != null && !serverResultString.isEmpty() && !serverResultString.equals("null")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(serverResultString);
                                        // Only success true marks the sale synced, storing the
                                        // server's invoice_num against the local order number; the
                                        // unsynced list is then queried again so the banner shows
                                        // what is really left. Example: with 3 pending, the first
                                        // success changes the count text to 2.
                                        if (jsonObject.getBoolean("success")) {
                                            //set isSynced to true on server success
                                            SaleDao.markSaleSynced(context, currentOrder.getOrderNumber(), jsonObject.getString("invoice_num"));
                                            List<SalesOrder> list = SaleDao.getUnsyncedSales(context);
                                            pendingSyncingSalesText.setText(getResources().getString(R.string.pending_sales_txt)
                                                    + " " + String.valueOf(list.size()));
                                            // When nothing is left, the count text is hidden and
                                            // the stored user record has isSynced set to false
                                            // before being saved back; a user record that cannot
                                            // be read is left untouched.
                                            if (list.size() == 0) {
                                                pendingSyncingSalesText.setVisibility(View.GONE);
                                                JSONObject userData = PrefsStore.getUser(context);
                                                if (userData != null) {
                                                    Log.d("userData", "onResponse: ");
                                                    try {
                                                        userData.remove("isSynced");
                                                        userData.put("isSynced", false);
                                                        Log.d("userData", "onResponse: true");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Log.d("userData", "onResponse: false");
                                                    }
                                                    PrefsStore.setUser(context, userData);
                                                }
                                            }
                                        } else {
                                            Log.e("oncalled", jsonObject.toString());
                                            anyFailed = true;
                                        }
                                        Log.d("oncalled", i + "    " + orderList.size());
                                        // The closing toast and dismiss happen only on the last
                                        // index. Example: 3 orders where the second returns
                                        // success false give anyFailed true, so at i equal to 2
                                        // the failure message is shown even though the other two
                                        // were marked synced.
                                        if (i + 1 == orderList.size()) {
                                            AppUtils.showStyledToast(context, getResources().getString(anyFailed ? R.string.sales_sync_failed_error_msg : R.string.sales_sync_success_msg));
                                            syncPopup.dismiss();
                                        }
                                    } catch (JSONException err) {
                                        // A reply that is not valid JSON, or lacks success or
                                        // invoice_num, does not set anyFailed; the loop moves on,
                                        // and if it was the last order the failure toast is shown
                                        // whatever the earlier results were.
                                        Log.d("oncalled", i + "    " + orderList.size());
                                        Log.d("Error", err.toString());
                                        if (i + 1 == orderList.size()) {
                                            //show response message
                                            AppUtils.showStyledToast(context, getResources().getString(R.string.sales_sync_failed_error_msg));
                                            syncPopup.dismiss();
                                        }
                                    }
                                } else {
                                    //show response message
                                    AppUtils.showStyledToast(context, getResources().getString(R.string.network_error_msg));
                                    syncPopup.dismiss();
                                    Log.d("Error", "network error");
                                    break;
                                }
                            } catch (ExecutionException e) {
                                AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
                                syncPopup.dismiss();
                                e.printStackTrace();
                                break;
                            } catch (InterruptedException e) {
                                AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
                                syncPopup.dismiss();
                                e.printStackTrace();
                                break;
                            }
                        }
                    } else {
                        // Reached when the list is empty: only the toast is shown and the popup is
                        // never opened.
                        AppUtils.showStyledToast(context, getResources().getString(R.string.no_sales_for_sync_msg));
                    }
                } catch (Exception e) {
                    // Any other exception from the whole run, such as one thrown by the database
                    // calls, is reported with the sales failure toast.
                    AppUtils.showStyledToast(context, getResources().getString(R.string.sales_sync_failed_error_msg));
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Starts a full catalogue download: resets paging state, shows the shared loader with the
     * products message, then requests page 1. The rest continues asynchronously through
     * loadProductPage and the callback in postProductPage.
     */
    private void syncProducts() {
        //display loader
        ProductStore.countProducts(context);

        pageNumber = 1;
        totalPages = 1;
        // Clearing orders matters because products are only ever appended to it; without the reset
        // a second sync would save the previous run's products again alongside the new ones.
        orders.clear();

        // Closes any earlier showing of the shared popup so it can be shown again with the
        // products message.
        if (syncPopup != null){
            syncPopup.dismiss();
        }
        TextView loadingText = syncLoaderView.findViewById(R.id.loading_message);
        loadingText.setText(getResources().getString(R.string.sync_products_msg));
        ProgressBar progressBar = syncLoaderView.findViewById(R.id.progress);
        syncPopup.showAtLocation(rootView, Gravity.CENTER, 0,0);

        loadProductPage();
    }

    /**
     * Requests the page held in pageNumber by posting a page parameter to the store's
     * api/items/load endpoint, whose base is the url string in the data object of the stored store
     * info. A JSONException while reading that info ends the sync with the generic error toast and
     * a dismiss.
     */
    private void loadProductPage() {
        JSONObject params = new JSONObject();
        try {

            // pageNumber is read when the request is built, so it must already hold the wanted
            // page; syncProducts sets it to 1 and the callback increments it before calling back
            // here.
            params.put("page", pageNumber);
            Log.d("doApiCall", params.toString());
            JSONObject storeData = PrefsStore.getStoreInfo(context).getJSONObject("data");
            String url = storeData.getString("url") + "api/items/load";

            postProductPage(context, url, params);
        }catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
            syncPopup.dismiss();
        }
    }

    /**
     * Sends one page request and handles its reply. The callback parses this page's discount rules
     * and products, attaches the matching rules to each product and appends them to orders, then
     * either requests the next page or, after the last, saves categories, products and user
     * settings.
     */
    private void postProductPage(Context context, String url, JSONObject params) {
        try {
            // The URL is built again from the stored store info, so the request always goes to
            // that store's api/items/load.
            JSONObject storeData = PrefsStore.getStoreInfo(this.context).getJSONObject("data");
            url = storeData.getString("url") + "api/items/load";
            new ApiRequest(this.context, url, "POST", params, new JsonCallback() {
                @Override
                public void onError(Exception error) {
                    // A transport failure on any page stops the chain: the popup is closed and
                    // nothing collected so far is saved.
                    error.printStackTrace();
                    AppUtils.showStyledToast(PosSettingFragment.this.context, PosSettingFragment.this.context.getString(R.string.network_error_msg));
                    syncPopup.dismiss();
                }

                @Override
                public void onResponse(JSONObject result) {
                    Log.d("onCalled", result.toString());
                    try {
                        // A reply without data is turned into a JSONException carrying the
                        // server's msg, which the catch at the end of this callback reports with
                        // the loading error toast and a dismiss.
                        if (result.has("data")){
                            if(result.has("total_pages")){
                                if (!result.getString("total_pages").equals("null")){
                                    // total_pages is read as a string and parsed, so both a number
                                    // and a quoted number work; when the key is absent or the
                                    // string null, totalPages keeps its previous value, which is 1
                                    // on the first page. A non-numeric value throws
                                    // NumberFormatException and fails the page through the outer
                                    // catch.
                                    totalPages =  Integer.parseInt(result.getString("total_pages"));
                                }
                            }

                            // lineItemList holds this page's rules as LineItem objects;
                            // rulesofProducts and rulesofCategories map a product id or category
                            // id to the rule_id strings that name it, and both are used below to
                            // attach rules to each product.
                            List<LineItem> lineItemList = new ArrayList<>();
                            HashMap<Integer, List<String>> rulesofProducts = new HashMap<>();
                            HashMap<Integer, List<String>> rulesofCategories = new HashMap<>();
                                // Rules are optional: a missing, null or empty rules array leaves
                                // all three collections empty.
                                if (result.has("rules")){
                                    if (!result.isNull("rules")) {
                                        if (result.getJSONArray("rules").length() > 0) {
                                            for (int j = 0; j < result.getJSONArray("rules").length(); j++) {
                                                JSONObject ruleobj = result.getJSONArray("rules").getJSONObject(j);
                                                // Each rule's fields are carried in LineItem setters
                                                // whose names do not match the rule keys (qty_buy
                                                // goes to sku, priority to status, and so on), so
                                                // anything reading the saved rules finds each value
                                                // through these same setters. A rule missing any of
                                                // these keys throws and fails the whole page.
                                                LineItem lineItem = new LineItem();
                                                lineItem.setProductId(ruleobj.getString("rule_id"));
                                                lineItem.setProductName(ruleobj.getString("type_id"));
                                                lineItem.setSku(ruleobj.getString("qty_buy"));
                                                lineItem.setImageUrl(ruleobj.getString("qty_get"));
                                                lineItem.setSize(ruleobj.getString("amt_spend"));
                                                lineItem.setQuantityUnit(ruleobj.getString("percentoff"));
                                                lineItem.setBrand(ruleobj.getString("flatoff"));
                                                lineItem.setNotes(ruleobj.getString("is_multiple_range"));
                                                lineItem.setTitle(ruleobj.getString("amt_range"));
                                                lineItem.setVariantLabel(ruleobj.getString("flat_off_range"));
                                                lineItem.setPackaging(ruleobj.getString("percent_off_range"));
                                                lineItem.setBarcode(ruleobj.getString("apply_as_coupon"));
                                                lineItem.setShipping(ruleobj.getString("is_multiple_qty"));
                                                lineItem.setWarehouse(ruleobj.getString("qty_range"));
                                                lineItem.setStatus(ruleobj.getString("priority"));
                                                lineItem.setThumbnail(ruleobj.getString("apply_rule_on"));
                                                Boolean isActiveRule;
                                                // A rule with neither items nor category_ids is
                                                // flagged active and later applies to every product;
                                                // a rule with either list non-empty is not. Example:
                                                // items [12, 15] with no categories gives active
                                                // false.
                                                if (ruleobj.getJSONArray("items").length() == 0 && ruleobj.getJSONArray("category_ids").length() == 0){
                                                    isActiveRule = true;
                                                }else {
                                                    isActiveRule = false;
                                                }
                                                lineItem.setActive(isActiveRule);
                                                // Builds the reverse index. Example: rule 7 with
                                                // items [12, 15] and category_ids [3] gives
                                                // rulesofProducts 12 to [7] and 15 to [7], and
                                                // rulesofCategories 3 to [7]; a second rule naming
                                                // product 12 appends its id to the same list.
                                                for (int k = 0; k< ruleobj.getJSONArray("items").length(); k++){
                                                    int itemKey = ruleobj.getJSONArray("items").getInt(k);
                                                    if (!rulesofProducts.containsKey(itemKey)) {
                                                        rulesofProducts.put(itemKey, new ArrayList<>());
                                                    }
                                                    rulesofProducts.get(itemKey).add(ruleobj.getString("rule_id"));
                                                }
                                                for (int i =0; i<ruleobj.getJSONArray("category_ids").length(); i++){
                                                    int categoryKey = ruleobj.getJSONArray("category_ids").getInt(i);
                                                    if (!rulesofCategories.containsKey(categoryKey)) {
                                                        rulesofCategories.put(categoryKey, new ArrayList<>());
                                                    }
                                                    rulesofCategories.get(categoryKey).add(ruleobj.getString("rule_id"));
                                                }
                                                lineItemList.add(lineItem);
                                            }
                                        }
                                    }
                                }
                                /* Save rules */
                                ProductStore.saveDiscountRules(context, lineItemList);


                            // Each product becomes an Order; a JSONException inside one product is
                            // caught at the end of the iteration, so that product is skipped and
                            // the rest of the page still loads.
                            for (int i = 0; i < result.getJSONArray("data").length(); i++) {
                                try {
                                    Order order = new Order();
                                    JSONObject productObject = result.getJSONArray("data").getJSONObject(i);
                                    Log.d("APIResponseData", productObject.getString("name") + " " + productObject.getString("sku"));
                                    Log.d("prdid", "run: " + String.valueOf(productObject.getInt("id")));
                                    // Product fields are stored in Order setters with unrelated
                                    // names: id in orderId, hsn_code in customerName, name in
                                    // email, sku in address, and further down category_id in
                                    // statusCode; the rule matching below relies on orderId and
                                    // statusCode holding the product and category ids.
                                    order.setOrderId(productObject.getInt("id"));
                                    order.setCustomerName(productObject.getString("hsn_code"));
                                    order.setEmail(productObject.getString("name"));
                                    order.setAddress(productObject.getString("sku"));
                                    order.setTags(new ArrayList());
                                    try{
                                        // Each variants_info entry is stored as its JSON text in
                                        // tags; a parse error here is swallowed, keeping the
                                        // variants read before it and the rest of the product.
                                        if (productObject.has("variants_info")){
                                            if (productObject.getJSONArray("variants_info").length() > 0){
                                                for (int j = 0; j < productObject.getJSONArray("variants_info").length(); j++) {
                                                    if (productObject.getJSONArray("variants_info").length() > 0) {
                                                        JSONObject orderLineItemobj = productObject.getJSONArray("variants_info").getJSONObject(j);
                                                        order.getTags().add(orderLineItemobj.toString().trim());
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    order.setAttachments(new ArrayList<>());

                                    // With a non-empty prices array, each entry is kept as JSON
                                    // text in attachments and the price fields are overwritten per
                                    // entry, so the last entry's values win and mrp fills both
                                    // shippingCost and tax. Without prices, or with an empty
                                    // array, the product's own finalprice, price and mrp are used
                                    // and discount is not set.
                                    if (productObject.has("prices")) {
                                        if (productObject.getJSONArray("prices").length() > 0) {
                                            for (int j = 0; j < productObject.getJSONArray("prices").length(); j++) {
                                                if (productObject.getJSONArray("prices").length() > 0) {
                                                    JSONObject orderLineItemobj = productObject.getJSONArray("prices").getJSONObject(j);
                                                    order.getAttachments().add(orderLineItemobj.toString().trim());
                                                    order.setTotal(orderLineItemobj.getDouble("actualMrp"));
                                                    order.setDiscount(orderLineItemobj.getDouble("costprice"));
                                                    order.setSubtotal(orderLineItemobj.getDouble("pricebftx"));
                                                    order.setShippingCost(orderLineItemobj.getDouble("mrp"));
                                                    order.setTax(orderLineItemobj.getDouble("mrp"));
                                                }
                                            }
                                        } else {
                                            order.setTotal(productObject.getDouble("finalprice"));
                                            order.setSubtotal(productObject.getDouble("price"));
                                            order.setShippingCost(productObject.getDouble("finalprice"));
                                            order.setTax(productObject.getDouble("mrp"));
                                        }
                                    } else {
                                        order.setTotal(productObject.getDouble("finalprice"));
                                        order.setSubtotal(productObject.getDouble("price"));
                                        order.setShippingCost(productObject.getDouble("finalprice"));
                                        order.setTax(productObject.getDouble("mrp"));
                                    }
                                    // tax_group_id is read as a string and parsed; a non-numeric
                                    // value raises NumberFormatException, which the per-product
                                    // catch does not handle, so it fails the whole page through
                                    // the callback's outer catch.
                                    order.setCount(Integer.valueOf(productObject.getString("tax_group_id")));
                                    order.setItemCount(productObject.getInt("qty"));
                                    order.setNote(productObject.getString("barcode"));
                                    order.setGrandTotal(productObject.getDouble("tax"));
                                    order.setAmountPaid(productObject.getDouble("discount"));
                                    order.setLabels(new ArrayList());
                                    order.setWeights(new ArrayList());
                                    // Blank tax names and blank tax rates are skipped separately,
                                    // so labels and weights keep matching positions only when the
                                    // blanks line up; a non-blank rate that is not numeric throws
                                    // and drops this product.
                                    for (int j = 0; j < productObject.getJSONArray("tax_names").length(); j++) {
                                        if (productObject.getJSONArray("tax_names").getString(j).trim().length() > 0) {
                                            order.getLabels().add(productObject.getJSONArray("tax_names").getString(j));
                                        }
                                    }
                                    for (int j = 0; j < productObject.getJSONArray("tax_rates").length(); j++) {
                                        if (productObject.getJSONArray("tax_rates").getString(j).trim().length() > 0) {
                                            order.getWeights().add(productObject.getJSONArray("tax_rates").getDouble(j));
                                        }
                                    }
                                    order.setShipmentCount(productObject.getInt("item_type"));
                                    order.setVersion(productObject.getInt("pricerule_id"));
                                    order.setStatusCode(productObject.getInt("category_id"));
                                    // isNull is true for both a missing key and a JSON null, so
                                    // either leaves the image fields unset instead of failing the
                                    // product.
                                    if (!productObject.isNull("item_image")) {
                                        order.setTrackingNumber(productObject.getString("item_image"));
                                    }
                                    if (!productObject.isNull("cat_image")) {
                                        order.setComment(productObject.getString("cat_image"));
                                    }
                                    // Collects the rules that apply to this product, walking
                                    // lineItemList in rule order.
                                    List<LineItem> ruleList = new ArrayList<>();
                                    try {
                                        boolean categoryRule = false;
                                        boolean productRule = false;
                                        boolean defaultRule = false;
                                        if (result.has("rules")){
                                            if (!result.isNull("rules")) {
                                                if (result.getJSONArray("rules").length() > 0) {
                                                    for (int j = 0; j < lineItemList.size(); j++) {
                                                        LineItem rule = lineItemList.get(j);
                                                        for (Map.Entry<Integer, List<String>> entry : rulesofCategories.entrySet()) {
                                                            // The XOR is zero exactly when the map key equals
                                                            // the product's category id held in statusCode, so
                                                            // this is an equality test; the rule is added if
                                                            // that category's list contains the rule's id.
                                                            if ((entry.getKey() ^ order.getStatusCode()) == 0) {
                                                                if (entry.getValue().contains(rule.getProductId())) {
                                                                    ruleList.add(rule);
                                                                    categoryRule = true;
                                                                }
                                                            }
                                                        }
                                                        for (Map.Entry<Integer, List<String>> entry : rulesofProducts.entrySet()) {
                                                            // Same test against the product id. A rule naming
                                                            // both the product and its category is added twice.
                                                            // Example: rule 7 with items [12] and category_ids
                                                            // [3] puts rule 7 into the list of product 12 in
                                                            // category 3 twice.
                                                            if ((entry.getKey() ^ order.getOrderId()) == 0) {
                                                                if (entry.getValue().contains(rule.getProductId())) {
                                                                    ruleList.add(rule);
                                                                    productRule = true;
                                                                }
                                                            }
                                                        }
                                                        // Rules flagged active while parsing apply to every
                                                        // product on the page.
                                                        if (rule.getActive()) {
                                                            ruleList.add(rule);
                                                            defaultRule = true;
                                                        }
                                                    }
                                                    if (categoryRule || productRule || defaultRule) {
                                                        Log.d("ruleApplied", " product name: " + order.getEmail() + "hasCategoryRule: " + categoryRule + " hasProductRule: " + productRule + " hasAllProductRule: " + defaultRule);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.d("errOR", "onSuccess: " + e.toString());
                                    }
                                    Log.d("RuleListForProduct", "onSuccess: " + ruleList.size());
                                    // The product keeps its matched rules as its line items and
                                    // joins orders, which carries over between pages until the
                                    // final save.
                                    order.setLineItems(ruleList);
                                    orders.add(order);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else throw new JSONException(result.optString("msg"));
                        // Decides whether this was the last page. Example with total_pages 3:
                        // replies for pages 1 and 2 take the else branch and request pages 2 and
                        // 3; the reply for page 3 equals totalPages, bumps pageNumber to 4, and
                        // the save branch runs. If the server reports 0 pages, page 1 already
                        // exceeds it and the sync finishes after one request.
                        if (pageNumber == totalPages){
                            pageNumber ++;
                        }
                        if (pageNumber > totalPages) {
                            // Categories come from the last page's reply only; a missing, null or
                            // empty categories array still passes an empty list to
                            // CategoryDao.replaceAll, and the products passed to
                            // ProductStore.replaceProducts are everything accumulated in orders.
                            List<Attribute> categoryList = new ArrayList<>();
                            if (result.has("categories")){
                                if (!result.isNull("categories")) {
                                    if (result.getJSONArray("categories").length() > 0){
                                        for (int j = 0; j < result.getJSONArray("categories").length(); j++) {
                                            JSONObject orderLineItemobj = result.getJSONArray("categories").getJSONObject(j);
                                            Attribute category = new Attribute();
                                            category.setQuantity(orderLineItemobj.getInt("category_id"));
                                            category.setKey(orderLineItemobj.getString("category_name"));
                                            category.setValue("");
                                            categoryList.add(category);
                                        }
                                    }
                                }
                            }
                            /* Save Categroies */

                            CategoryDao.replaceAll(context, categoryList);

                            /* Save Products */
                            ProductStore.replaceProducts(context, orders);
                            // The stored user record drops any old tax_group and takes the reply's
                            // one only when it is a non-empty array, then is marked logged in with
                            // isInbuiltPrinter set to the string 0. Products and categories are
                            // already written at this point, so an error here does not undo them;
                            // a JSONException returns before the user record is saved or the
                            // success toast shown.
                            JSONObject userData = PrefsStore.getUser(context);
                            try {
                                if (userData.has("tax_group")){
                                    userData.remove("tax_group");
                                }
                               if (result.has("tax_group")){
                                    if (!result.isNull("tax_group")) {
                                        if (result.getJSONArray("tax_group").length() > 0){
                                            userData.put("tax_group",result.getJSONArray("tax_group"));
                                        }
                                    }
                               }
                                userData.remove("isLoggedIn");
                                userData.put("isLoggedIn",true);
                                userData.remove("isInbuiltPrinter");
                                userData.put("isInbuiltPrinter","0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            PrefsStore.setUser(context,userData);

                            AppUtils.showToast(PosSettingFragment.this.context, PosSettingFragment.this.context.getString(R.string.prd_loaded_successfully));
                            syncPopup.dismiss();
                        } else {
                            pageNumber++;
                            loadProductPage();
                        }
                    } catch (Exception e) {
                        // Any exception in this callback, including the thrown missing-data case
                        // and number parsing failures, ends the sync with the loading error toast;
                        // products collected on earlier pages are not saved.
                        Log.d("res", "Error occured");
                        e.printStackTrace();
                        AppUtils.showStyledToast(PosSettingFragment.this.context, PosSettingFragment.this.context.getString(R.string.loading_data_error_msg));
                        syncPopup.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures before the request is sent, such as unreadable store info, and
            // reports them with the user info error toast.
            e.printStackTrace();
            AppUtils.showStyledToast(PosSettingFragment.this.context, getResources().getString(R.string.user_info_error_msg));
            syncPopup.dismiss();
        }
    }

    /**
     * Posts the credentials to the login endpoint and, on success, replaces the stored user record
     * with the reply. The callbacks close loginPopup alongside their toasts; that field refers to
     * the popup created by the syncConfigs call that led here.
     */
    private void sendLogin(Context context, String url, JSONObject params) {
        try {
            new ApiRequest(context, url, "POST", params, new JsonCallback() {
                @Override
                public void onError(Exception error) {
                    Log.e("oncalled", "onFailure: ", error);
                    loginPopup.dismiss();
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject result) {
                    Log.d("oncalled", "onSuccess: " + result.toString());
                    try {
                        Log.d("LOGINRES", result.toString());
                        // configs must be present, otherwise the JSONException reaches the last
                        // catch and is reported as invalid credentials. Within it, a missing
                        // customer_required or price_editable key skips saving price_editable but
                        // lets the login continue.
                        JSONObject configs = result.getJSONObject("configs");
                        try {
                            String is_customer_requires = configs.getString("customer_required");

                            // price_editable is written as a string to the MY_PREFS_NAME shared
                            // preferences; apply() updates the in-memory values at once and writes
                            // to disk in the background.
                            SharedPreferences sharedPref = context.getSharedPreferences(
                                    "MY_PREFS_NAME",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            String price_editable = configs.getString("price_editable");
                            editor.putString("price_editable",price_editable);
                            editor.apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (result.getBoolean("success")) {
                            // On success the reply's data.location_id is replaced with the one
                            // from the currently stored user, so the location already held on the
                            // device is kept; this throws if the stored user or its data lacks
                            // location_id, which the catch below reports as invalid credentials.
                            result.getJSONObject("data").remove("location_id");
                            result.getJSONObject("data").put("location_id", PrefsStore.getUser(context).getJSONObject("data").getString("location_id"));
                            // The credentials from the request are added to the reply, along with
                            // isLoggedIn true and isInbuiltPrinter 0, so the whole object passed
                            // to setUser carries them.
                            result.put("username", params.getString("username"));
                            result.put("pwd", params.getString("pwd"));
                            try{
                                result.remove("isLoggedIn");
                                result.put("isLoggedIn", true);
                                result.remove("isInbuiltPrinter");
                                result.put("isInbuiltPrinter", "0");
                            }catch (JSONException e){
                                e.printStackTrace();
                                return;
                            }
                            // setUser's boolean result selects the success toast or the storage
                            // error toast.
                            if(PrefsStore.setUser(context, result)) {
                                AppUtils.showToast(context, context.getResources().getString(R.string.config_synced_successful_msg));
                                loginPopup.dismiss();
                            } else {
                                loginPopup.dismiss();
                                AppUtils.showStyledToast(context, context.getResources().getString(R.string.setting_store_error_msg));
                            }
                        } else {
                            // success false from the server is reported as an invalid username or
                            // password.
                            loginPopup.dismiss();
                            AppUtils.showStyledToast(context, context.getResources().getString(R.string.invalid_user_pwd_msg));
                        }
                    } catch (JSONException e) {
                        loginPopup.dismiss();
                        e.printStackTrace();
                        AppUtils.showStyledToast(context, context.getResources().getString(R.string.invalid_user_pwd_msg));
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while constructing the request and reports them with the generic
            // error toast.
            Log.e("oncalled", "displayServer: error:", e);
            loginPopup.dismiss();
            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
        }
    }

    /**
     * Refreshes the user's configs by logging in again with the stored credentials. A new loader
     * popup is created on each call and shown at the top of the clicked view's window before the
     * request, and loginPopup then refers to this newest one, which the login callbacks close.
     */
    public void syncConfigs(View view) {
        View loginLoader = this.layoutInflater.inflate(R.layout.loader, null);
        TextView loadingText = loginLoader.findViewById(R.id.loading_message);
        loadingText.setText(getResources().getString(R.string.loading));
        loginPopup = new PopupWindow(loginLoader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        loginPopup.showAtLocation(view, Gravity.TOP, 0, 0);

        try {
            JSONObject params = new JSONObject();
            // Username, password and store code come from AppUtils; the request body holds exactly
            // these three fields.
            params.put("username", AppUtils.getUsername(this.context));
            params.put("pwd", AppUtils.getPassword(this.context));
            params.put("storecode", AppUtils.getStoreCode(this.context));
            // the password is kept out of the log
            Log.d("oncalled", "onSuccess: " + params.optString("username"));
            // The login URL is the stored store info's data.url with api/user/login appended
            // directly, so the base must already end with a slash for the path to be well formed.
            JSONObject storeData = PrefsStore.getStoreInfo(this.context).getJSONObject("data");
            String url = storeData.getString("url") + "api/user/login";
            Log.d("SignInUrl", "onSignInPressed: " + url);
            sendLogin(this.context, url, params);
            return;
        } catch (Exception e) {
            // Any failure reading credentials or store info closes the popup and shows the invalid
            // credentials toast without sending a request.
            e.printStackTrace();
            loginPopup.dismiss();
            AppUtils.showStyledToast(this.context, getResources().getString(R.string.invalid_user_pwd_msg));
            return;
        }
    }

}
