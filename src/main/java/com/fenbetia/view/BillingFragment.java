package com.fenbetia.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.galla.app.R;
import com.fenbetia.Activity.ActivityPrinterConfig;
import app.adapter.CategoryAdapter;
import app.adapter.CartAdapter;
import app.adapter.DuoProductAdapter;
import app.adapter.ProductAdapter;
import app.model.Attribute;
import app.model.Order;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.database.ProductStore;
import app.util.AppUtils;
import app.util.PrefsStore;
import sync.SyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing screen fragment. It handles the keypad, the return/edit/cancel/credit-note flows and
 * adding new products. It also reacts to category selection and text-to-speech initialisation
 * through the interfaces it implements.
 */
public class BillingFragment extends Fragment implements View.OnClickListener, TextToSpeech.OnInitListener, CategoryAdapter.CategoryListener {

    /**
     * These fields are static, so every instance of this fragment shares them and they outlive any
     * single instance. Only one popup can be tracked at a time through popupWindow and popupView.
     */
    private static TextView flatDiscountHint;
    private static Switch toggleSwitch;
    private static PopupWindow popupWindow;
    static View popupView;
    private static View auxView;
    private static boolean pendingFlag;
    private static List<Attribute> categories;
    private static View rootView;
    public static Context appContext;
    private static CategoryAdapter categoriesAdapter;
    private static Button easyBillBtn;
    private static LinearLayout easyBillBtnLayout;
    private static LinearLayout footerLayout;
    private static RecyclerView productRecyclerView;
    private static Button btnReturnTwo;
    private static Button couponBoxBtnTwo;
    private static LinearLayout membershipCardView;
    private static String cachedText;
    private static String currentMode;

    private RecyclerView categoryRecyclerView, cartRecyclerView, cartRecycler, bestSellingProductRecyclerView;
    private TextView totalText, nameText, deliveryPriceText, bestSellingProductLabel, addressText;
    private ImageButton backButton;
    private Button addButton, btnReturn, checkoutButton2, applyDeliveryChargesBtn;
    private EditText couponApplyEdit;
    private EditText searchEdit;
    private ProductAdapter cartAdapterView;
    private ImageView closeImage;
    private LinearLayout bottomBarLayout;
    private Button addNewProductBtn;
    private LinearLayout addProductLayout;
    private LinearLayout summaryLayout;
    private ProductAdapter customerModel;
    private DuoProductAdapter cartAdapter;
    public AppCompatAutoCompleteTextView productSearchView;
    private CheckBox taxCheckBox;
    private EditText directDiscountFixedEdit;
    private Button applyDiscountButton;
    private RelativeLayout discountLayout;
    private TextView discountText;
    private ImageView closeDiscountPopup;
    private CardView cardContainer;
    private ImageView cartInfoImageView;
    private Button checkoutButton, saveButton;
    static Double defaultAmount = 0.00;
    private CartAdapter itemClickListener;
    private List<Order> cartItems = new ArrayList<>();
    private LayoutInflater inflater;
    boolean active = true;
    private PopupWindow barcodeLoadingPopup;
    private ImageView clearCartImage;
    private TextView emptyText;
    private com.google.firebase.crashlytics.c_2 crashlytics;
    private TextToSpeech textToSpeech;
    SalesOrder cart=null;
    String paymentMode = "CASH";

    private Button btnReturn2;
    private PopupWindow popupWindow2;
    private String actionType= "NONE";
    private String creditNoteNo = "";

    public BillingFragment() {
    }

    /**
     * Opens the system details screen for this app's own package. The result comes back to this
     * fragment with request code 101.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", appContext.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    /**
     * Wires the on-screen keypad to the text_field_keypad field. Digit, dot, CE and reset keys go
     * through handleKeypadInput. The 100/200/500/2000 keys add a fixed amount instead.
     */
    private void setupKeypad(View view) {
        Button btn0 = view.findViewById(R.id.btn_keypad_0);
        Button btn1 = view.findViewById(R.id.btn_keypad_1);
        Button btn2 = view.findViewById(R.id.btn_keypad_2);
        Button btn3 = view.findViewById(R.id.btn_keypad_3);
        Button btn4 = view.findViewById(R.id.btn_keypad_4);
        Button btn5 = view.findViewById(R.id.btn_keypad_5);
        Button btn6 = view.findViewById(R.id.btn_keypad_6);
        Button btn7 = view.findViewById(R.id.btn_keypad_7);
        Button btn8 = view.findViewById(R.id.btn_keypad_8);
        Button btn9 = view.findViewById(R.id.btn_keypad_9);
        Button btnDot = view.findViewById(R.id.btn_keypad_dot);
        ImageButton btnCE = view.findViewById(R.id.btn_keypad_ce);


        Button btn100 = view.findViewById(R.id.btn_keypad_100);
        Button btn200 = view.findViewById(R.id.btn_keypad_200);
        Button btn500 = view.findViewById(R.id.btn_keypad_500);
        Button btn2000 = view.findViewById(R.id.btn_keypad_2000);

        Button btnReset = view.findViewById(R.id.btn_keypad_reset);


        EditText cartTotalText=view.findViewById(R.id.text_field_keypad);

        btn0.setOnClickListener(v -> handleKeypadInput(cartTotalText, "0"));
        btn1.setOnClickListener(v -> handleKeypadInput(cartTotalText, "1"));
        btn2.setOnClickListener(v -> handleKeypadInput(cartTotalText, "2"));
        btn3.setOnClickListener(v -> handleKeypadInput(cartTotalText, "3"));
        btn4.setOnClickListener(v -> handleKeypadInput(cartTotalText, "4"));
        btn5.setOnClickListener(v -> handleKeypadInput(cartTotalText, "5"));
        btn6.setOnClickListener(v -> handleKeypadInput(cartTotalText, "6"));
        btn7.setOnClickListener(v -> handleKeypadInput(cartTotalText, "7"));
        btn8.setOnClickListener(v -> handleKeypadInput(cartTotalText, "8"));
        btn9.setOnClickListener(v -> handleKeypadInput(cartTotalText, "9"));
        btnDot.setOnClickListener(v -> handleKeypadInput(cartTotalText, "."));
        btnCE.setOnClickListener(v -> handleKeypadInput(cartTotalText, "CE"));



        // The quick-amount keys work only when paymentMode is "CASH". In any other mode a press
        // does nothing.
        btn100.setOnClickListener(v -> {

                if(paymentMode.equals("CASH")) {
                    try{

                        // The current text is parsed as a plain double, e.g. "150" plus 100 gives
                        // a formatted 250. If parsing throws, for example on an empty field, the
                        // field is replaced by the key's amount alone.
                        Double currValue=Double.parseDouble(cartTotalText.getText().toString());
                        cartTotalText.setText(AppUtils.formatWithLocale(currValue + 100.0));
                    }
                    catch (Exception ex)
                    {
                        cartTotalText.setText(AppUtils.formatWithLocale(100));
                    }

            }
        });

        btn200.setOnClickListener(v -> {

                if(paymentMode.equals("CASH")) {
                    try{

                        Double currValue=Double.parseDouble(cartTotalText.getText().toString());
                        cartTotalText.setText(AppUtils.formatWithLocale(currValue + 200.0));
                    }
                    catch (Exception ex)
                    {
                        cartTotalText.setText(AppUtils.formatWithLocale(200));
                    }
            }
        });

        btn500.setOnClickListener(v -> {

                if(paymentMode.equals("CASH")) {
                    try{

                        Double currValue=Double.parseDouble(cartTotalText.getText().toString());
                        cartTotalText.setText(AppUtils.formatWithLocale(currValue + 500.0));
                    }
                    catch (Exception ex)
                    {
                        cartTotalText.setText(AppUtils.formatWithLocale(500));
                    }
            }
        });

        btn2000.setOnClickListener(v -> {

                if(paymentMode.equals("CASH")) {
                    try{

                        Double currValue=Double.parseDouble(cartTotalText.getText().toString());
                        cartTotalText.setText(AppUtils.formatWithLocale(currValue + 2000.0));
                    }
                    catch (Exception ex)
                    {
                        cartTotalText.setText(AppUtils.formatWithLocale(2000));
                    }
            }
        });

        // Reset passes an empty string rather than "CE", so it is handled separately from the
        // single-key clear.
        btnReset.setOnClickListener(v -> handleKeypadInput(cartTotalText, ""));
    }




    /**
     * Opens the return popup only when the "TYPE" argument is present, non-null and exactly
     * "RETURN". The null check must come before equals, or a missing value would throw.
     */
    private void openReturnIfRequested(){

            if(A()!=null && A().containsKey("TYPE"))
            {
                if(A().getString("TYPE", null)!=null)
                {
                    if(A().getString("TYPE").equals("RETURN"))
                    {
                            // Runs on the main handler 200 ms later, so cart must be non-null by
                            // the time it fires.
                            AppUtils.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                        // Only a cart in "NONE" mode is switched to "RETURN". Any
                                        // other return mode already set is kept.
                                        if(cart.getReturnMode().equals("NONE"))
                                        {
                                            cart.setReturnMode("RETURN");
                                        }

                                        showReturnPopup();

                                }
                            }, 200);


                    }
                }
            }

    }

    /**
     * Edit, cancel and credit-note modes reuse the current screen instead of asking for an invoice
     * id. Each returns before any popup is created.
     */
    private void showReturnPopup() {
            if(actionType.equals("EDIT"))
            {
                setupCartTotals();
                return;
            }

            if(actionType.equals("CANCEL"))
            {

                setupProductList();
                return;
            }

            if(actionType.equals("CREDITNOTE"))
            {
                refreshCreditNote();
                return;
            }
        // popupWindow is shared, so any popup still showing is dismissed first. Otherwise it would
        // stay on screen with no reference left to close it.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupView = inflater.inflate(R.layout.popup_return_invoice_id_popup, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        popupWindow = new PopupWindow(popupView, width, height, focusable);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        EditText orderIdEdit = popupView.findViewById(R.id.order_return_invoice_id_edit_text);
        ImageView closeImage = popupView.findViewById(R.id.popup_cancel_btn_image_view);

        final Switch returnSwitch = popupView.findViewById(R.id.returnSwitch);

        // The popup starts in "RETURN" mode. The switch toggles between "COMPLETERETURN" and
        // "RETURN" for as long as the popup is open.
        actionType = "RETURN";
        // Add listener to change mode based on switch toggle
        returnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                actionType = isChecked ? "COMPLETERETURN" : "RETURN";
        });

        orderIdEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter counts, so one press triggers a single load. Ids of
                // two characters or fewer are ignored.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && orderIdEdit.getText().length()>2) {


                    // The entered id is kept in creditNoteNo before the invoice is loaded.
                    creditNoteNo = orderIdEdit.getText().toString();

                    loadInvoice(orderIdEdit.getText().toString());

                    // All three steps clear the shared popup state so the next caller starts from
                    // null.
                    popupWindow.dismiss();
                    popupWindow = null;
                    popupView = null;
                    return true;
                }
                return false;
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
            }

        });
    }

    /**
     * Sends the edited cart to the store's editinvoice endpoint, then shows the print/email popup
     * on success. The user id and location come from the stored user's "data" object. Any
     * JSONException while building the request shows a generic error and sends nothing.
     */
    private void submitEditedInvoice()
    {



        try {

            cart.setUserName(PrefsStore.getUser(appContext).getJSONObject("data").getString("id"));
            cart.setLocation(PrefsStore.getUser(appContext).getJSONObject("data").getString("location_id"));

            JSONObject orderJson = cart.toJsonObject();
            // total_order_amount is copied into payment_amount before it is removed. Reversing
            // these two steps would make getDouble throw.
            orderJson.getJSONObject("payments").put("payment_amount", orderJson.getJSONObject("payments").getDouble("total_order_amount"));
            // These keys are stripped from the payload before it is posted.
            orderJson.remove("returnOrder");
            orderJson.getJSONObject("payments").remove("total_order_amount");
            orderJson.remove("barcode_return");
            orderJson.remove("off_ref_no");
            orderJson.remove("salescounter");



        new ApiRequest(
                appContext, PrefsStore.getStoreInfo(appContext).getJSONObject("data").getString("url")+"api/sales/editinvoice", "POST",orderJson,
                new JsonCallback() {
                    @Override
                    public void onError(Exception ex) {
                        Log.e("oncalled", "onFailure: ", ex);
                        popupWindow.dismiss();
                        popupWindow = null;
                        popupView = null;
                        AppUtils.showStyledToast(appContext, P().getString(R.string.network_error_msg));
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("oncalled", "onSuccess: " + response.toString());
                        try {
                            // A response with success false shows nothing and leaves the current
                            // popup as it is.
                            if (response.getBoolean("success")) {

                                if (popupWindow != null) {
                                    popupWindow.dismiss();
                                }
                                popupView = inflater.inflate(R.layout.popup_generate_bill, null);
                                int width = LinearLayout.LayoutParams.MATCH_PARENT;
                                int height = LinearLayout.LayoutParams.MATCH_PARENT;
                                boolean focusable = true;
                                popupWindow = new PopupWindow(popupView, width, height, focusable);
                                popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                                popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                                Button printButton = popupView.findViewById(R.id.btn_print);
                                Button emailButton = popupView.findViewById(R.id.btn_send_email_sms);
                                ImageView closeButton = popupView.findViewById(R.id.popup_cancel_btn_image_view);

                                LinearLayout normalPrintLayout = popupView.findViewById(R.id.normal_print_layout);
                                LinearLayout singlePrintLayout = popupView.findViewById(R.id.single_print_layout);

                                // Setting visibility
                                singlePrintLayout.setVisibility(View.GONE);

                                closeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        popupWindow.dismiss();
                                        popupWindow = null;
                                        popupView = null;
                                        // Closing the bill popup also resets the cart.
                                        cart.reset();
                                    }
                                });

                                printButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The popup closes only when printInvoice returns true. On
                                        // failure it stays open, so printing can be retried.
                                        if (ActivityPrinterConfig.printInvoice(rootView.getContext(), cart)) {
                                            popupWindow.dismiss();
                                            popupWindow = null;
                                            popupView = null;
                                        }

                                    }
                                });

                                emailButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        sendBillByEmail();
                                    }
                                });

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showStyledToast(appContext, P().getString(R.string.something_went_wrong_error));
                        }
                    }
                });

        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            AppUtils.showStyledToast(appContext, P().getString(R.string.something_went_wrong_error));

        }


    }


    /**
     * Validates the add-product popup, rejects a barcode that already exists, and inserts the
     * product into ProductStore. On success it clears the form, and in "add" mode it also puts the
     * saved product into the cart.
     */
    private void saveNewProduct(Context context, View loadingView, Spinner unitSpinner, EditText searchEditText, String fragmentType, String statusCode, String countField, String taxRate){
        // nextInt(8999999) gives 0..8999998. Adding 1000000 makes the id fall in 1000000..9999998,
        // always seven digits.
        int max = 8999999;
        int min = 1000000;
        Random rand = new Random();
        int orderId = rand.nextInt(max) + min;
        EditText productName = popupView.findViewById(R.id.prdName);
        EditText costPrice = popupView.findViewById(R.id.prdCostPrice);
        EditText mrp = popupView.findViewById(R.id.prdMrp);
        EditText hsnCode = popupView.findViewById(R.id.prdHsnCode);
        EditText tax = popupView.findViewById(R.id.prdTax);
        tax.setText(taxRate);
        EditText inventory = popupView.findViewById(R.id.prdInventory);
        EditText promo = popupView.findViewById(R.id.prdPromoPrice);
        Log.d("iuds", statusCode + "      " + countField + "       " + taxRate);
        String unit = String.valueOf(unitSpinner.getSelectedItem());

        // Name, barcode, tax, cost price, MRP and inventory are required. HSN code and promo price
        // may be empty.
        if (productName.getText().toString().isEmpty() || searchEditText.getText().toString().isEmpty()
                || tax.getText().toString().isEmpty() || costPrice.getText().toString().isEmpty() || mrp.getText().toString().isEmpty()
                || inventory.getText().toString().isEmpty()) {
            AppUtils.showStyledToast(appContext, P().getString(R.string.product_field_mandatory_msg));
            return;
        }

        // Barcodes must be unique. An existing product with the same barcode stops the save before
        // anything is written.
        Order existing = ProductStore.getProductByBarcode(v(), searchEditText.getText().toString());
        if (existing != null) {
            AppUtils.showStyledToast(appContext, P().getString(R.string.prdct_brcode_txt) + " " + searchEditText.getText().toString() + " " + P().getString(R.string.already_exsist_txt));
            return;
        }

        // Loader popup is created but never shown
        View loadingLayout = inflater.inflate(R.layout.loader, null);
        TextView loadingText = loadingLayout.findViewById(R.id.loading_message);
        loadingText.setText(P().getString(R.string.saving_product_msg));
        PopupWindow loaderPopup = new PopupWindow(loadingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        try {
            Order newOrder = new Order();
            newOrder.setOrderId(orderId);
            // Product fields are stored through these Order setters as they stand: the name goes
            // into email, the barcode into note, HSN into customerName, cost price into discount,
            // MRP into shippingCost, tax and total, the tax rate into grandTotal and the inventory
            // into itemCount.
            newOrder.setEmail(productName.getText().toString());
            newOrder.setNote(searchEditText.getText().toString());
            newOrder.setDiscount(Double.parseDouble(costPrice.getText().toString()));
            newOrder.setShippingCost(Double.parseDouble(mrp.getText().toString()));
            newOrder.setTax(Double.parseDouble(mrp.getText().toString()));
            newOrder.setCustomerName(hsnCode.getText().toString());
            newOrder.setGrandTotal(Double.parseDouble(tax.getText().toString()));
            newOrder.setItemCount(Integer.parseInt(inventory.getText().toString()));
            // countField and statusCode must be integer strings. Otherwise Integer.valueOf throws
            // and the generic create-failed toast is shown.
            newOrder.setCount(Integer.valueOf(countField));
            newOrder.setStatusCode(Integer.valueOf(statusCode));
            newOrder.setTotal(Double.parseDouble(mrp.getText().toString()));
            double mrpPrice = (Double.parseDouble(mrp.getText().toString()));
            // Removes tax from the MRP. For example, MRP 118 at 18% tax gives 118 / 1.18 =
            // 100.0000 before tax, which is rounded to four places.
            double rateWithoutTax = (mrpPrice / ((Double.parseDouble(tax.getText().toString()) / 100) + 1));
            newOrder.setSubtotal(Double.parseDouble(String.format("%.4f", rateWithoutTax)));
            newOrder.setPriority(1);
            newOrder.setChannel(unit);
            newOrder.setAttachments(new ArrayList<>());

            JSONObject prices = new JSONObject();// to save mrp price, cost price etc.

            if (Double.compare(0d, 0d) == 0) {
                Log.d("price", "   mrpPrice:   " + mrpPrice + "   promoPrice:    " + 0d);
                prices.put("mrp", mrp.getText().toString());
                prices.put("pricebftx", rateWithoutTax);
                prices.put("costprice", costPrice.getText().toString());

            } else {
                Log.d("price", "   return   mrpPrice:   " + mrpPrice + "   promoPrice:    " + 0d);
                prices.put("mrp", 0d);
                prices.put("pricebftx", rateWithoutTax);
                prices.put("costprice", costPrice.getText().toString());
            }

            Log.d("PRICES", prices.toString());
            // The prices object is stored as one JSON string in the order's price list.
            newOrder.getPriceList().add(prices.toString());

            newOrder.setLabels(new ArrayList<String>());
            newOrder.setWeights(new ArrayList<Double>());
            // The tax labels are fixed as CGST then SGST, and their weights are added in the same
            // order.
            JSONArray labelArray = new JSONArray();
            labelArray.put("CGST");
            labelArray.put("SGST");
            newOrder.getLabels().add(labelArray.getString(0));
            newOrder.getLabels().add(labelArray.getString(1));

            JSONArray weightArray = new JSONArray();
            // A positive rate is split evenly between the two parts, e.g. 18 becomes 9 and 9. A
            // rate of zero or less gives 0.0 for both.
            if (Double.parseDouble(tax.getText().toString()) > 0) {
                weightArray.put(Double.parseDouble(tax.getText().toString()) / 2);
                weightArray.put(Double.parseDouble(tax.getText().toString()) / 2);
            } else {
                weightArray.put(0.0);
                weightArray.put(0.0);
            }

            newOrder.getWeights().add(weightArray.getDouble(0));
            newOrder.getWeights().add(weightArray.getDouble(1));

            String locationId = PrefsStore.getUser(appContext).getJSONObject("data").getString("location_id");
            String userId = PrefsStore.getUser(appContext).getJSONObject("data").getString("id");
            String discount = newOrder.getDiscount() == null ? "1.00" : newOrder.getDiscount().toString();
            JSONObject productJson = new JSONObject();
            productJson.put("name", newOrder.getEmail());
            productJson.put("barcode", newOrder.getNote());
            productJson.put("hsncode", newOrder.getCustomerName());
            productJson.put("costprice", discount);
            productJson.put("mrp", newOrder.getTax());
            productJson.put("unit", newOrder.getChannel());
            productJson.put("tax", newOrder.getGrandTotal());
            productJson.put("inventory", newOrder.getItemCount());
            productJson.put("location", locationId);
            productJson.put("user_id", userId);
            // A promo of 0 is added only when the MRP is above zero. For an MRP of zero or less,
            // only a log line is written.
            if (Double.compare(0d, mrpPrice) >= 0) {
                Log.d("price", "   mrpPrice:   " + mrpPrice + "   promoPrice:    " + 0d);
            } else {
                productJson.put("promo", 0d);
            }

            boolean inserted = ProductStore.insertProduct(context, newOrder);

            if (inserted) {

                // The isSynced flag is replaced with true and read back. If the put fails, the
                // method returns before any sync or form reset happens.
                JSONObject userData = PrefsStore.getUser(context);
                try {
                    userData.remove("isSynced");
                    userData.put("isSynced", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                boolean isSynced = false;
                try {
                    isSynced = userData.getBoolean("isSynced");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A sync is started only when the flag read back is true.
                if (isSynced) {
                    SyncManager.startSync(context);
                }


                Log.d("product", newOrder.getNote().toString());

                AppUtils.showToast(context, context.getResources().getString(R.string.new_product_msg_success));
                // The form is cleared only after a successful insert, so a failed save keeps what
                // was typed.
                productName.setText("");
                costPrice.setText("");
                searchEditText.setText("");
                hsnCode.setText("");
                inventory.setText("");
                mrp.setText("");
                mrp.setText("");
                promo.setText("");
                if (fragmentType.equals("add")) {
                    // The product is read back by barcode rather than using newOrder directly. The
                    // popup is dismissed only when that lookup finds the product.
                    Order saved = ProductStore.getProductByBarcode(context, newOrder.getNote());
                    if (saved != null) {
                        cart.addProduct(saved, null);
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                    }
                }


            } else {
                AppUtils.showStyledToast(context, context.getResources().getString(R.string.create_product_failed_msg));
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showStyledToast(appContext, P().getString(R.string.create_product_failed_msg));
        }
    }
}
