/*
 * Shows a sales report with a date range and a payment-type filter. In online mode it loads
 * invoices from the store server one page at a time; in offline mode it shows the unsynced sales
 * stored on the device. Results go to SalesReportAdapter, whose change callback onInvoicesChanged
 * recomputes the rounded total, cash and card figures. Several fields are static (context,
 * adapter, root view, inflater, loader popup) so that the static printInvoice can either print a
 * local order directly or fetch an online order by number, rebuild it against the local product
 * store and print it. The shown orders can be exported to a CSV file under external storage once
 * storage permissions are granted.
 */
package com.fenbetia.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galla.app.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.ActivityPrinterConfig;

import app.database.ProductStore;
import app.database.SaleDao;
import app.model.LineItem;
import app.model.Order;
import app.model.Product;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.CsvWriter;
import app.util.PaginationScrollListener;
import app.util.PrefsStore;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the swipe-to-refresh listener, so pulling down restarts paging from page one, and as the
 * adapter's change listener, so the summary totals follow every change in the list.
 */
public class SalesReportFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SalesReportAdapter.OnInvoicesChangedListener {
    /**
     * Set in onAttach and replaced on each attach. The static printing path, every toast and all
     * resource lookups read it, so it must be set before any of them run.
     */
    public static Context context;
    /**
     * Handed to the adapter when the view is created, then replaced by the invoice list reported
     * to onInvoicesChanged whenever that list is not empty.
     */
    private static List<SalesOrder> orders;
    private static SalesReportAdapter salesAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView startDateText, endDateText;
    /**
     * Either "ONLINE" or "OFFLINE", switched by the switch in onCreateView. It decides whether
     * filterByPayment reloads from the server or from the local store, and whether scrolling may
     * request more pages.
     */
    String salesSource;

    private static RecyclerView recyclerView;
    private static LayoutInflater layoutInflater;
    /**
     * Paging state: pageNumber starts at 1, is reset by onRefresh and is increased by the scroll
     * listener. reachedEnd is set once a page with rows reaches totalCount or a later page comes
     * back empty. totalCount starts at 10 and is overwritten by the server's sales_count. loading
     * is set before a next-page request and cleared on each response path.
     */
    private int pageNumber = 1;
    private boolean reachedEnd = false;
    private int totalCount = 10;
    private boolean loading=false;
    /**
     * Sent as from_date and to_date. onActivityResult parses both with the pattern dd/MM/yyyy
     * before deciding whether to reload.
     */
    private String startDate,endDate;
    private Spinner transactionTypeSpinner;
    /**
     * Holds "all" or one of CASH, CARD, UPI or WALLET. Online it is sent as salestype; offline it
     * is matched exactly against each order's payment type.
     */
    String paymentFilter = "all";
    private Button csvConverterButton;
    private static View fragmentView;
    private TextView totalSaleText;
    private TextView cashSaleText;
    private TextView cardSaleText;
    private static PopupWindow loaderPopup;
    private com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;
    /**
     * The list that CSV export writes. A first page or an offline load replaces it, and each later
     * online page appends to it, so an export covers every page loaded so far.
     */
    private List<SalesOrder> displayedOrders = new ArrayList<>();
    /**
     * Static and written by exportCsv before the file is opened; the success toast in the export
     * dialog reads it to show where the file went.
     */
    private static String savedFilePath;

    /**
     * Builds the file-name dialog. The name field is prefilled from AppUtils.buildSalesReportName
     * and read again when the create button is clicked, so the user's edits are used. An empty
     * name only shows a toast. Any other name is passed to exportCsv, which appends ".csv", and
     * the toast then reports either the saved path or the failure.
     */
    private void showExportCsvDialog(final Context mContext) {
        //Creating dialog box
        final EditText nameField;
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        String fileName = AppUtils.buildSalesReportName();
        Log.d("file", fileName);
        TextView textView = new TextView(mContext);
        textView.setText(getResources().getString(R.string.file_name_enter));
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setPadding(10, 20, 10, 20);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        // add a custom title
        alert.setCustomTitle(textView);

        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(30, 20, 30, 20);

        nameField = new EditText(mContext);
        nameField.setText(fileName);
        nameField.setLayoutParams(lp);
        nameField.setGravity(Gravity.TOP | Gravity.LEFT);
        nameField.setBackgroundResource(R.drawable.border_grey_body_transparent);
        nameField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_insert_drive_file_24, 0, 0, 0);
        nameField.setLines(1);
        nameField.setMaxLines(1);
        container.addView(nameField, lp);
        alert.setView(container);

        alert.setPositiveButton(getResources().getString(R.string.file_create_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String filename = nameField.getText().toString();
                // Only the exact empty string is refused; a name made of spaces passes and becomes
                // the file name as typed.
                if (filename.equals("")) {
                    AppUtils.showStyledToast(mContext,getResources().getString(R.string.file_name_can_not_be_empty));
                } else {
                    // exportCsv sets savedFilePath before it writes, so the toast on the next line
                    // shows this file's path.
                    if (exportCsv(filename, displayedOrders)) {
                    // Showing a toast for display
                        AppUtils.showToast(mContext,getResources().getString(R.string.file_saved) + " at " + savedFilePath);
                } else {
                    AppUtils.showStyledToast(mContext,getResources().getString(R.string.file_not_saved));
                }
            }
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.file_cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }


    /**
     * Shows the current dates and makes each label open a DatePickerFragment. Both pickers target
     * this fragment with request code 11, so the chosen date comes back through onActivityResult.
     * The "header" argument differs between the two, and onActivityResult takes the start date
     * from the "selectedDate" extra and the end date from "selectedEndDate".
     */
    private void setupDateFields() {
        startDateText = fragmentView.findViewById(R.id.startDate);
        endDateText = fragmentView.findViewById(R.id.endDate);
        startDateText.setText(startDate);
        endDateText.setText(endDate);

        // The cast requires the host activity to be an AppCompatActivity; any other host throws
        // ClassCastException when the view is created.
        final FragmentManager fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();

        startDateText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DatePickerFragment newFragment = new DatePickerFragment();
                Bundle bundle = new Bundle();
                bundle.putString("header", "startDate");
                newFragment.setArguments(bundle);
                // Request code 11 must match the check at the top of onActivityResult, or the
                // chosen date is ignored.
                newFragment.setTargetFragment(SalesReportFragment.this, 11);
                newFragment.show(fragmentManager, "datePicker");
            }
        });

        endDateText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DatePickerFragment newFragment = new DatePickerFragment();
                Bundle bundle = new Bundle();
                bundle.putString("header", "endDate");
                newFragment.setArguments(bundle);
                newFragment.setTargetFragment(SalesReportFragment.this, 11);
                newFragment.show(fragmentManager, "endDatePicker");
            }
        });
    }

    /**
     * Posts the query and fills the adapter from the reply. A first page clears the list before
     * rows are added; a later page appends. A network error, an unsuccessful reply, a JSON error
     * or a failure to start the request each clear the list, reset loading and show a toast. All
     * but the last also stop the refresh indicator.
     */
    private void fetchSales(final Context context, String apiUrl, JSONObject params) {
        Log.d("oncalled",params.toString());
        // On page one the loading footer is shown at once; later pages already show it from the
        // previous response.
        if(pageNumber==1){
            salesAdapter.showLoadingFooter();
        }
        try {
            // The request uses the static context, while toasts in the callbacks use the context
            // passed in.
            new ApiRequest(SalesReportFragment.context, apiUrl, "POST", params, new JsonCallback() {
                @Override
                public void onError(Exception error) {
                    Log.e("oncalled", "onFailure: ", error);
                    loading=false;
                    swipeRefreshLayout.setRefreshing(false);
                    salesAdapter.clearInvoices();
                    AppUtils.showStyledToast(context,context.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());
                        // Clearing here, before parsing, makes a refresh replace the rows rather
                        // than add to them. The same clear also happens when the reply is
                        // unsuccessful.
                        if (pageNumber == 1) {
                            salesAdapter.clearInvoices();
                        }
                        try {
                            if (response.getBoolean("success")) {
                                // A JSON null comes back from getString as the text "null", so it
                                // keeps the previous totalCount instead of breaking the parse.
                                if (response.has("sales_count") && !response.getString("sales_count").equals("null")) {
                                    totalCount = Integer.parseInt(response.getString("sales_count"));
                                }
                                if (response.getJSONArray("data").length() > 0) {
                                    final List<SalesOrder> newInvoices = new ArrayList<>();
                                    for (int n = 0; n < response.getJSONArray("data").length(); n++) {
                                        Log.d("JSONReponse", String.valueOf(response.getJSONArray("data").getJSONObject(n)));
                                        JSONObject object = response.getJSONArray("data").getJSONObject(n);
                                        SalesOrder order = new SalesOrder();

                                        // If invoice_date cannot be parsed, the row keeps the
                                        // current time as its date and is still listed.
                                        Date convertedDate = new Date();
                                        try {
                                            convertedDate = AppUtils.parseShortDate(object.getString("invoice_date"));
                                            Log.d("newDateString", "convertedDate" + convertedDate.toString());

                                        } catch (ParseException e) {
                                            Log.d("newDateString", "convertedDate");
                                            e.printStackTrace();
                                        }
                                        order.setInvoiceNumber(object.getString("invoice_no"));
                                        // Marking the order "ONLINE" makes printInvoice fetch it
                                        // again by number instead of printing this partial object.
                                        order.setPrintHeader("ONLINE");
                                        order.setOrderDate(convertedDate);
                                        // Amounts arrive as strings and are converted:
                                        // payment_amount becomes the grand total and bill_amount
                                        // the subtotal. The customer-name field carries
                                        // transaction_status.
                                        order.setGrandTotal(Double.valueOf(object.getString("payment_amount")));
                                        order.setPaymentType(object.getString("payment_type"));
                                        order.setSubtotal(Double.valueOf(object.getString("bill_amount")));
                                        order.setCustomerName(object.getString("transaction_status"));
                                        newInvoices.add(order);
                                    }
                                    // For a later page, the footer is removed before the rows are
                                    // appended so that it ends up below them, and displayedOrders
                                    // grows by the same rows.
                                    if (pageNumber != 1) {
                                        salesAdapter.removeLoadingFooter();
                                        salesAdapter.appendInvoices(newInvoices);
                                        displayedOrders.addAll(newInvoices);
                                        // The refresh indicator is turned off here when a page
                                        // with rows arrives.
                                        swipeRefreshLayout.setRefreshing(false);
                                    } else {
                                        salesAdapter.removeLoadingFooter();
                                        salesAdapter.appendInvoices(newInvoices);
                                        // On the first page, displayedOrders is replaced by this
                                        // page's list itself.
                                        displayedOrders = newInvoices;
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                    // Example: with sales_count 5, page 2 shows the footer again
                                    // so scrolling can ask for page 3, while page 5 sets
                                    // reachedEnd and no footer is shown.
                                    if (pageNumber < totalCount) {
                                        salesAdapter.showLoadingFooter();

                                    } else {
                                        reachedEnd = true;

                                    }
                                    loading = false;
                                } else {
                                    // An empty first page clears the list, while an empty later
                                    // page keeps the loaded rows and ends paging.
                                    if (pageNumber != 1) {
                                        salesAdapter.removeLoadingFooter();
                                        reachedEnd = true;
                                    } else {
                                        salesAdapter.clearInvoices();
                                    }
                                    loading=false;
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            } else {
                                // The server's "msg" text is shown as the reason. If that key is
                                // missing, getString throws and the JSON catch below clears the
                                // list instead.
                                AppUtils.showStyledToast(context,response.getString("msg"));
                                loading=false;
                                swipeRefreshLayout.setRefreshing(false);
                                salesAdapter.clearInvoices();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loading=false;
                            swipeRefreshLayout.setRefreshing(false);
                            salesAdapter.clearInvoices();
                        }
                    }
            });
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:" ,e);
            loading=false;
            salesAdapter.clearInvoices();
            AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
        }
    }
    /**
     * Builds the request body from the stored user and store info: location from the user's
     * "data.location_id", plus the date range, the page number and the payment filter. The store's
     * base "url" has "api/sales/fetchorders" appended with no separator added. A JSONException
     * from missing stored keys is only printed, so no request is sent and the refresh indicator
     * keeps its state.
     */
    private void requestSalesPage(String payment_mode){
        JSONObject userDetails = PrefsStore.getUser(context);
        JSONObject object = new JSONObject();
        try {
            JSONObject data = userDetails.getJSONObject("data");
            Log.d("doApiCall", data.toString());

            object.put("location", data.getString("location_id"));
            object.put("from_date",startDate);
            object.put("to_date", endDate);
            object.put("pageseq", pageNumber);
            object.put("salestype", payment_mode);

            Log.d("doApiCall",object.toString());

            String prefArray = PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url");
            String apiUrl = prefArray + "api/sales/fetchorders";
            fetchSales(context, apiUrl,object);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the filter and then reloads from the current source. Offline, the local list is
     * filtered synchronously; online, onRefresh restarts paging from page one with the new filter.
     */
    private void filterByPayment(String paymentType) {
        paymentFilter = paymentType;
        if (salesSource.equalsIgnoreCase("OFFLINE")) {
            loadOfflineSales();
        } else {
            onRefresh();

        }
    }

    /**
     * Fetches one order by number and reprints it. It shows a full-screen loader over fragmentView
     * and posts "orderno" to api/sales/loadorder. It then builds a new SalesOrder whose products
     * come from the local ProductStore, with promotion rules and sold prices applied, and sends it
     * to ActivityPrinterConfig.printOrder. Each path that ends the request dismisses the loader.
     * It depends on onCreateView having set layoutInflater and fragmentView.
     */
    private static void printOrderByNumber(final String invoiceNumber) {
        //Show Loader
        View customView = layoutInflater.inflate(R.layout.loader, null);
        ((TextView) customView.findViewById(R.id.loading_message)).setText(context.getResources().getString(R.string.loading));
        // The last argument makes the popup focusable, so it takes touches while the request runs.
        loaderPopup = new PopupWindow(
                customView,
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT,
                true
        );
        loaderPopup.showAtLocation(fragmentView, Gravity.TOP, 0, 0);
        try {
            String prefArray = PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url");
            String apiUrl = prefArray + "api/sales/loadorder";
            JSONObject param = new JSONObject();
            param.put("orderno", invoiceNumber);
            new ApiRequest(SalesReportFragment.context, apiUrl, "POST", param, new JsonCallback() {
                @Override
                public void onError(Exception error) {
                    loaderPopup.dismiss();
                    AppUtils.showStyledToast(context,context.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        if (response.getBoolean("success")) {
                            // oldOrder holds the sale exactly as the server returned it. newOrder
                            // is rebuilt with only the invoice number, the return-sale id, the
                            // customer phone and the re-priced products.
                            SalesOrder oldOrder = new SalesOrder();
                            oldOrder.loadFromJson(response);
                            oldOrder.setInvoiceNumber("# " + invoiceNumber);
                            SalesOrder newOrder = new SalesOrder();
                            newOrder.setInvoiceNumber("# " + invoiceNumber);
                            newOrder.setReturnSaleId(oldOrder.getReturnSaleId());
                            if (response.getJSONObject("customer").getString("phone_number") != null) {
                                newOrder.setCustomerPhone(response.getJSONObject("customer").getString("phone_number"));
                            }
                            for (Product oldProduct : oldOrder.getCartItems()) {
                                // Looks up the product by id first. If that fails, it falls back
                                // to a barcode lookup using the sold item's description.
                                Order product = ProductStore.getProductById(context, oldProduct.getProductId());
                                if (product == null) {
                                    product = ProductStore.getProductByBarcode(context, oldProduct.getDescription());
                                }
                                if (product != null) {
                                    List<LineItem> lineItems = new ArrayList<LineItem>();
                                    Map<Integer, String> categoryIdRuleId = new HashMap<Integer, String>();
                                    Map<Integer, String> productIdRuleId = new HashMap<Integer, String>();
                                    // True only when the reply has a non-null "rules" value. That
                                    // value is read as one object, so each product gets at most
                                    // one candidate rule.
                                    boolean isRuleArrayNullOrEmpty = response.has("rules") && !response.isNull("rules");
                                    if (isRuleArrayNullOrEmpty) {
                                        try {
                                            // Taking out object.
                                            JSONObject rule = response.getJSONObject("rules");

                                            // The rule's fields are copied into LineItem setters
                                            // as strings. rule_id goes into productId, and the
                                            // matching below compares it with the rule ids stored
                                            // in the two maps. Any missing key throws, which
                                            // leaves lineItems empty, so no rule applies to this
                                            // product.
                                            LineItem lineProducts = new LineItem();
                                            lineProducts.setProductId(rule.getString("rule_id"));
                                            lineProducts.setProductName(rule.getString("type_id"));
                                            lineProducts.setSku(rule.getString("qty_buy"));
                                            lineProducts.setImageUrl(rule.getString("qty_get"));
                                            lineProducts.setTitle(rule.getString("amt_spend"));
                                            lineProducts.setQuantityUnit(rule.getString("percentoff"));
                                            lineProducts.setBrand(rule.getString("flatoff"));
                                            lineProducts.setNotes(rule.getString("is_multiple_range"));
                                            lineProducts.setSize(rule.getString("amt_range"));
                                            lineProducts.setVariantLabel(rule.getString("flat_off_range"));
                                            lineProducts.setPackaging(rule.getString("percent_off_range"));
                                            lineProducts.setBarcode(rule.getString("apply_as_coupon"));
                                            lineProducts.setShipping(rule.getString("is_multiple_qty"));
                                            lineProducts.setWarehouse(rule.getString("qty_range"));
                                            lineProducts.setStatus(rule.getString("priority"));
                                            lineProducts.setThumbnail(rule.getString("apply_rule_on"));
                                            Boolean active = false;

                                            // The rule is marked to apply to every product only
                                            // when it lists no items and no categories.
                                            if (rule.getJSONArray("items").length() == 0 && rule.getJSONArray("category_ids").length() == 0) {
                                                active = true;
                                            }
                                            lineProducts.setActive(active);


                                            // Maps each listed product id and category id to the
                                            // rule id. All entries come from one rule, so a
                                            // repeated id just writes the same value again.
                                            for (int i = 0; i < rule.getJSONArray("items").length(); i++) {
                                                productIdRuleId.put(rule.getJSONArray("items").getInt(i), rule.getString("rule_id"));
                                            }
                                            for (int i = 0; i < rule.getJSONArray("category_ids").length(); i++) {
                                                categoryIdRuleId.put(rule.getJSONArray("category_ids").getInt(i), rule.getString("rule_id"));
                                            }
                                            lineItems.add(lineProducts);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Set here with the candidate rule; it is replaced below by
                                    // the list of rules that actually matched.
                                    product.setLineItems(lineItems);

                                    //check if any rule is applied to the product
                                    List<LineItem> ruleAppliedOnProduct = new ArrayList<LineItem>();
                                    try {
                                        // length() counts the keys of the rules object, so an
                                        // empty object skips matching and leaves
                                        // ruleAppliedOnProduct empty.
                                        if (isRuleArrayNullOrEmpty && response.getJSONObject("rules").length() > 0) {
                                            boolean hasCategoryRule = false;
                                            boolean hasProductRule = false;
                                            boolean hasAllProductRule = false;

                                            for (int x = 0; x < lineItems.size(); x++) {
                                                LineItem lineItem = lineItems.get(x);

                                                for (Map.Entry<Integer, String> rules : categoryIdRuleId.entrySet()) {
                                                    Integer categoryId = rules.getKey();
                                                    String ruleId = rules.getValue();
                                                    // XOR of two ints is zero exactly when they are
                                                    // equal. For example, 7 ^ 7 is 0 but 7 ^ 5 is 2, so
                                                    // this tests whether the category id equals
                                                    // product.getStatusCode() and the rule ids agree.
                                                    if ((categoryId ^ product.getStatusCode()) == 0 && ruleId.equals(lineItem.getProductId())) {
                                                        ruleAppliedOnProduct.add(lineItem);
                                                        hasCategoryRule = true;
                                                    }
                                                }

                                                for (Map.Entry<Integer, String> rules : productIdRuleId.entrySet()) {
                                                    Integer productId = rules.getKey();
                                                    String ruleId = rules.getValue();
                                                    // The same equality test against product.getOrderId,
                                                    // for rules that list specific items.
                                                    if ((productId ^ product.getOrderId()) == 0 && ruleId.equals(lineItem.getProductId())) {
                                                        ruleAppliedOnProduct.add(lineItem);
                                                        hasProductRule = true;
                                                    }
                                                }

                                                // A rule with no items and no categories is added
                                                // for every product, whatever its category or id.
                                                if (lineItem.getActive()) {
                                                    ruleAppliedOnProduct.add(lineItem);
                                                    hasAllProductRule = true;
                                                }
                                            }
                                            if (hasCategoryRule || hasProductRule || hasAllProductRule) {
                                                Log.d("ruleApplied", " product name: " + product.getEmail() + "hasCategoryRule: " + hasCategoryRule + " hasProductRule: " + hasProductRule + " hasAllProductRule: " + hasAllProductRule);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.d("errOR", "onSuccess: " + e.toString());
                                    }
                                    // The product keeps only the rules that matched, or an empty
                                    // list when none did.
                                    product.setLineItems(ruleAppliedOnProduct);
                                    // The sold item's minimum quantity goes into the version
                                    // field, and a missing value clears it instead of keeping the
                                    // catalogue's value.
                                    if (oldProduct.getMinQuantity() != null) {
                                        product.setVersion(oldProduct.getMinQuantity());
                                    } else {
                                        product.setVersion(null);
                                    }
                                    // Margin is copied into amountPaid only when present;
                                    // otherwise the catalogue's value stays.
                                    if (oldProduct.getMargin() != null) {
                                        product.setAmountPaid(oldProduct.getMargin());
                                    }
                                    //check if the price changed and update it
                                    try {
                                        // Prices are compared with Double.compare, so -0.0 and 0.0
                                        // differ and NaN equals NaN. Equal prices leave the
                                        // catalogue values alone. A higher or lower stored price
                                        // both copy the sold price into shipping cost and tax, and
                                        // take the subtotal from the old product's weight.
                                        if (Double.compare(oldProduct.getPrice(), product.getShippingCost()) == 0) {
                                        } else if (Double.compare(oldProduct.getPrice(), product.getShippingCost()) < 0) {
                                            product.setShippingCost(oldProduct.getPrice());
                                            product.setTax(oldProduct.getPrice());
                                            product.setSubtotal(oldProduct.getWeight());
                                        } else {
                                            product.setShippingCost(oldProduct.getPrice());
                                            product.setTax(oldProduct.getPrice());
                                            product.setSubtotal(oldProduct.getWeight());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d("errOR", "onSuccess: " + e.toString());
                                    }
                                }
                                // Each sold item is added with the discount it had in the original
                                // sale.
                                newOrder.addProduct(product,oldProduct.getDiscount());
                            }
                            Log.d("oncalled", "getJson : " + newOrder.toJson().toString());
                            // The print result only decides which toast is shown; the loader is
                            // dismissed either way.
                            boolean isPrintSuccessful = ActivityPrinterConfig.printOrder(context, newOrder);
                            if (isPrintSuccessful) {
                                AppUtils.showToast(context,context.getResources().getString(R.string.bill_generated_msg));
                            } else {
                                AppUtils.showStyledToast(context,context.getResources().getString(R.string.unable_to_print));
                            }
                            loaderPopup.dismiss();

                        } else {
                            // An unsuccessful response, malformed JSON and a sold product no longer
                            // on the device all end in the catch with the invalid invoice message.
                            throw new JSONException("Invalid response");
                        }
                    } catch (Exception e) {
                        // Any exception in the handler, not only the JSONException thrown above,
                        // shows the invalid-invoice message and closes the loader.
                        loaderPopup.dismiss();
                        AppUtils.showStyledToast(context,context.getResources().getString(R.string.invalid_invoice_number_msg));
                    }
                }
            });
        } catch (Exception e) {
            loaderPopup.dismiss();
            AppUtils.showStyledToast(context,context.getResources().getString(R.string.something_went_wrong_error));
        }
    }
    /**
     * Clears the list and reloads the unsynced sales from SaleDao. With filter "all" the whole
     * list is shown; otherwise only orders whose payment type equals the filter exactly, case
     * included. When nothing is stored, the list is emptied and a toast says so. When sales exist
     * but none match the filter, the list is also empty but no toast appears.
     */
    private void loadOfflineSales() {
        salesAdapter.clearInvoices();
        List<SalesOrder> orders = SaleDao.getUnsyncedSales(context);
        if(orders.size()>0)
        {
            List<SalesOrder> filteredOrders = new ArrayList<>();
            if(!paymentFilter.equals("all"))
            {
                for (int i=0; i < orders.size(); i++) {
                    SalesOrder order = orders.get(i);
                    if (order.getPaymentType().equals(paymentFilter)) {
                        filteredOrders.add(order);
                    }
                }
            }
            else
            {
                // The stored list itself is shared with the adapter and with displayedOrders, not
                // copied.
                filteredOrders = orders;
            }
            displayedOrders = filteredOrders;
            salesAdapter.appendInvoices(filteredOrders);
        }
        else
        {
            displayedOrders = new ArrayList<>();
            salesAdapter.appendInvoices(new ArrayList<SalesOrder>());
            AppUtils.showToast(context,getResources().getString(R.string.no_offline_sales_found));
        }

    }

    /**
     * Opens the system details screen for this package so the user can grant storage permission by
     * hand. Request code 101 is not handled in onActivityResult.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }
    /**
     * Asks for confirmation before printing. Orders without a print header are printed as they
     * are. Any header, such as the "ONLINE" set by fetchSales, sends the order through
     * printOrderByNumber so it is rebuilt from the server. The dialog uses the context passed in,
     * while printing and toasts use the static context.
     */
    public static void printInvoice(final Context context, final SalesOrder order) {
        final String invoiceNumber = order.getInvoiceNumber();
        Log.d("orderInvoiceNum", "printInvoice: " + invoiceNumber);
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(context);
        alert.setTitle(context.getResources().getString(R.string.close_app_heading));
        alert.setMessage(context.getResources().getString(R.string.print_msg));
        alert.setPositiveButton(context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if(order.getPrintHeader() == null)
                {
                    boolean isPrintSuccessful = ActivityPrinterConfig.printOrder(SalesReportFragment.context, order);
                    if (isPrintSuccessful) {
                        AppUtils.showToast(SalesReportFragment.context,SalesReportFragment.context.getResources().getString(R.string.bill_generated_msg));
                    } else {
                        AppUtils.showStyledToast(SalesReportFragment.context, SalesReportFragment.context.getResources().getString(R.string.unable_to_print));
                    }
                }
                else
                {
                    printOrderByNumber(invoiceNumber);
                }
            }
        });
        alert.setNegativeButton(context.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * A dialog that cannot be dismissed by tapping outside it. It offers the app settings screen
     * or cancel; shown only when a storage permission is permanently denied.
     */
    private void showPermissionDeniedDialog() {
        //Creating dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.dialog_permission_title));
        builder.setMessage(getString(R.string.dialog_permission_message));

        builder.setPositiveButton(getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openAppSettings();
            }
        }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Writes a folder named galla under the external storage root, created if missing, containing
     * filename plus ".csv". It writes a header row and then one row per order: invoice, formatted
     * date, subtotal and the rounded grand total. For example, subtotal 120.0 and total 149.5
     * become "120.0" and "150". Any IOException returns false.
     */
    private Boolean exportCsv(String filename, List<SalesOrder> orders) {
        File folder = new File(Environment.getExternalStorageDirectory(), "/galla/");
        if (!folder.exists())
            folder.mkdirs();
        File file = new File(folder, filename + ".csv");
        Log.d("exportDir", "saveToInternalStorage:  " + folder.getAbsolutePath());
        // Set before the try block, so after a failure it still holds the path that was attempted.
        savedFilePath = folder.getAbsolutePath() + "/" + filename + ".csv";
        try {
            file.createNewFile();
            CsvWriter csvWrite = new CsvWriter(new FileWriter(file));
            String arrStr[] = {"Invoice", "Order Date", "Sub Total", "Total","Payment Type"};
            csvWrite.writeNext(arrStr);

            for (int n = 0; n < orders.size(); n++) {
                SalesOrder order = orders.get(n);
                String arrStr1[] = {order.getInvoiceNumber(), AppUtils.formatDate(context, order.getOrderDate()), String.valueOf(order.getSubtotal()), String.valueOf(Math.round(order.getGrandTotal())), order.getPaymentType()};
                csvWrite.writeNext(arrStr1);
            }
            csvWrite.close();

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fills the payment-type spinner from R.array.transaction_type. Each selection maps the label
     * to an uppercase filter and reloads through filterByPayment. For example, "Card" becomes
     * "'CARD'" and then filterByPayment("CARD"); any label outside Cash, Card, UPI and Wallet
     * gives "all". Android spinners also report their first selection after layout, which runs a
     * load with that item.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                view.getContext(),
                R.array.transaction_type,
                android.R.layout.simple_spinner_dropdown_item);
        transactionTypeSpinner.setAdapter(adapter);
        transactionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                String paymentType = null;
                if (transactionTypeSpinner.getSelectedItem().toString().equals("Cash")) {
                    paymentType = "'CASH'";
                } else if (transactionTypeSpinner.getSelectedItem().toString().equals("Card")) {
                    paymentType = "'CARD'";
                } else if (transactionTypeSpinner.getSelectedItem().toString().equals("UPI")) {
                    paymentType = "'UPI'";
                } else if (transactionTypeSpinner.getSelectedItem().toString().equals("Wallet")) {
                    paymentType = "'WALLET'";
                }
                if (null != paymentType) {
                    if (paymentType.equals("'CARD'")) {
                        filterByPayment("CARD");
                    } else if (paymentType.equals("'CASH'")) {
                        filterByPayment("CASH");
                    } else if (paymentType.equals("'UPI'")) {
                        filterByPayment("UPI");
                    } else if (paymentType.equals("'WALLET'")) {
                        filterByPayment("WALLET");
                    }
                } else {
                    filterByPayment("all");
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

    }

    /**
     * Sums the rounded grand totals: every order counts toward the total, CASH and CARD orders
     * also toward their own figures, and other types only toward the total. For example, CASH
     * orders of 10.4 and 20.6 give 10 + 21 = 31. An empty list shows all three figures as zero and
     * leaves orders unchanged.
     */
    @Override
    public void onInvoicesChanged(List<SalesOrder> invoices) {
        double salesValue = 0;
        double cashValue = 0;
        double cardValue = 0;
        if(invoices.size()>0)
        {
            // Keeps the adapter's latest non-empty list in the static field.
            orders = invoices;
            for (SalesOrder order : invoices) {
                salesValue = salesValue + Math.round(order.getGrandTotal());
                if (order.getPaymentType().equals("CASH")) {
                    cashValue = cashValue + Math.round(order.getGrandTotal());
                } else if (order.getPaymentType().equals("CARD")) {
                    cardValue = cardValue + Math.round(order.getGrandTotal());
                }
            }
            // The sums are already whole numbers, so the outer Math.round only turns them back
            // into a Double for formatting.
            totalSaleText.setText(context.getResources().getString(R.string.sales_total_txt) + " " + AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(salesValue)), context));
            cashSaleText.setText(context.getResources().getString(R.string.sales_cash_txt) + " " + AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(cashValue)), context));
            cardSaleText.setText(context.getResources().getString(R.string.sales_card_txt) + " " + AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(cardValue)), context));
        }
        else
        {
            totalSaleText.setText(context.getResources().getString(R.string.sales_total_txt) + " " + AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(salesValue)), context));
            cashSaleText.setText(context.getResources().getString(R.string.sales_cash_txt) + " " + AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(cashValue)), context));
            cardSaleText.setText(context.getResources().getString(R.string.sales_card_txt) + " " + AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(cardValue)), context));
        }

    }

    /**
     * Resets paging to page one, clears the end flag and the list, and requests the first page
     * with the current filter. Swipe-to-refresh and every online filter change both come through
     * here.
     */
    @Override
    public void onRefresh() {
        pageNumber = 1;
        reachedEnd = false;
        salesAdapter.clearInvoices();
        requestSalesPage(paymentFilter);
    }

    /**
     * Handles dates from the pickers (request code 11). Each extra that is present replaces its
     * date, and both labels are updated. If the start is after the end, a toast is shown and
     * nothing is reloaded. If the start is before the end, the stored filter is reapplied. If they
     * are equal, the filter is derived again from the spinner. A parse failure is swallowed, so
     * the labels change but no reload happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {

                if(data.getStringExtra("selectedDate")!=null){
                    startDate = data.getStringExtra("selectedDate");
                }
                if(data.getStringExtra("selectedEndDate")!=null){
                    endDate = data.getStringExtra("selectedEndDate");
                }
                startDateText.setText(startDate);
                endDateText.setText(endDate);

                // Parsing uses dd/MM/yyyy; a date string in any other form throws and ends in the
                // empty catch below.
                SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
                try {
                    Date startDate_format=sdf.parse(startDate);
                    Date endDate_format = sdf.parse(endDate);
                    if(startDate_format.compareTo(endDate_format)>0){
                        AppUtils.showStyledToast(context,getResources().getString(R.string.valid_end_date));
                        Log.d("datesMsg", "dates difference is false");
                    }
                    else if(startDate_format.compareTo(endDate_format)<0){
                        Log.d("datesMsg", "dates difference is True");
                        filterByPayment(paymentFilter);
                    }
                    else if(startDate_format.compareTo(endDate_format)==0){
                        Log.d("datesMsg", "Both dates are equal");
                        // Same mapping as the spinner listener: the label becomes a quoted code
                        // and then the bare uppercase filter, with "all" for any other label.
                        String paymentType = null;
                        if (transactionTypeSpinner.getSelectedItem().toString().equals("Cash")) {
                            paymentType = "'CASH'";
                        } else if (transactionTypeSpinner.getSelectedItem().toString().equals("Card")) {
                            paymentType = "'CARD'";
                        } else if (transactionTypeSpinner.getSelectedItem().toString().equals("UPI")) {
                            paymentType = "'UPI'";
                        } else if (transactionTypeSpinner.getSelectedItem().toString().equals("Wallet")) {
                            paymentType = "'WALLET'";
                        }
                        if (null != paymentType) {
                            if (paymentType.equals("'CARD'")) {
                                filterByPayment("CARD");
                            } else if (paymentType.equals("'CASH'")) {
                                filterByPayment("CASH");
                            } else if (paymentType.equals("'UPI'")) {
                                filterByPayment("UPI");
                            } else if (paymentType.equals("'WALLET'")) {
                                filterByPayment("WALLET");
                            }
                        } else {
                            filterByPayment("all");
                        }
                    }

                } catch (Exception ignored) {
                }

            }
        }
    }

    /**
     * Stores the attaching context in the static field, replacing any earlier one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        SalesReportFragment.context = context;
    }

    /**
     * Starts Crashlytics logging and attaches a fixed user id and custom key to crash reports.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Firebase Crashlytics implemented
        crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");

        // Firebase Crashlytics.
        crashlytics.setUserId("id-99999");
        crashlytics.setCustomKey("Email","user@mail.example");

    }

    /**
     * Inflates the layout and wires up every control. The host must be an ActivityContent, because
     * the header title and header visibility are set through it. Both dates start as today, the
     * adapter is created with this fragment as its change listener, and the refresh indicator is
     * turned on. No request is made here; loading starts from the spinner selection or from a user
     * action.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {

        // Saved statically because printOrderByNumber inflates the loader layout with it.
        layoutInflater = inflater;
        fragmentView = inflater.inflate(R.layout.fragment_sales_record, container, false);
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.sales_fragment_heading));
        ((ActivityContent) getActivity()).hidePosHeader();
        LinearLayout linear_layout = fragmentView.findViewById(R.id.table_content_container);
        transactionTypeSpinner = fragmentView.findViewById(R.id.transaction_type_spinner);
        totalSaleText = fragmentView.findViewById(R.id.total_sale_price);
        cashSaleText = fragmentView.findViewById(R.id.total_sale_cash_price);
        cardSaleText = fragmentView.findViewById(R.id.total_sale_card_price);
        orders = new ArrayList<>();
        salesSource = "ONLINE";
        // Both ends of the range are today, so the first query covers only the current day.
        endDate = AppUtils.formatDate(context, new Date());
        startDate = AppUtils.formatDate(context, new Date());
        setupDateFields();
        Log.d("DateTAG", "onCreateView: " + startDate);
        // Implementing dynamic table view
        swipeRefreshLayout = fragmentView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = fragmentView.findViewById(R.id.sales_record_recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets the same list object stored in orders, along with this fragment as its
        // change listener.
        salesAdapter = new SalesReportAdapter(context, orders, this);
        //Set adapter to recycler view.
        recyclerView.setAdapter(salesAdapter);
        // Scrolling near the end asks for the next page only in online mode. It sets loading,
        // increases pageNumber and requests that page with the current filter.
        recyclerView.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {

            @Override
            public boolean isLoading() {
                return reachedEnd;
            }

            @Override
            public boolean isLastPage() {
                return loading;
            }

            @Override
            protected void loadMoreItems() {
                // Offline sales are loaded in one go, so there are no further pages to request.
                if (salesSource.equalsIgnoreCase("ONLINE")) {
                    loading = true;
                    pageNumber = pageNumber + 1;
                    requestSalesPage(paymentFilter);
                }
            }
        });
        swipeRefreshLayout.setEnabled(true);
        // The indicator starts on and is cleared by fetchSales when a response arrives.
        swipeRefreshLayout.setRefreshing(true);

        Switch fetchSalesSwitch = fragmentView.findViewById(R.id.fetchSalesSwitch);
        // Checked means offline: refresh is turned off and disabled. Unchecked means online:
        // refresh is enabled with the indicator on. Either way the current filter is reapplied so
        // the list reloads from the new source.
        fetchSalesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.d("switchValue", "salesOff");
                    salesSource = "OFFLINE";
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    Log.d("switchValue", "salesOn");
                    Log.d("speakOutValue", paymentFilter);

                    salesSource = "ONLINE";
                    swipeRefreshLayout.setEnabled(true);
                    swipeRefreshLayout.setRefreshing(true);
                }
                filterByPayment(paymentFilter);

            }
        });
        // Export button click: save the shown sales to CSV
        csvConverterButton = fragmentView.findViewById(R.id.csv_converter);
        csvConverterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
               // Export is offered only when rows are shown. Dexter requests read and write
               // external storage. When both are granted, the name dialog opens; when either is
               // permanently denied, the settings dialog opens instead; a rationale request just
               // continues the permission flow.
               if(displayedOrders.size()>0) {
                    Dexter.withActivity(getActivity())
                            .withPermissions(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if (report.areAllPermissionsGranted()) {
                                        showExportCsvDialog(context);
                                    }
                                    if (report.isAnyPermissionPermanentlyDenied()) {
                                        showPermissionDeniedDialog();
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }
                            }).check();
                } else {
                    AppUtils.showStyledToast(context,getResources().getString(R.string.no_record_found_to_create_csv));
            }


            }
        });
        return fragmentView;
    }
}
