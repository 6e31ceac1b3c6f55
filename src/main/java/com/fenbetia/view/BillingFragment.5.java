package com.fenbetia.view;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galla.app.R;

import app.adapter.CategoryAdapter;
import app.adapter.ProductAdapter;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.model.Attribute;
import app.model.SalesOrder;
import app.model.ShippingAddress;
import app.database.CategoryDao;
import app.database.SaleDao;
import sync.SyncManager;
import app.util.AppUtils;
import app.util.PrefsStore;

public class BillingFragment extends Fragment implements View.OnClickListener, TextToSpeech.OnInitListener, CategoryAdapter.CategoryListener {
    private static final String LOG_KEY = "oncalled";

    /**
     * These static fields are shared by every instance, so each popup handler below acts on
     * whichever popup was opened last.
     */
    private static View rootView;
    static View popupView;
    private static PopupWindow popupWindow;
    public static Context appContext;
    private static boolean flatDiscount;
    private static Switch toggleSwitch;
    private static TextView flatDiscountHint;
    private static String currentMode;
    private ProductAdapter customerModel;
    private Button submitPrintReceipt;
    private PopupWindow loadingPopup;
    private PopupWindow barcodeLoadingPopup;
    private LayoutInflater inflater;
    private Button checkoutButton;
    private Button holdButton;
    private EditText searchEdit;
    private EditText directDiscountFixedEdit;
    SalesOrder cart;
    private String actionType;
    private String creditNoteNo;


    /**
     * Any open shared popup is dismissed first, so only one full-screen popup is shown at a time.
     */
    private void addNewProduct(View v) {
        if (popupWindow != null)
            popupWindow.dismiss();
        popupView = inflater.inflate(R.layout.popup_new_product, null, false);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

        View popupCancelButton = popupView.findViewById(R.id.popup_cancel_btn_image_view);
        popupCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
            }
        });
        Button createProduct = popupView.findViewById(R.id.save_new_product);
        LinearLayout toolbarTaxSpinnerProductAdd = popupView.findViewById(R.id.toolbar_tax_spinner_prdct_add_layout);
        Spinner taxSpinner = popupView.findViewById(R.id.toolbar_tax_spinner_prdct_add);

        //Get Tax
        JSONArray user;
        String[] taxValues;
        // Both maps are keyed by spinner position, matching the index into taxValues, so the
        // selected position finds the group id and its rate.
        HashMap<Integer, String> taxIds = new HashMap<>(), taxRates = new HashMap<>();
        // Starts as an empty array so that if reading "tax_group" throws, the length check below
        // sees 0 and hides the tax spinner.
        user = new JSONArray();
        try {
            user = PrefsStore.getUser(appContext).getJSONArray("tax_group");
            taxValues = new String[user.length()];
            for (int i = 0; i < user.length(); i++) {
                JSONObject dataObject = user.getJSONObject(i);
                taxIds.put(i, dataObject.getString("id"));
                taxValues[i] = dataObject.getString("group_name");
                taxRates.put(i, dataObject.getString("taxrate"));
            }
            ArrayAdapter<String> taxAdapter = new ArrayAdapter(appContext, android.R.layout.simple_spinner_item, taxValues);
            taxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            taxSpinner.setAdapter(taxAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (user.length() > 0) {
            taxSpinner.setVisibility(View.VISIBLE);
            toolbarTaxSpinnerProductAdd.setVisibility(View.VISIBLE);
        } else {
            taxSpinner.setVisibility(View.GONE);
            toolbarTaxSpinnerProductAdd.setVisibility(View.GONE);
        }
        //Category data
        LinearLayout toolbarCategorySpinnerProductAdd = popupView.findViewById(R.id.toolbar_category_spinner_prdct_add_layout);
        Spinner categorySpinner = (Spinner) popupView.findViewById(R.id.toolbar_category_spinner_prdct_add);
        List<Attribute> categories = CategoryDao.queryCategories(appContext, null, null);

        String[] catData = new String[categories.size()];
        HashMap<Integer, String> catIds = new HashMap<>();
        try {
            for (int i = 0; i < categories.size(); i++) {
                // The category spinner position maps to the value of getQuantity() as a string.
                // This is the category value sent when saving.
                catIds.put(i, String.valueOf(categories.get(i).getQuantity()));
                catData[i] = categories.get(i).getKey();
            }
            ArrayAdapter<String> cateAdapter = new ArrayAdapter<>(appContext,
                    android.R.layout.simple_spinner_item, catData);
            cateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(cateAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (categories.size() > 0) {
            categorySpinner.setVisibility(View.VISIBLE);
            toolbarCategorySpinnerProductAdd.setVisibility(View.VISIBLE);
        } else {
            categorySpinner.setVisibility(View.GONE);
            toolbarCategorySpinnerProductAdd.setVisibility(View.GONE);
        }

        final EditText barcodeEdit = (EditText) popupView.findViewById(R.id.prdBarcode);
        Button generateBarcodeBtn = (Button) popupView.findViewById(R.id.barcodeGenerateIcon);
        List<String> unitValues = AppUtils.getUnitOptions(appContext);

        Spinner unitSpinner = (Spinner) popupView.findViewById(R.id.prdUnit);
        final ArrayAdapter<String> unitAdaptert = new ArrayAdapter<String>(appContext,
                android.R.layout.simple_spinner_dropdown_item, unitValues);
        unitAdaptert.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdaptert);

        generateBarcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The barcode is generated locally and shown at once, then checked with the
                // server. The field is cleared if the check fails or the barcode is taken.
                String barcodeVal = AppUtils.generateBarcode();
                barcodeEdit.setText(barcodeVal);
                try {
                    LayoutInflater inflater = BillingFragment.this.inflater;
                    View loader = inflater.inflate(R.layout.loader, null);
                    TextView textView = loader.findViewById(R.id.loading_message);
                    textView.setText(P().getString(R.string.please_wait_msg));
                    barcodeLoadingPopup = new PopupWindow(loader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                    JSONObject jsonObject = PrefsStore.getStoreInfo(appContext);
                    String server;
                    server = jsonObject.getJSONObject("data").getString("url");
                    // The stored server url is joined directly with the path, so it must end with
                    // "/".
                    final String barcodeurl = server + "api/items/checkBarcode?barcode=" + barcodeVal;
                    Log.d("GENERATE_BARCODE_URL", "GENERATE_BARCODE_URL: " + barcodeurl);

                    barcodeLoadingPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);
                    new ApiRequest(appContext, barcodeurl,
                            "GET",
                            null,
                            new JsonCallback() {
                                @Override
                                public void onFailure(Exception ex) {
                                    Log.e(LOG_KEY, "onFailure: ", ex);
                                    barcodeLoadingPopup.dismiss();
                                    barcodeEdit.setText("");
                                    AppUtils.showStyledToast(appContext, P().getString(R.string.network_error_msg));
                                }

                                @Override
                                public void onSuccess(JSONObject object) {
                                    Log.d(LOG_KEY, "onSuccess: " + object.toString());
                                    try {
                                        Log.d("LOGINRES", object.toString());
                                        // Here "success" true means the server already knows this
                                        // barcode, so the generated value is dropped. False means
                                        // it is free and stays in the field.
                                        if (object.getBoolean("success")) {
                                            barcodeEdit.setText("");
                                            AppUtils.showStyledToast(appContext, P().getString(R.string.barcode_already_exsist_msg));
                                        } else {
                                            AppUtils.showToast(appContext, P().getString(R.string.barcode_generated_msg));
                                        }
                                        barcodeLoadingPopup.dismiss();
                                    } catch (JSONException e) {
                                        barcodeLoadingPopup.dismiss();
                                        e.printStackTrace();
                                        barcodeEdit.setText("");
                                        AppUtils.showStyledToast(appContext, P().getString(R.string.invalid_user_pwd_msg));
                                    }
                                }
                            });
                } catch (Exception e) {
                    Log.e(LOG_KEY, "displayServer: error:", e);
                    barcodeLoadingPopup.dismiss();
                    barcodeEdit.setText("");
                    AppUtils.showStyledToast(appContext, P().getString(R.string.something_went_wrong_error));
                }
            }
        });

        View.OnClickListener createListener;
        ((Button) popupView.findViewById(R.id.create_add_product)).setOnClickListener(createListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty spinner sends "0". Otherwise the value is looked up by the selected
                // position in the map filled above.
                String catGroup = (categorySpinner.getCount() == 0 ? "0" : String.valueOf(catIds.get(categorySpinner.getSelectedItemPosition())));
                String taxGroup = (taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxIds.get(taxSpinner.getSelectedItemPosition())));
                String taxRate = (taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxRates.get(taxSpinner.getSelectedItemPosition())));
                saveNewProduct(appContext, popupView, unitSpinner, barcodeEdit, "add", catGroup, taxGroup, taxRate);
            }
        });
        createProduct.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String catGroup = (categorySpinner.getCount() == 0 ? "0" : String.valueOf(catIds.get(categorySpinner.getSelectedItemPosition())));
                String taxGroup = (taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxIds.get(taxSpinner.getSelectedItemPosition())));
                String taxRate = (taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxRates.get(taxSpinner.getSelectedItemPosition())));
                saveNewProduct(appContext, popupView, unitSpinner, barcodeEdit, "save", catGroup, taxGroup, taxRate);
            }
        }));
    }

    /**
     * Posts the cart plus the return fields as a credit note. On success the returned credit note
     * number is stored on the cart and the bill is shown. On rejection the cart is reset and
     * creditNoteNo is cleared.
     */
    private void createCreditNote() {
        LayoutInflater inflater = BillingFragment.this.inflater;
        View loader = inflater.inflate(R.layout.loader, null);
        TextView textView = loader.findViewById(R.id.loading_message);
        textView.setText(P().getString(R.string.loading));
        loadingPopup = new PopupWindow(loader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The loader is shown before the try block so that every path, including failure and parse
        // errors, can dismiss it.
        loadingPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);

        String url;

        try {
            JSONObject orderJson = cart.toJsonObject();
            orderJson.put("sale_id", cart.getReturnSaleId());
            orderJson.put("refinvno", cart.getInvoiceNumber());
            orderJson.put("customer_id", cart.getCustomerAddress());
            orderJson.put("location_id",
                    PrefsStore.getUser(appContext).getJSONObject("data").getString("location_id"));

            JSONObject jsonObject = PrefsStore.getStoreInfo(appContext);
            String server = jsonObject.getJSONObject("data").getString("url");
            url = server + "api/creditnoteapi/create";

            Log.d(LOG_KEY, "creditNoteCalled: " + url);
            Log.d(LOG_KEY, "creditNoteCalled: " + orderJson);
            new ApiRequest(appContext, url,
                    "POST",
                    orderJson,
                    new JsonCallback() {
                        @Override
                        public void onFailure(Exception ex) {
                            Log.e(LOG_KEY, "onFailure: ", ex);
                            AppUtils.showStyledToast(BillingFragment.appContext,
                                    P().getString(R.string.network_error_msg));
                            loadingPopup.dismiss();
                        }

                        @Override
                        public void onSuccess(JSONObject object) {
                            Log.d(LOG_KEY, "onSuccess: " + object.toString());

                            try {
                                if (object.getBoolean("success")) {
                                    AppUtils.showToast(BillingFragment.appContext,
                                            object.getString("msg"));
                                    cart.setReturnNote(object.getString("creditnote_no"));

                                    loadingPopup.dismiss();
                                    showBillPopup();
                                } else {
                                    AppUtils.showStyledToast(BillingFragment.appContext,
                                            object.getString("msg"));
                                    // A rejected credit note discards the whole cart, not just the
                                    // return fields.
                                    cart.reset();
                                    creditNoteNo="";
                                    loadingPopup.dismiss();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AppUtils.showStyledToast(BillingFragment.appContext,
                                        P().getString(R.string.something_went_wrong_error));
                                loadingPopup.dismiss();

                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_KEY, "displayServer: error:", e);
            AppUtils.showStyledToast(appContext,
                    P().getString(R.string.something_went_wrong_error));
            loadingPopup.dismiss();
        }
    }

    /**
     * Only the "EDIT_ORDER" type argument triggers anything. The invoice id prompt is posted on
     * the main handler to open 200 ms later, after this method has returned.
     */
    private void setupCartTotals() {
        Bundle bundle = A();
        String orderType = null;
        if (bundle != null && bundle.containsKey("TYPE"))
            orderType = bundle.getString("TYPE", null);
        if (orderType != null && orderType.equals("EDIT_ORDER")) {
            AppUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popupWindow != null)
                        popupWindow.dismiss();

                    popupView = inflater.inflate(R.layout.popup_return_invoice_id_popup, null);

                    EditText editText = popupView.findViewById(R.id.order_return_invoice_id_edit_text);
                    ImageView popupCancelButton = popupView.findViewById(R.id.popup_cancel_btn_image_view);
                    LinearLayout linearLayout = popupView.findViewById(R.id.toggle_return_type_layout);
                    // The return type toggle is hidden because this prompt only edits an order.
                    linearLayout.setVisibility(View.GONE);
                    popupWindow = new PopupWindow(
                            popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

                    popupCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            popupWindow = null;
                            popupView = null;
                        }
                    });
                    editText.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // The prompt reacts only to Enter key-down, so the matching key-up
                            // does not submit a second time. Ids of 2 characters or fewer are
                            // ignored, and the key is left unconsumed.
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                if (editText.getText().length() > 2) {
                                    editOrder(editText.getText().toString());
                                    popupWindow.dismiss();
                                    popupWindow = null;
                                    popupView = null;
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                }
            }, 200L);
        }
    }

    /**
     * Each call flips flatDiscount, so calling this twice returns to the original mode. Before the
     * flip, the percent field (searchEdit) is filled only for a positive "percentoff" discount and
     * the flat field only for a positive "flatoff" one; otherwise both are cleared.
     */
    private void refreshDiscountFields() {
        // getAdditionalDiscount() must not be null here, because the comparison with 0 unboxes it.
        if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("percentoff")) {
            searchEdit.setText(cart.getAdditionalDiscount().toString());
        } else
            searchEdit.setText("");
        if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("flatoff")) {
            directDiscountFixedEdit.setText(cart.getAdditionalDiscount().toString());
        } else
            directDiscountFixedEdit.setText("");

        flatDiscountHint.setText(appContext.getResources().getString(R.string.flat_discount_max_msg));
        if (flatDiscount) {
            flatDiscount = false;
            Log.d("discount", "give percent discount");
            flatDiscountHint.setVisibility(View.GONE);
            searchEdit.setVisibility(View.VISIBLE);
            directDiscountFixedEdit.setVisibility(View.GONE);
        } else {
            flatDiscount = true;
            Log.d("discount", "give flat discount");
            searchEdit.setVisibility(View.GONE);
            directDiscountFixedEdit.setVisibility(View.VISIBLE);
            flatDiscountHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offline finish: records an unknown customer, saves the sale locally, starts one sync if the
     * user is not yet flagged as synced, drops the held order, then shows the bill.
     */
    private void syncAndFinish(View dialogView) {
        if (cart.getCustomerPhone() != null && SaleDao.searchCustomers(appContext,
                cart.getCustomerPhone(), 8).size() == 0) {
            List<ShippingAddress> ll = new ArrayList<>();
            ShippingAddress shippingAddress = new ShippingAddress();
            // The customer is stored through ShippingAddress fields as they stand. postcode holds
            // the customer address (empty when null) and country holds the phone.
            shippingAddress.setPostcode(cart.getCustomerAddress() == null ? "" : cart.getCustomerAddress());
            shippingAddress.setCountry(cart.getCustomerPhone());
            ll.add(shippingAddress);
            SaleDao.saveCustomers(appContext, ll);
        }
        if (SaleDao.saveSale(appContext, cart)) {
            JSONObject jsonObject = PrefsStore.getUser(appContext);
            boolean res = false;
            if (jsonObject != null) {
                try {
                    res = jsonObject.getBoolean("isSynced");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d("storagedata", String.valueOf(res));
            // A missing or unreadable isSynced flag counts as false. The flag is set to true and
            // stored before startSync, so later saves do not start another sync.
            if (!res) {
                try {
                    if (jsonObject.has("isSynced"))
                        jsonObject.remove("isSynced");
                    jsonObject.put("isSynced", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("userData", "syncing");
                PrefsStore.setUser(appContext, jsonObject);
                SyncManager.startSync(appContext);
            } else {
                Log.d("userData", "already synced");
            }
        }
        // This runs whether or not saveSale returned true, so the held order is removed in both
        // cases.
        if (cart.getHoldOrderId() != null) {
            SaleDao.deleteSaleAndItems(appContext, cart.getHoldOrderId());
        }

        if (AppUtils.getSpeakOutValue(appContext).equals("soundOn")) {
            announceBill(cart);
        }
        showBillPopup();
    }

    /**
     * Online finish: stamps the cart with user data, then posts it. If the user data cannot be
     * read, the error is logged and the cart keeps its previous values.
     */
    private void generateBill(View view) {
        try {
            // The rule name is taken from the user's "apikey" field.
            cart.setRuleName(PrefsStore.getUser(appContext).getJSONObject("data").getString("apikey"));
            cart.setUserName(PrefsStore.getUser(appContext).getJSONObject("data").getString("id"));
            cart.setLocation(PrefsStore.getUser(appContext).getJSONObject("data").getString("location_id"));
        } catch (Exception e) {
            Log.e(LOG_KEY, "displayServer: error:", e);
        }
        Log.d("orderData", "generateBill: "+cart.toJsonObject().toString());

        Log.d("orderData", "hello: ");
        LayoutInflater inflater = BillingFragment.this.inflater;
        View loader = inflater.inflate(R.layout.loader, null);
        TextView textView = loader.findViewById(R.id.loading_message);
        textView.setText(P().getString(R.string.generating_bill_msg));
        final PopupWindow progressPopup = new PopupWindow(loader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        progressPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);

        Log.d(LOG_KEY, "onSuccess: " + cart.toJsonObject().toString());
        try {
            JSONObject jsonObject = PrefsStore.getStoreInfo(appContext);
            String server = jsonObject.getJSONObject("data").getString("url");
            String salesUrl = server +
                    (cart.getCustomerName().equals("SALE") ? "api/sales/create" : "api/sales/salesreturn");

            new ApiRequest(appContext, salesUrl,
                    "POST",
                    cart.toJsonObject(),
                    new JsonCallback() {
                        @Override
                        public void onFailure(Exception ex) {
                            Log.e(LOG_KEY, "onFailure: ", ex);
                            AppUtils.showStyledToast(BillingFragment.appContext, P().getString(R.string.network_error_msg));
                            progressPopup.dismiss();
                        }

                        @Override
                        public void onSuccess(JSONObject object) {
                            Log.d(LOG_KEY, "onSuccess: " + object.toString());
                            try {
                                Log.d("syncing", object.toString());
                                if (object.getBoolean("success")) {
                                    // The invoice number from the server is stored on the cart
                                    // before the bill popup reads it.
                                    cart.setInvoiceNumber(object.getString("invoice_num"));
                                    AppUtils.showToast(BillingFragment.appContext, P().getString(R.string.sales_created_success));
                                    if (AppUtils.getSpeakOutValue(BillingFragment.appContext).equals("soundOn")) {
                                        announceBill(cart);
                                    }
                                    showBillPopup();
                                } else {
                                    AppUtils.showStyledToast(BillingFragment.appContext, P().getString(R.string.sales_sync_failed_error_msg));
                                }
                            } catch (Exception e) {
                                AppUtils.showStyledToast(BillingFragment.appContext, P().getString(R.string.something_went_wrong_error));
                                e.printStackTrace();
                            }
                            // The loader is dismissed after either outcome, once the bill popup
                            // has been opened.
                            progressPopup.dismiss();
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_KEY, "displayServer: error:", e);
            AppUtils.showStyledToast(appContext, P().getString(R.string.something_went_wrong_error));
            progressPopup.dismiss();
        }
    }

    /**
     * This acts only when no return mode is active, so repeated calls while cancelling or editing
     * are ignored. The action buttons are hidden for a cancellation.
     */
    private void cancelOrder(String orderId) {
        if (cart.getReturnMode().equals("NONE")) {
            ((LinearLayout) rootView.findViewById(R.id.action_button_layout)).setVisibility(View.INVISIBLE);
            cart.setReturnMode("CANCEL");
            actionType = "CANCEL";
            loadInvoice(orderId);
        }
    }

    /**
     * Same guard as cancelOrder, but the action buttons stay visible while editing.
     */
    private void editOrder(String orderId) {
        if (cart.getReturnMode().equals("NONE")) {
            cart.setReturnMode("EDIT");
            actionType = "EDIT";
            loadInvoice(orderId);
        }
    }
}
