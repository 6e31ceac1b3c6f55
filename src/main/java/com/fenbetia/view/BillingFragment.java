/*
 * Runs the point-of-sale billing screen. The fragment builds a SalesOrder cart from barcode scans,
 * catalog taps and launch arguments. It applies coupons, direct discounts, credit notes, loyalty
 * points and delivery charges, and turns the cart into a sale, return, edit, cancellation or
 * credit note. onCreateView inflates the layout, takes the cart from the hosting ActivityContent
 * and runs a fixed chain of setup methods; several of them read the "TYPE" argument and post
 * delayed work that fills the cart or opens an invoice-number popup. Checkout goes from checkout
 * through the sales-person dialog and loadCustomerByPhone into processPayment, whose generate
 * buttons end in syncAndFinish, submitEditedInvoice or generateBill, each leading to a bill popup.
 * Most views, the context and one shared popupWindow/popupView pair are static, so each opener
 * dismisses the previous popup before it shows its own.
 */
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
import android.graphics.Canvas;
import android.util.Patterns;
import android.widget.CompoundButton;
import androidx.recyclerview.widget.ItemTouchHelper;
import com.fenbetia.Activity.ActivityContent;
import app.database.SaleDao;
import app.model.Product;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.speech.tts.UtteranceProgressListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import request.VolleySingleton;
import java.util.HashMap;
import java.util.Map;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import app.adapter.CustomerSearchAdapter;
import app.model.ShippingAddress;
import app.database.CategoryDao;
import android.app.Activity;
import android.view.inputmethod.InputMethodManager;
import app.model.LineItem;
import app.util.PriceSelectionPopup;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.adapter.StringSpinnerAdapter;
import android.Manifest;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import java.util.Locale;
import android.text.Editable;
import app.adapter.SimpleTextWatcher;

/**
 * Acts as the click listener for the views registered in registerClickListeners, as the
 * text-to-speech init callback and as the category adapter listener. onCreateView, loadInvoice and
 * setupPaymentButtons2 cast getActivity() to ActivityContent, so the fragment can only be hosted
 * by that activity.
 */
public class BillingFragment extends Fragment implements View.OnClickListener, TextToSpeech.OnInitListener, CategoryAdapter.CategoryListener {

    /**
     * Like most view fields in this block, this is static, so the reference outlives the instance
     * and the next onCreateView overwrites it. refreshDiscountFields shows this hint only while
     * the flat-amount field is visible.
     */
    private static TextView flatDiscountHint;
    private static Switch toggleSwitch;
    /**
     * The one shared popup slot. Openers dismiss whatever popup is already here before they create
     * a new one, and close handlers dismiss it and set both this field and popupView to null.
     * Loaders, the delivery-charge popup and the sales-person dialog are held in local variables
     * instead.
     */
    private static PopupWindow popupWindow;
    /**
     * Content view of the popup currently held in popupWindow. processPayment, handleKeypadInput,
     * saveNewProduct, sendBillByEmail, selectPaymentType and selectWallet look up child views
     * here, so each of them works only while its matching popup is the current one.
     */
    static View popupView;
    /**
     * Set to rootView in onCreateView and passed as the anchor view to PriceSelectionPopup after a
     * scanned barcode is found.
     */
    private static View auxView;
    private static boolean pendingFlag;
    /**
     * Category list loaded from CategoryDao in setupCartView and handed to categoriesAdapter for
     * the vertical category list.
     */
    private static List<Attribute> categories;
    private static View rootView;
    /**
     * Assigned in onAttach, which runs before onCreateView. Because it is static, network
     * callbacks and static helpers such as openProduct can still reach a context after this
     * fragment instance is gone.
     */
    public static Context appContext;
    private static CategoryAdapter categoriesAdapter;
    /**
     * initViews shows the layout that holds this one-tap bill button only when the print type is
     * "1" and no customer is required. onClick sends it straight to processPayment with no
     * customer data and no preselected method.
     */
    private static Button easyBillBtn;
    private static LinearLayout easyBillBtnLayout;
    /**
     * Footer with the ordinary action buttons, shown by initViews whenever the one-tap bill layout
     * is hidden.
     */
    private static LinearLayout footerLayout;
    /**
     * Vertical category list filled by setupCartView.
     */
    private static RecyclerView productRecyclerView;
    /**
     * Second discount button; onClick treats it the same as the first and opens the discount bar
     * when the cart has items.
     */
    private static Button discountButtonTwo;
    /**
     * onClick routes this view id to holdCart, not to the coupon box.
     */
    private static Button couponBoxBtnTwo;
    /**
     * Membership card inside the checkout popup. processPayment looks it up again each time it
     * builds that popup and shows it only when rewards are enabled and customer data was supplied.
     */
    private static LinearLayout membershipCardView;
    /**
     * Name and id of the membership package picked in setupMembership. Both are reset to "None"
     * and "0" each time that form is set up, and the save button refuses "None".
     */
    private static String cachedText;
    private static String currentMode;

    /**
     * categoryRecyclerView holds the DuoProductAdapter and cartRecycler holds a ProductAdapter,
     * both over cartItems. cartRecyclerView lists the cart lines with swipe-to-delete.
     * bestSellingProductRecyclerView is filled with top sellers after a short delay.
     */
    private RecyclerView categoryRecyclerView, cartRecyclerView, cartRecycler, bestSellingProductRecyclerView;
    /**
     * Bound in initViews. nameText, emptyText, deliveryPriceText and addressText are handed to the
     * cart as its views in setupPaymentButtons2. totalText carries the invoice-mode heading
     * written by updateInvoiceHeading.
     */
    private TextView totalText, nameText, deliveryPriceText, bestSellingProductLabel, addressText;
    private ImageButton actionButton;
    /**
     * couponBoxButton is hidden by initViews. checkoutButton2 starts checkout, and
     * applyDeliveryChargesBtn opens the delivery-charge popup.
     */
    private Button couponBoxButton, discountButton, checkoutButton2, applyDeliveryChargesBtn;
    /**
     * Coupon code read by applyCoupon; it is cleared when the coupon is removed.
     */
    private EditText couponApplyEdit;
    /**
     * Percent entry for applyDirectDiscount; accepted only when above 0 and at most 99.
     */
    private EditText discountPercentEdit;
    /**
     * ProductAdapter over cartItems shown in cartRecycler.
     */
    private ProductAdapter cartAdapterView;
    private ImageView cameraScanImage;
    /**
     * Container of the direct-discount bar. showDiscountPopup, applyDirectDiscount,
     * toggleCouponContainer and the close button show or hide it.
     */
    private LinearLayout bottomBarLayout;
    private Button addNewProductBtn;
    /**
     * Shown together with addNewProductBtn only when the can_create_product config is 1.
     */
    private LinearLayout addProductLayout;
    private LinearLayout summaryLayout;
    /**
     * ProductAdapter for the best-selling list, backed by its own list filled after a delay in
     * setupPaymentButtons2.
     */
    private ProductAdapter customerModel;
    /**
     * DuoProductAdapter over cartItems; also handed to ActivityContent so the activity can refresh
     * that list.
     */
    private DuoProductAdapter cartAdapter;
    public AppCompatAutoCompleteTextView productSearchView;
    /**
     * Spot-discount checkbox on the main screen. Its checked state is the inverse of the cart's
     * receiptRequired flag.
     */
    private CheckBox taxCheckBox;
    /**
     * Flat-amount entry for applyDirectDiscount. It must be above 0 and below the grand total, and
     * it stays hidden until refreshDiscountFields switches to flat mode.
     */
    private EditText directDiscountFixedEdit;
    private Button applyDiscountButton;
    /**
     * Voucher discount row and its value text, both handed to the cart in setupPaymentButtons2.
     */
    private RelativeLayout discountLayout;
    private TextView discountText;
    private ImageView closeDiscountPopup;
    /**
     * Card that shows the returned-invoice message, handed to the cart as its return card.
     */
    private CardView cardContainer;
    private ImageView cartInfoImageView;
    private Button couponApplyButton, saveButton;
    static Double defaultAmount = 0.00;
    private CartAdapter cartListAdapter;
    /**
     * Product list shared by both horizontal product adapters and passed to
     * ActivityContent.setProductList, so the activity can change what those lists show.
     */
    private List<Order> cartItems = new ArrayList<>();
    /**
     * Captured in onCreateView and used by every popup builder; none of them can run before that.
     */
    private LayoutInflater inflater;
    /**
     * When true, the sales-person dialog's continue button sets the cart's sale id to 1 before
     * moving on.
     */
    boolean active = true;
    /**
     * Loader used while a generated barcode is checked and while the QR payment token is fetched.
     */
    private PopupWindow barcodeLoadingPopup;
    private ImageView closeCouponImage;
    private TextView emptyText;
    private com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;
    private TextToSpeech textToSpeech;
    /**
     * The working cart. onCreateView replaces it with the order returned by
     * ActivityContent.initNewOrder. Every flow in this class reads or changes this one object and
     * clears it through cart.reset().
     */
    SalesOrder cart=null;
    /**
     * Current checkout method. Each payment button sets it, and handleKeypadInput and the
     * quick-amount buttons read it when clicked. It stays "CASH" until another method is chosen.
     */
    String paymentMode = "CASH";

    private Button btnReturn2;
    private PopupWindow popupWindow2;
    /**
     * Mode of the screen: "NONE", "RETURN", "COMPLETERETURN", "EDIT", "CANCEL", "CREDITNOTE" or
     * "SELFCHECKOUT". checkout, showReturnPopup, updateInvoiceHeading, showBillPopup and
     * loadInvoice branch on it, and loadInvoice copies it into the cart's return mode.
     */
    private String actionType= "NONE";
    /**
     * Invoice number typed into the return or credit-note popup. submitReturnOrder uses it to mark
     * the local sale, and it is cleared again when a bill popup closes or credit-note creation
     * fails.
     */
    private String creditNoteNo = "";
    /**
     * Loader shown while submitReturnOrder or createCreditNote waits for the server. Each branch
     * of their callbacks and catch blocks dismisses it.
     */
    private PopupWindow loadingPopup;
    private TextView cartItemCountTextView;
    /**
     * Scanner input. Pressing Enter looks up the typed code, and applySelfCheckoutMode gives it
     * focus.
     */
    public AppCompatAutoCompleteTextView barcodeInput;
    /**
     * cancelSaleButton is shown in edit mode for users who may cancel invoices; holdCartButton is
     * handed to the cart as its add button.
     */
    private Button cancelSaleButton, holdCartButton;
    private LinearLayout myCartNonEmptyLayout;
    /**
     * Coupon entry bar. toggleCouponContainer flips it, and showDiscountPopup hides it so that
     * only one bar is open at a time.
     */
    private LinearLayout couponContainer;
    /**
     * Static amount copied, rounded, into the cart's credit amount when a credit payment is
     * generated; it starts at 0.0.
     */
    static Double creditBalance = 0.0;
    /**
     * Text-to-speech engine created in onCreateView with this fragment as init listener, set to
     * English in onInit and shut down in onDestroy.
     */
    private TextToSpeech speech;
    private Button sampleButton;
    private static final String LOG_KEY = "oncalled";
    /**
     * Static mode flag for the direct-discount bar: false means percent entry and true means flat
     * entry. refreshDiscountFields flips it on each switch click.
     */
    private static boolean flatDiscount;
    private Button submitPrintReceipt;
    private Button holdButton;
    /**
     * Crashlytics instance set up in onCreate.
     */
    private FirebaseCrashlytics mCrashlytics;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * setup happens in the lifecycle methods instead.
     */
    public BillingFragment() {
    }

    /**
     * Opens the system app-details screen for this package. The permission-denied dialog's
     * positive button reaches it through onCancelClicked.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", appContext.getPackageName(), null);
        intent.setData(uri);
        // Request code 101 has no branch in onActivityResult, so coming back from settings
        // triggers nothing here; the user taps the scan button again to retry with the new
        // permission.
        startActivityForResult(intent, 101);
    }

    /**
     * Wires the numeric keypad of the checkout popup. The view passed in must be that popup's
     * content, because every id is looked up in it. Digits, dot, CE and reset go through
     * handleKeypadInput; the fixed-amount buttons add directly to the keypad field in cash mode
     * only.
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


        // All digit presses target this field while paying cash; handleKeypadInput redirects them
        // to other fields in card and split modes.
        EditText cartTotalText=view.findViewById(R.id.text_field_keypad);

        // Digits and the dot are appended as typed and the dot is not checked. A second dot
        // therefore survives until Double.parseDouble rejects it in the cash generate handler.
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



        // Quick-add for cash: the field's number plus 100. For example "150" becomes 250 formatted
        // through AppUtils.formatWithLocale. If the field is empty or not a number, parseDouble
        // throws and the field restarts at 100. In every other mode the click does nothing.
        btn100.setOnClickListener(v -> {

                if(paymentMode.equals("CASH")) {
                    try{

                        Double currValue=Double.parseDouble(cartTotalText.getText().toString());
                        cartTotalText.setText(AppUtils.formatWithLocale(currValue + 100.0));
                    }
                    catch (Exception ex)
                    {
                        cartTotalText.setText(AppUtils.formatWithLocale(100));
                    }

            }
        });

        // Same add-or-restart rule as the 100 button, here with 200; an empty field becomes 200.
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

        // Same rule with 500; for example "474" becomes 974.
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

        // Same rule with 2000, the largest quick amount.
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

        // Reset sends the empty string, which handleKeypadInput treats as clear, whereas CE sends
        // "CE" to drop only the last character.
        btnReset.setOnClickListener(v -> handleKeypadInput(cartTotalText, ""));
    }




    /**
     * Handles the "RETURN" launch type. The work is posted to the main handler 200 ms later, so it
     * runs after onCreateView has returned and rootView exists for the popup to anchor to.
     */
    private void openReturnIfRequested(){

            if(getArguments()!=null && getArguments().containsKey("TYPE"))
            {
                if(getArguments().getString("TYPE", null)!=null)
                {
                    if(getArguments().getString("TYPE").equals("RETURN"))
                    {
                            AppUtils.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                        // A return can only start from a plain cart. A cart
                                        // already in another mode keeps that mode, but the popup
                                        // below still opens.
                                        if(cart.getReturnMode().equals("NONE"))
                                        {
                                            cart.setReturnMode("RETURN");
                                        }

                                        // showReturnPopup dispatches on actionType, so with
                                        // actionType still at "NONE" it shows the return
                                        // invoice-id popup.
                                        showReturnPopup();

                                }
                            }, 200);


                    }
                }
            }

    }

    /**
     * Reopens the entry popup that suits the current mode. loadInvoice also calls it as the retry
     * path after a failure. EDIT goes to setupCartTotals, CANCEL to setupProductList and
     * CREDITNOTE to refreshCreditNote; those only reopen when the matching launch argument is
     * present. Any other mode gets the return invoice-id popup built here.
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
        // Frees the shared slot before the return popup takes it.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // This layout is shared with the cancel and edit entry popups, which hide its return-type
        // toggle; only the return flow keeps the toggle visible.
        popupView = inflater.inflate(R.layout.popup_return_invoice_id_popup, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        popupWindow = new PopupWindow(popupView, width, height, focusable);
        // Keeps the soft keyboard up so the invoice number can be typed at once.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        EditText orderIdEdit = popupView.findViewById(R.id.order_return_invoice_id_edit_text);
        ImageView closeImage = popupView.findViewById(R.id.popup_cancel_btn_image_view);

        final Switch returnSwitch = popupView.findViewById(R.id.returnSwitch);

        // Each opening starts as a partial return. The switch below changes it to
        // "COMPLETERETURN", which checkout then sends to submitReturnOrder instead of building a
        // new sale.
        actionType = "RETURN";
        // Add listener to change mode based on switch toggle
        returnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                // Toggling back off restores "RETURN", so the last switch position decides the
                // mode.
                actionType = isChecked ? "COMPLETERETURN" : "RETURN";
        });

        orderIdEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Accepts Enter only on key-down and only with more than two characters: "123" is
                // submitted and "12" is ignored. Returning false for other keys lets the field
                // handle them normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && orderIdEdit.getText().length()>2) {


                    // Kept so that a later complete return can mark this invoice locally through
                    // SaleDao.markSaleAsCompleteReturn.
                    creditNoteNo = orderIdEdit.getText().toString();

                    // loadInvoice resets the cart and starts an asynchronous request, so the popup
                    // can be dismissed right after; loadInvoice reopens it through showReturnPopup
                    // if the load fails.
                    loadInvoice(orderIdEdit.getText().toString());

                    popupWindow.dismiss();
                    popupWindow = null;
                    popupView = null;
                    return true;
                }
                return false;
            }
        });

        // Closing without a number leaves actionType at "RETURN" and the cart unchanged.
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
     * Sends the edited invoice to the server's edit endpoint. The cart is stamped with the user id
     * and location id, serialized and trimmed, then posted. On success the checkout popup is
     * replaced by a bill popup that prints, sends by email or closes and resets the cart.
     */
    private void submitEditedInvoice()
    {



        try {

            // getJSONObject and getString throw JSONException when the stored user lacks data.id
            // or data.location_id. The outer catch then shows a toast and no request is sent.
            cart.setUserName(PrefsStore.getUser(appContext).getJSONObject("data").getString("id"));
            cart.setLocation(PrefsStore.getUser(appContext).getJSONObject("data").getString("location_id"));

            JSONObject orderJson = cart.toJson();
            // The server expects payment_amount rather than total_order_amount, so the value is
            // moved. For example payments {total_order_amount: 474} becomes {payment_amount: 474}.
            // The return, barcode-return, reference and counter keys are then removed from the
            // body.
            orderJson.getJSONObject("payments").put("payment_amount", orderJson.getJSONObject("payments").getDouble("total_order_amount"));
            orderJson.remove("returnOrder");
            orderJson.getJSONObject("payments").remove("total_order_amount");
            orderJson.remove("barcode_return");
            orderJson.remove("off_ref_no");
            orderJson.remove("salescounter");



        // The request object is not kept; the callback below receives either the error or the
        // response.
        new ApiRequest(
                appContext, PrefsStore.getStoreInfo(appContext).getJSONObject("data").getString("url")+"api/sales/editinvoice", "POST",orderJson,
                new JsonCallback() {
                    @Override
                    public void onError(Exception ex) {
                        Log.e("oncalled", "onFailure: ", ex);
                        // At this point popupWindow is still the checkout popup that started the
                        // edit, so a network failure closes it and leaves the cart as it was.
                        popupWindow.dismiss();
                        popupWindow = null;
                        popupView = null;
                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.network_error_msg));
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("oncalled", "onSuccess: " + response.toString());
                        try {
                            // Only a true success flag builds the bill popup; a JSONException from
                            // a missing flag shows the generic error toast.
                            if (response.getBoolean("success")) {

                                // Replaces the checkout popup with the generate-bill layout; the
                                // single-print layout is hidden below, so only the normal print
                                // and email actions remain.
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

                                // Closing the bill popup resets the cart, which ends the edit
                                // flow.
                                closeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        popupWindow.dismiss();
                                        popupWindow = null;
                                        popupView = null;
                                        cart.reset();
                                    }
                                });

                                printButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The popup closes only when printOrder reports success,
                                        // so a failed print keeps it open for another try;
                                        // printing alone does not reset the cart.
                                        if (ActivityPrinterConfig.printOrder(rootView.getContext(), cart)) {
                                            popupWindow.dismiss();
                                            popupWindow = null;
                                            popupView = null;
                                        }

                                    }
                                });

                                // sendBillByEmail reads the email field through popupView, which
                                // at this moment is this bill popup.
                                emailButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        sendBillByEmail();
                                    }
                                });

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
                        }
                    }
                });

        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));

        }


    }


    /**
     * Creates a product from the new-product popup and stores it locally. The popup fields are
     * read through popupView, so addNewProduct must have made that popup current. Validation and a
     * duplicate-barcode check come first; then an Order is filled, inserted through ProductStore
     * and a sync is started. For "add" the saved product also goes into the cart and the popup
     * closes. addNewProduct passes the category id as statusCode and the tax group id as
     * countField.
     */
    private void saveNewProduct(Context context, View loadingView, Spinner unitSpinner, EditText searchEditText, String fragmentType, String statusCode, String countField, String taxRate){
        int max = 8999999;
        int min = 1000000;
        Random rand = new Random();
        // nextInt(8999999) yields 0 to 8999998, so the id falls between 1000000 and 9999998.
        int orderId = rand.nextInt(max) + min;
        EditText productName = popupView.findViewById(R.id.prdName);
        EditText costPrice = popupView.findViewById(R.id.prdCostPrice);
        EditText mrp = popupView.findViewById(R.id.prdMrp);
        EditText hsnCode = popupView.findViewById(R.id.prdHsnCode);
        EditText tax = popupView.findViewById(R.id.prdTax);
        // The tax field is overwritten with the rate of the selected tax group before validation,
        // so the stored rate comes from the spinner rather than from typing.
        tax.setText(taxRate);
        EditText inventory = popupView.findViewById(R.id.prdInventory);
        EditText promo = popupView.findViewById(R.id.prdPromoPrice);
        Log.d("iuds", statusCode + "      " + countField + "       " + taxRate);
        // The unit is the spinner's selected item as text; String.valueOf turns a missing
        // selection into "null".
        String unit = String.valueOf(unitSpinner.getSelectedItem());

        // Name, barcode, tax, cost price, MRP and inventory are mandatory. HSN code and promo
        // price may stay empty.
        if (productName.getText().toString().isEmpty() || searchEditText.getText().toString().isEmpty()
                || tax.getText().toString().isEmpty() || costPrice.getText().toString().isEmpty() || mrp.getText().toString().isEmpty()
                || inventory.getText().toString().isEmpty()) {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.product_field_mandatory_msg));
            return;
        }

        // Rejects a barcode that already exists in the local product store, so one barcode maps to
        // a single product.
        Order existing = ProductStore.getProductByBarcode(getActivity(), searchEditText.getText().toString());
        if (existing != null) {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.prdct_brcode_txt) + " " + searchEditText.getText().toString() + " " + getResources().getString(R.string.already_exsist_txt));
            return;
        }

        // Loader popup is created but never shown
        View loadingLayout = inflater.inflate(R.layout.loader, null);
        TextView loadingText = loadingLayout.findViewById(R.id.loading_message);
        loadingText.setText(getResources().getString(R.string.saving_product_msg));
        PopupWindow loaderPopup = new PopupWindow(loadingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Every parse happens before the insert, so a bad number, for example "2.5" as inventory
        // for Integer.parseInt, ends in the failure toast with nothing stored.
        try {
            Order newOrder = new Order();
            newOrder.setOrderId(orderId);
            // Product fields are kept in Order setters: name as email, barcode as note, cost price
            // as discount, MRP as shipping cost, tax and total, HSN code as customer name, tax
            // rate as grand total, stock as item count and unit as channel. The barcode lookups
            // and loadInvoice read the same fields, so this mapping must stay in step with them.
            newOrder.setEmail(productName.getText().toString());
            newOrder.setNote(searchEditText.getText().toString());
            newOrder.setDiscount(Double.parseDouble(costPrice.getText().toString()));
            newOrder.setShippingCost(Double.parseDouble(mrp.getText().toString()));
            newOrder.setTax(Double.parseDouble(mrp.getText().toString()));
            newOrder.setCustomerName(hsnCode.getText().toString());
            newOrder.setGrandTotal(Double.parseDouble(tax.getText().toString()));
            newOrder.setItemCount(Integer.parseInt(inventory.getText().toString()));
            // Both values are "0" when addNewProduct found no categories or no tax groups.
            newOrder.setCount(Integer.valueOf(countField));
            newOrder.setStatusCode(Integer.valueOf(statusCode));
            newOrder.setTotal(Double.parseDouble(mrp.getText().toString()));
            double mrpPrice = (Double.parseDouble(mrp.getText().toString()));
            // Price before tax is MRP divided by (rate/100 + 1). For example an MRP of 118 at 18
            // percent gives 118 / 1.18 = 100.0.
            double rateWithoutTax = (mrpPrice / ((Double.parseDouble(tax.getText().toString()) / 100) + 1));
            // Rounded to four decimals through a US-locale string so the decimal point parses
            // back. For example 100 at 5 percent gives 95.238095… stored as 95.2381.
            newOrder.setSubtotal(Double.parseDouble(String.format(Locale.US, "%.4f", rateWithoutTax)));
            newOrder.setPriority(1);
            newOrder.setChannel(unit);
            newOrder.setAttachments(new ArrayList<>());

            // MRP, pre-tax price and cost price are kept as one JSON string, which becomes the
            // first entry in the attachments list.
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
            newOrder.getAttachments().add(prices.toString());

            // Two tax labels in fixed order; the weights added below pair with them by position.
            newOrder.setLabels(new ArrayList<String>());
            newOrder.setWeights(new ArrayList<Double>());
            JSONArray labelArray = new JSONArray();
            labelArray.put("CGST");
            labelArray.put("SGST");
            newOrder.getLabels().add(labelArray.getString(0));
            newOrder.getLabels().add(labelArray.getString(1));

            JSONArray weightArray = new JSONArray();
            // The rate is split evenly between the two labels. For example 18 gives 9.0 and 9.0,
            // while 0 or a negative rate gives 0.0 and 0.0.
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
            if (Double.compare(0d, mrpPrice) >= 0) {
                Log.d("price", "   mrpPrice:   " + mrpPrice + "   promoPrice:    " + 0d);
            } else {
                productJson.put("promo", 0d);
            }

            // The insert reports success as a boolean; only true leads to the sync, the form reset
            // and the cart step.
            boolean inserted = ProductStore.insertProduct(context, newOrder);

            if (inserted) {

                // The user JSON gets isSynced = true and the value is read straight back, so
                // SyncManager.triggerSync runs after each successful insert. If put throws, the
                // method returns before the success toast.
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

                if (isSynced) {
                    SyncManager.triggerSync(context);
                }


                Log.d("product", newOrder.getNote().toString());

                // The form is cleared so the next product can be entered without closing the
                // popup.
                AppUtils.showToast(context, context.getResources().getString(R.string.new_product_msg_success));
                productName.setText("");
                costPrice.setText("");
                searchEditText.setText("");
                hsnCode.setText("");
                inventory.setText("");
                mrp.setText("");
                mrp.setText("");
                promo.setText("");
                // The "add" button re-reads the saved row by barcode so the cart receives the
                // stored product, added with no discount, and then the popup closes. The "save"
                // button keeps the popup open for the next product.
                if (fragmentType.equals("add")) {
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
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.create_product_failed_msg));
        }
    }

    /**
     * Handles the "SELFCHECKOUT" launch type. It hides the action layout, the delivery-charge row
     * and the floating action button, and marks both the cart's sale type and actionType. The
     * sales-person dialog then hides the sales-person spinner, requires a phone number and sends
     * the customer to QR payment. The barcode field gets focus so scanning can start at once.
     */
    private void applySelfCheckoutMode() {
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null) {
            if (getArguments().getString("TYPE").equals("SELFCHECKOUT")) {
                ((LinearLayout) rootView.findViewById(R.id.action_button_layout)).setVisibility(View.INVISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.delivery_charges_layout_view)).setVisibility(View.GONE);
                cart.setSaleType("SELFCHECKOUT");
                actionType = "SELFCHECKOUT";
                barcodeInput.requestFocus();
                actionButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the "Add_TO_CART" launch type with an "order" argument. After 100 ms each line of
     * that order is added with its own discount.
     */
    private void loadOrderIntoCart() {
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null) {
            if (getArguments().getString("TYPE").equals("Add_TO_CART") && getArguments().containsKey("order") && getArguments().getSerializable("order") != null) {
                SalesOrder order = (SalesOrder) getArguments().getSerializable("order");
                AppUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each line is looked up again in the local store by product id, so the
                        // product data comes from the device catalog and the order supplies only
                        // the discount.
                        for (Product product : order.getCartItems()) {
                            Order item = ProductStore.getProductById(appContext, product.getProductId());
                            cart.addProduct(item, product.getDiscount());
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Sends the bill to the customer through the notify endpoint. The phone comes from the cart
     * and the email from the current popup's email field. Both must be present, the phone must
     * match Patterns.PHONE and the email must match the pattern below. On success the bill popup
     * closes and the cart is reset.
     */
    private void sendBillByEmail() {
        EditText customerEmailEdit = popupView.findViewById(R.id.generate_bill_customer_email);
        // The cart phone comes from the sales-person dialog or from a loaded invoice; when it is
        // null the empty string is used, which fails the blank check below.
        String customerPhone = cart.getCustomerPhone() == null ? "" : cart.getCustomerPhone();
        String customerEmail = customerEmailEdit.getText().toString().trim();
        JSONObject requestParam = new JSONObject();
        Pattern pattern = Patterns.PHONE;
        boolean phone=pattern.matcher(customerPhone).matches();

        Pattern pattern_one = Pattern.compile("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b");
        Matcher matcher = pattern_one.matcher(customerEmail);

        // Blank checks come before the pattern checks, so a missing phone or email gets the
        // combined message rather than an invalid-format one.
        if (customerPhone.equals("") || customerPhone.length() == 0 || customerEmail.equals("") || customerEmail.length() == 0) {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_email_number_error_msg));
            return;
        }
        if (!phone) {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_mobile_number));
            return;
        }
        // Check if pattern matches
        if (!matcher.find()){
            AppUtils.showStyledToast(appContext, "Your Email Id is Invalid.");
        }
        else {
            try {
                // Only phone and email are sent; no order data goes with the request.
                requestParam.put("phone",customerPhone);
                requestParam.put("email",customerEmail);
                String commonUrl = PrefsStore.getStoreInfo(this.appContext).getJSONObject("data").getString("url");
                String url = commonUrl + "api/customerapi/notifycustomer";
                new ApiRequest(appContext, url, "POST", requestParam, new JsonCallback() {
                    @Override
                    public void onError(final Exception error){
                        Log.e("oncalled", "onFailure: ", error);
                        AppUtils.showStyledToast(appContext,appContext.getResources().getString(R.string.network_error_msg));
                    }

                    @Override
                    public void onResponse(final JSONObject serverResponse){
                        Log.d("oncalled", "onSuccess: " + serverResponse.toString());
                        try {
                            // Success ends the sale the same way closing the bill popup does: the
                            // popup goes away and the cart is reset.
                            if (serverResponse.getBoolean("success")) {
                                AppUtils.showToast(appContext, appContext.getResources().getString(R.string.email_sent_msg));
                                popupWindow.dismiss();
                                popupWindow = null;
                                popupView = null;
                                cart.reset();
                            } else {
                                // When the server refuses, its own msg text is shown and the popup
                                // stays open.
                                AppUtils.showStyledToast(appContext, serverResponse.getString("msg"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
                        }

                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
                AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
            }
        }
    }

    /**
     * Completes a full return of a loaded invoice. checkout calls it when actionType is
     * "COMPLETERETURN". It posts the loaded sale's id with actionType as the sale status, plus the
     * location. On success the local copy of that invoice is marked as a complete return. The cart
     * is reset after either answer.
     */
    private void submitReturnOrder() {
        View loaderView = inflater.inflate(R.layout.loader, null);
        TextView lMessage = loaderView.findViewById(R.id.loading_message);
        lMessage.setText(getResources().getString(R.string.return_order_msg));
        loadingPopup = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The loader is a local layout held in loadingPopup, outside the shared popup slot, so any
        // open popup stays underneath it.
        loadingPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);
        Log.d("returnOrders", "Orders");
        JSONObject requestBody = new JSONObject();
        try {
            // getReturnSaleId was copied into the cart by loadInvoice; without a loaded invoice
            // the value sent is whatever the cart holds.
            requestBody.put("sale_id", cart.getReturnSaleId());
            // Sends "COMPLETERETURN" as the status when reached through checkout.
            requestBody.put("sale_status", actionType);
            requestBody.put("location_id", PrefsStore.getUser(appContext).getJSONObject("data").getString("location_id"));
            String commonUrl = PrefsStore.getStoreInfo(this.appContext).getJSONObject("data").getString("url");
            String url = commonUrl + "api/sales/returnorder";
            new ApiRequest(appContext, url, "POST", requestBody, new JsonCallback() {
                @Override
                public void onError(final Exception error) {
                    Log.e("oncalled", "onFailure: ", error);
                    AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.network_error_msg));
                    loadingPopup.dismiss();
                }

                @Override
                public void onResponse(final JSONObject serverResponse) {
                    Log.d("returnInv", "onSuccess: " + serverResponse.toString());
                    try {
                        if (serverResponse.getBoolean("success")) {
                            Log.d("returnInv", "onSuccess: " + creditNoteNo);
                            // Uses the invoice number typed in the return popup to find the local
                            // sale, so this needs creditNoteNo from that popup.
                            SaleDao.markSaleAsCompleteReturn(appContext, creditNoteNo);
                            AppUtils.showToast(appContext, appContext.getResources().getString(R.string.order_success_return_msg));
                            cart.reset();
                            loadingPopup.dismiss();
                        } else {
                            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.order_return_failed_msg));
                            cart.reset();
                            loadingPopup.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
                        loadingPopup.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
            loadingPopup.dismiss();
        }
    }

    /**
     * Lets a right swipe remove a cart line. Only the foreground container of each row is moved,
     * through the default UI helper, so the rest of the row stays in place while the finger drags.
     */
    private void attachSwipeToDelete() {
        // Zero drag directions and RIGHT as the only swipe direction: lines cannot be reordered,
        // and a left swipe does nothing.
        ItemTouchHelper.SimpleCallback swipeToDeleteCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder != null) {
                    final RelativeLayout foregroundView = ((CartAdapter.CartViewHolder) viewHolder).foregroundContainer;
                    getDefaultUIUtil().onSelected(foregroundView);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Never reached for drags, because no drag directions were given above.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter position at swipe time picks the line; the CartAdapter was built
                // over this same cart.
                int position = viewHolder.getAdapterPosition();
                cart.removeItem(position);
            }
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Resets the foreground translation when the row is released or recycled, so a
                // reused row does not appear half-swiped.
                final RelativeLayout foregroundView = ((CartAdapter.CartViewHolder) viewHolder).foregroundContainer;
                getDefaultUIUtil().clearView(foregroundView);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                final RelativeLayout foregroundView = ((CartAdapter.CartViewHolder) viewHolder).foregroundContainer;
                getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                final RelativeLayout foregroundView = ((CartAdapter.CartViewHolder) viewHolder).foregroundContainer;
                getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // The helper is attached to the cart list built in setupPaymentButtons2, which calls this
        // method right after setting its adapter.
        new ItemTouchHelper(swipeToDeleteCallback).attachToRecyclerView(cartRecyclerView);
    }

    /**
     * Sends each listed view's clicks to onClick, which dispatches on view id. The fields must
     * already be bound by initViews, which is why onCreateView calls this after it.
     */
    private void registerClickListeners(){
        // onClick lets this second coupon-box id fall through to holdCart.
        couponBoxBtnTwo.setOnClickListener(this);
        discountButtonTwo.setOnClickListener(this);
        easyBillBtn.setOnClickListener(this);
        couponBoxButton.setOnClickListener(this);
        holdCartButton.setOnClickListener(this);
        checkoutButton2.setOnClickListener(this);
        cancelSaleButton.setOnClickListener(this);
        cartInfoImageView.setOnClickListener(this);
        discountButton.setOnClickListener(this);
        applyDiscountButton.setOnClickListener(this);
        // The two discount edit fields also get this listener, but onClick has no case for them,
        // so clicking them does nothing beyond focus. The switch below does have its own case.
        discountPercentEdit.setOnClickListener(this);
        directDiscountFixedEdit.setOnClickListener(this);
        toggleSwitch.setOnClickListener(this);
        closeDiscountPopup.setOnClickListener(this);
        addNewProductBtn.setOnClickListener(this);
        closeCouponImage.setOnClickListener(this);
        couponApplyButton.setOnClickListener(this);
        cameraScanImage.setOnClickListener(this);
        applyDeliveryChargesBtn.setOnClickListener(this);
    }

    /**
     * Static entry point for the category list. It filters the activity's product list by the
     * given category, using the context stored at attach time.
     */
    public static void openProduct(Attribute attribute) {
        ActivityContent.filterProductsByCategory(attribute, appContext);
    }

    /**
     * Writes the heading that matches actionType into totalText; loadInvoice calls it once an
     * invoice has loaded.
     */
    private void updateInvoiceHeading() {
        if (this.actionType.equals("EDIT")) {
            this.totalText.setText(getResources().getString(R.string.editing_invoice_heading_msg));
        } else if (this.actionType.equals("CREDITNOTE")) {
            this.totalText.setText(getResources().getString(R.string.credit_note_invoice_heading_msg));
        } else if (this.actionType.equals("CANCEL")) {
            this.totalText.setText(getResources().getString(R.string.cancel_invoice_heading_msg));
        } else if (this.actionType.equals("COMPLETERETURN")) {
            this.totalText.setText(getResources().getString(R.string.returning_invoice_heading_msg));
        } else {
            this.totalText.setText(getResources().getString(R.string.exchanging_invoice_heading_msg));
        }
    }

    /**
     * Toggles the bill-level coupon. When the cart has no bill discount and a positive total, the
     * code is checked on the server and applied as a flat discount. Otherwise any bill discount is
     * cleared and the field reset. Once a coupon is applied, the discount type is no longer
     * "NONE", so the next click takes the clearing branch.
     */
    private void applyCoupon() {
        if (cart.getDiscountType().equalsIgnoreCase("NONE") && cart.getGrandTotal()>0) {
            final String coupon = couponApplyEdit.getText().toString();
            // An empty code stops before any request is sent.
            if (coupon.equals("") || coupon.length() == 0) {
                AppUtils.showStyledToast(appContext, getResources().getString(R.string.coupon_field_blank));
                return;
            }
            try {
                JSONObject requestParam = new JSONObject();
                requestParam.put("coupon", coupon);
                String commonUrl = PrefsStore.getStoreInfo(this.appContext).getJSONObject("data").getString("url");
                String url = commonUrl + "api/customerapi/applycoupon";
                new ApiRequest(appContext, url, "POST", requestParam, new JsonCallback() {
                    @Override
                    public void onError(final Exception error) {
                        Log.e("oncalled", "onFailure: ", error);
                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.network_error_msg));
                    }

                    @Override
                    public void onResponse(final JSONObject serverResponse) {
                        Log.d("oncalled", "onSuccess: " + serverResponse.toString());
                        try {
                            if (serverResponse.getBoolean("success")) {
                                // The server sends the discount as a string inside data, and it is
                                // parsed into a Double here.
                                Double discount = Double.valueOf(serverResponse.getJSONObject("data").getString("discount"));
                                serverResponse.getJSONObject("data").getString("type");
                                // The discount must be above zero and below the current grand
                                // total. With a total of 500, 499.99 is applied, while 500 or 0
                                // shows the add-more-items message.
                                if (discount <= 0 || discount >= cart.getGrandTotal()) {
                                    AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.add_more_items_msg));
                                    return;
                                }
                                cart.setCouponCode(coupon);
                                // Stored as a flat bill discount; the cart's recalculation at the
                                // end of this branch applies it.
                                cart.setDiscountType("flatoff");
                                cart.setDiscountAmount(discount);
                                if(cart.getDiscountAmount()>0)
                                {
                                    // The button now reads "Clear", the text onClick inspects when
                                    // deciding whether a direct discount may be applied.
                                    couponApplyButton.setText("Clear");
                                }
                                AppUtils.showToast(appContext, appContext.getResources().getString(R.string.coupon_applied));
                                cart.calculateAndUpdate();
                            } else {
                                AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.invalid_coupon_msg));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
                        }

                    }
                });

            } catch (Exception e) {
                Log.e("oncalled", "displayServer: error:", e);
                AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
            }
        } else {
            // Clearing also turns tax-inclusive pricing off and empties the coupon field before
            // totals are recalculated.
            cart.setDiscountType("NONE");
            cart.setDiscountAmount(0.0);
            cart.setTaxInclusive(false);
            couponApplyButton.setText("Apply");
            couponApplyEdit.setText("");
            cart.calculateAndUpdate();
        }
    }

    /**
     * Opens a read-only summary of the cart totals. It opens only when the cart has lines and a
     * positive grand total; an empty cart shows a toast, and a cart whose total is zero or less
     * does nothing. Rows for additional discount, delivery charges, rounding and discount appear
     * only when their value is above zero.
     */
    private void showCartInfo() {
        if (cart.getCartItems().size() > 0) {
            if (cart.getGrandTotal() > 0) {
                if(popupWindow != null) {
                    popupWindow.dismiss();
                }
                popupView = inflater.inflate(R.layout.popup_cart_info, null);
                boolean isTablet = AppUtils.isTablet(appContext);
                LinearLayout container = popupView.findViewById(R.id.cart_info_sales_layout);
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                // Screen density turns the 600 dp tablet width into pixels. For example a density
                // of 2.0 gives (int)(600 × 2.0 + 0.5) = 1200 px; phones use the full width.
                final float width = getContext().getResources().getDisplayMetrics().density;
                // 600dp wide on tablets, full width otherwise
                int widthInPx = (int) (600 * width + 0.5f);

                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = isTablet ? widthInPx : ViewGroup.LayoutParams.MATCH_PARENT;
                container.setLayoutParams(layoutParams);

                ImageView cancelButton = popupView.findViewById(R.id.popup_cancel_btn_image_view);
                final TextView subTotalTextView = popupView.findViewById(R.id.bill_summary_sub_total_text_view);
                final TextView discountTextView = popupView.findViewById(R.id.bill_summary_discount_text_view);
                final TextView taxTextView = popupView.findViewById(R.id.bill_summary_tax_text_view);
                final TextView roundTextView = popupView.findViewById(R.id.bill_summary_round_text_view);
                final TextView totalTextView = popupView.findViewById(R.id.bill_summary_total_text_view);
                final TextView returnTextView = popupView.findViewById(R.id.bill_summary_return_text_view);
                final TextView finalTotalTextView = popupView.findViewById(R.id.bill_summary_final_total_text_view);
                final TextView finalTotalLabelTextView = popupView.findViewById(R.id.bill_summary_final_total_label);
                LinearLayout returnLayout = popupView.findViewById(R.id.bill_summary_return_container);
                LinearLayout finalTotalLayout = popupView.findViewById(R.id.bill_summary_final_container);
                final CheckBox spotDiscountCheckBox = popupView.findViewById(R.id.spot_discount_checkbox);
                final TextView appliedCouponDiscount = popupView.findViewById(R.id.apply_as_coupon_discount_text_view);
                final TextView addDiscountTotalTextView = popupView.findViewById(R.id.add_disc_text_view);

                // Checked means no receipt is required, the inverse of the cart flag, matching the
                // main-screen checkbox.
                spotDiscountCheckBox.setChecked(!cart.getReceiptRequired());
                if (cart.getDiscountAmount() > 0) {
                    popupView.findViewById(R.id.apply_as_coupon_container).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.user_message).setVisibility(View.VISIBLE);
                    appliedCouponDiscount.setText(AppUtils.formatCurrencyAmount(cart.getDiscountAmount()));
                }
                // The checkbox is offered only when a bill discount exists or a receipt is already
                // not required; otherwise it keeps its layout visibility.
                if (cart.getDiscountAmount() > 0 || !cart.getReceiptRequired()) {
                    spotDiscountCheckBox.setVisibility(View.VISIBLE);
                    spotDiscountCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Toggling changes the cart flag, recalculates, and rewrites the
                            // summary rows in place without rebuilding the popup.
                            cart.setReceiptRequired(!isChecked);
                            cart.calculateAndUpdate();
                            subTotalTextView.setText(AppUtils.formatPriceWithSymbol(cart.getSubtotal(), appContext));
                            discountTextView.setText(AppUtils.formatPriceWithSymbol(cart.getDiscountTotal(), appContext));
                            taxTextView.setText(AppUtils.formatPriceWithSymbol(cart.getTaxTotal(), appContext));
                            // Rounding adjustment is the rounded total minus the exact total. For
                            // example 99.6 gives 100 − 99.6 = 0.4.
                            roundTextView.setText(AppUtils.formatPriceWithSymbol(Math.round(cart.getGrandTotal()) - cart.getGrandTotal(), appContext));
                            totalTextView.setText(AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(cart.getGrandTotal())), appContext));
                            appliedCouponDiscount.setText(AppUtils.formatPriceWithSymbol(cart.getDiscountAmount(), appContext));
                            Double discountAmount = cart.getDiscountAmount();
                            popupView.findViewById(R.id.apply_as_coupon_container).setVisibility(discountAmount > 0 ? View.VISIBLE : View.GONE);
                            popupView.findViewById(R.id.user_message).setVisibility(discountAmount > 0 ? View.VISIBLE : View.GONE);
                        }
                    });
                }
                // For an exchange against a loaded invoice, the returned amount and the net
                // difference are shown as extra rows.
                if (cart.getReturnOrder() != null && cart.getReturnMode().equals("RETURN")) {
                    returnLayout.setVisibility(View.VISIBLE);
                    finalTotalLayout.setVisibility(View.VISIBLE);
                    returnTextView.setText("-" + AppUtils.formatPriceWithSymbol(cart.getReturnOrder().getGrandTotal(), appContext));
                    // Net amount = new cart total − returned invoice total. For example 500 − 320
                    // = 180 is shown as payable, and 300 − 320 = −20 is shown as 20 to refund. A
                    // difference that rounds to 0 also gets the refund label, because only a value
                    // above zero counts as payable.
                    double finalDifference = cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal();
                    finalTotalTextView.setText(AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(Math.abs(finalDifference))), appContext));
                    long finalDifferenceInt = Math.round(finalDifference);
                    finalTotalLabelTextView.setText(getResources().getString(finalDifferenceInt > 0 ? R.string.payable_amt_txt : R.string.refund_amt_txt));
                }

                subTotalTextView.setText(AppUtils.formatPriceWithSymbol(cart.getSubtotal(), appContext));
                discountTextView.setText(AppUtils.formatPriceWithSymbol(cart.getDiscountTotal(), appContext));
                taxTextView.setText(AppUtils.formatPriceWithSymbol(cart.getTaxTotal(), appContext));
                // The total row shows the rounded grand total, so 473.6 appears as 474.
                totalTextView.setText(AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(cart.getGrandTotal())), appContext));

                final LinearLayout addDiscountTotalTextViewLayout = popupView.findViewById(R.id.add_disc_text_view_layout);
                // The additional-discount row shows a rounded whole amount; for example 12.6 is
                // shown as 13.
                if (Double.compare(cart.getAdditionalDiscount(), 0.0) > 0) {
                    addDiscountTotalTextViewLayout.setVisibility(View.VISIBLE);
                    addDiscountTotalTextView.setText(AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(cart.getAdditionalDiscount())), appContext));
                } else {
                    addDiscountTotalTextViewLayout.setVisibility(View.GONE);
                }

                final TextView deliveryChargesTotalTextView = popupView.findViewById(R.id.dl_charges_text_view);
                final LinearLayout deliveryChargesTotalTextViewLayout = popupView.findViewById(R.id.dl_charges_text_view_layout);
                // Delivery charges are likewise shown rounded and only when positive.
                if (Double.compare(cart.getDeliveryCharges(), 0.0) > 0) {
                    deliveryChargesTotalTextViewLayout.setVisibility(View.VISIBLE);
                    deliveryChargesTotalTextView.setText(AppUtils.formatPriceWithSymbol(Double.valueOf(Math.round(cart.getDeliveryCharges())), appContext));
                } else {
                    deliveryChargesTotalTextViewLayout.setVisibility(View.GONE);
                }
                final LinearLayout roundTextViewLayout = popupView.findViewById(R.id.round_text_view_layout);
                // The rounding row is shown only when rounding goes up. For example 99.4 rounds to
                // 99, the difference is −0.4 and the row stays hidden.
                if (Double.compare(Math.round(cart.getGrandTotal()) - cart.getGrandTotal(), 0.0) > 0) {
                    roundTextViewLayout.setVisibility(View.VISIBLE);
                    roundTextView.setText(AppUtils.formatPriceWithSymbol(Math.round(cart.getGrandTotal()) - cart.getGrandTotal(), appContext));
                } else {
                    roundTextViewLayout.setVisibility(View.GONE);
                }
                final LinearLayout discountTextViewLayout = popupView.findViewById(R.id.disc_text_view_layout);
                if (Double.compare(cart.getDiscountTotal(), 0.0) > 0) {
                    discountTextViewLayout.setVisibility(View.VISIBLE);
                    discountTextView.setText(AppUtils.formatPriceWithSymbol(cart.getDiscountTotal(), appContext));
                } else {
                    discountTextViewLayout.setVisibility(View.GONE);
                }

                // The popup is created only after all rows are filled, then shown in the shared
                // slot.
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        popupWindow = null;
                        popupView = null;
                    }
                });
            }
        } else {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
        }
    }

    /**
     * Shows a popup to set or clear the cart's delivery charge. Both actions require a non-empty
     * cart. The main-screen price text is rewritten with the currency symbol and the charge
     * rounded to a whole amount.
     */
    private void applyDeliveryCharges() {

        final View popupContent = inflater.inflate(R.layout.delivery_charge_popup, null);
        // This popup is kept locally rather than in the shared slot, so it does not close a popup
        // already open there.
        final PopupWindow popup = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        final EditText deliveryChrages = popupContent.findViewById(R.id.deliveryCharges);
        // Prefills the current charge only when it is above zero, so a cart without charges opens
        // with an empty field.
        if (Double.compare(cart.getDeliveryCharges(), (double) 0) > 0) {
            deliveryChrages.setText(cart.getDeliveryCharges().toString());
        }
        String currencySymbol = AppUtils.getCurrencySymbol(appContext);
        popup.showAtLocation(rootView, Gravity.TOP, 0, 0);
        popupContent.findViewById(R.id.clear_delivery_charges).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(appContext, popupContent.findViewById(R.id.clear_delivery_charges));
                if (cart.getCartItems().size() > 0) {
                    Log.d("deliveryCharges", "deliveryCharges: " + 0.0);
                    cart.setDeliveryCharges(0.0);
                    // Clearing shows the currency symbol followed by a formatted zero.
                    deliveryPriceText.setText(currencySymbol + " " + AppUtils.formatWithLocale(AppUtils.roundToTwoDecimals(Math.round(0.0))));
                    popup.dismiss();
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }

            }
        });

        popupContent.findViewById(R.id.save_delivery_charges).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(appContext, popupContent.findViewById(R.id.save_delivery_charges));
                if (cart.getCartItems().size() > 0) {
                    // An empty field with items in the cart shows the empty-cart message and
                    // leaves the charge unchanged; the popup still closes below.
                    if ((deliveryChrages.getText().toString()).equals("")) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                    } else {
                        Double deliveryChargess = !deliveryChrages.getText().toString().equals("") ? Double.parseDouble(deliveryChrages.getText().toString()) : 0.0;
                        Log.d("deliveryCharges", "deliveryCharges: " + deliveryChargess);
                        cart.setDeliveryCharges(deliveryChargess);
                        // Shown rounded to a whole amount: 45.6 is shown as 46, while the cart
                        // keeps 45.6.
                        deliveryPriceText.setText(currencySymbol + " " + AppUtils.formatWithLocale(AppUtils.roundToTwoDecimals(Math.round(cart.getDeliveryCharges()))));
                    }
                    // The popup closes after any save attempt on a non-empty cart, including an
                    // empty field.
                    popup.dismiss();
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }

            }
        });
        // Closing leaves the charge as it was.
        popupContent.findViewById(R.id.close_delivery_popup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

    }

    /**
     * Shown when the camera permission is permanently denied. The positive button opens app
     * settings, the only place the permission can then be granted; the negative button just closes
     * the dialog.
     */
    private void showPermissionDenied() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(appContext);
        builder.setTitle(getString(R.string.dialog_permission_title));
        builder.setMessage(getString(R.string.dialog_permission_message));
        builder.setPositiveButton(getString(R.string.go_to_settings), (dialog, which) -> onCancelClicked(dialog, which));

        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissPermissionDialog(dialog, which));
        builder.show();
    }

    /**
     * Wires the quick-pay buttons on the main layout, each visible only when that method is
     * allowed. A tap goes straight to processPayment with no customer data and the method
     * preselected, skipping the sales-person dialog and the customer lookup.
     */
    private void setupPaymentButtons() {
        rootView.findViewById(R.id.pay_by_cash).setVisibility(AppUtils.isCashAllowed(appContext) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.pay_by_cash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cart.getCartItems().size() > 0) {
                    // "Cash" makes processPayment click its cash button, which prefills the due
                    // amount.
                    processPayment(v, null, "Cash");
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }

            }
        });

        rootView.findViewById(R.id.pay_by_card).setVisibility(AppUtils.isCardAllowed(appContext) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.pay_by_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cart.getCartItems().size() > 0) {
                    // "Card" falls into processPayment's default branch, which clicks the card
                    // button.
                    processPayment(v, null, "Card");
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }

            }
        });

        rootView.findViewById(R.id.pay_by_upi).setVisibility(AppUtils.isUpiAllowed(appContext) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.pay_by_upi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cart.getCartItems().size() > 0) {
                    // "Upi" makes processPayment click its UPI button.
                    processPayment(v, null, "Upi");
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }

            }
        });
    }

    /**
     * Speaks the bill total aloud; callers do this only when the speak-out setting is "soundOn".
     * The progress listener has empty bodies, so nothing reacts to the start, end or failure of
     * speech.
     */
    private void announceBill(SalesOrder salesOrder) {
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }
        });

        Bundle params = new Bundle();
        // The utterance id is placed in the bundle, while the speak call passes its own id string
        // as the fourth argument.
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
        // The total is rounded for speech; for example 473.6 is spoken as 474.
        String tts = "Bill Generated of " + (String.valueOf(Math.round(salesOrder.getGrandTotal()))) + "Rupees";
        // QUEUE_FLUSH drops any announcement still playing, so two quick bills do not queue up.
        speech.speak(tts, TextToSpeech.QUEUE_FLUSH, params, "Dummy String");
    }

    /**
     * Toggles the direct discount. With none applied and a positive total, it reads the percent
     * field first and the flat field second, checks the range and stores the discount. Otherwise
     * it clears the discount and re-enables both fields. Either way the discount bar's visibility
     * is flipped and the totals are recalculated.
     */
    private void applyDirectDiscount() {
        if (cart.getAdditionalDiscountType().equalsIgnoreCase("NONE") && cart.getGrandTotal() > 0) {
            try {
                // Tax-inclusive pricing is turned on before the fields are checked.
                cart.setTaxInclusive(true);
                // Percent wins when both fields are filled; the flat value is then ignored.
                if (!discountPercentEdit.getText().toString().trim().isEmpty()) {
                    double percentageOff = Double.parseDouble(discountPercentEdit.getText().toString());
                    // Percent must be above 0 and at most 99: 99 is accepted, while 0, 100 and
                    // negative values go to the invalid-discount toast.
                    if (percentageOff <= 0 || percentageOff > 99) {
                        throw new Exception();
                    }
                    cart.setAdditionalDiscountRef("percentoff");
                    cart.setAdditionalDiscountType("percentoff");
                    cart.setAdditionalDiscount(percentageOff);
                } else if (!directDiscountFixedEdit.getText().toString().trim().isEmpty()) {
                    double fixedOff = Double.parseDouble(directDiscountFixedEdit.getText().toString());
                    // The flat amount must be above 0 and below the grand total. With a total of
                    // 500, 499 is accepted and 500 is rejected.
                    if (fixedOff <= 0 || fixedOff >= cart.getGrandTotal()) {
                        throw new Exception();
                    }
                    cart.setAdditionalDiscountRef("flatoff");
                    cart.setAdditionalDiscountType("flatoff");
                    cart.setAdditionalDiscount(fixedOff);
                } else {
                    // Neither field filled counts as invalid input and shows the same toast.
                    throw new Exception();
                }
                // After a successful apply both fields are locked and the button reads "Clear", so
                // the next click removes the discount instead of stacking another.
                if (cart.getAdditionalDiscount() > 0 && (cart.getAdditionalDiscountType().equals("flatoff") || cart.getAdditionalDiscountType().equals("percentoff"))) {
                    discountPercentEdit.setEnabled(false);
                    directDiscountFixedEdit.setEnabled(false);
                    applyDiscountButton.setText("Clear");
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_discount_entered_msg));
            }
        } else {
            // Clearing resets type, amount and reference to "NONE"/0 and turns tax-inclusive
            // pricing back off.
            cart.setAdditionalDiscountType("NONE");
            cart.setAdditionalDiscount(0.0);
            cart.setAdditionalDiscountRef("NONE");
            discountPercentEdit.setEnabled(true);
            directDiscountFixedEdit.setEnabled(true);
            cart.setTaxInclusive(false);
            applyDiscountButton.setText("Apply");
            discountPercentEdit.setText("");
            directDiscountFixedEdit.setText("");
        }
        // The bar was open while the discount was entered, so flipping it here closes it after an
        // apply or clear.
        if (bottomBarLayout.getVisibility() == View.GONE) {
            bottomBarLayout.setVisibility(View.VISIBLE);
        } else {
            bottomBarLayout.setVisibility(View.GONE);
        }
        // Recalculation runs after every path, including the invalid-input one, so the totals
        // reflect whatever is now stored in the cart.
        cart.calculateAndUpdate();
    }

    /**
     * Opens or closes the direct-discount bar. Opening hides the coupon bar first, so only one of
     * the two is shown. When no direct discount is applied, both fields are enabled and emptied.
     */
    private void showDiscountPopup() {
        couponContainer.setVisibility(View.GONE);
        if (bottomBarLayout.getVisibility() == View.GONE) {
            bottomBarLayout.setVisibility(View.VISIBLE);
            // The field setup runs only when the bar is being opened and no direct discount is
            // applied; with a discount applied, the fields keep their locked values and the
            // "Clear" text.
            if (cart.getAdditionalDiscountType().equalsIgnoreCase("NONE")) {
                discountPercentEdit.setEnabled(true);
                directDiscountFixedEdit.setEnabled(true);
                discountPercentEdit.setText("");
                directDiscountFixedEdit.setText("");
                applyDiscountButton.setText("apply");
                if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("percentoff")) {
                    discountPercentEdit.setText(cart.getAdditionalDiscount().toString());
                    applyDiscountButton.setText("clear");
                } else {
                    discountPercentEdit.setText("");
                }
                if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("flatoff")) {
                    directDiscountFixedEdit.setText(cart.getAdditionalDiscount().toString());
                    applyDiscountButton.setText("clear");
                } else {
                    directDiscountFixedEdit.setText("");
                }
            }
        } else {
            // A second tap closes the bar without changing the discount.
            bottomBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the loyalty box of the checkout popup from the customer lookup response and wires
     * point redemption. Redeeming lowers the cart's grand total and raises its discount total
     * directly, and cancelling adds the points back. The box is hidden when the customer's reward
     * amount is 0.
     */
    private void bindCustomerInfo(View customerView, JSONObject customerInfo) {
        TextView lifeTimeSaleCustomer = customerView.findViewById(R.id.customer_life_time_sale);
        TextView customerPackageName = customerView.findViewById(R.id.customer_package_name);
        TextView customerRewardPoint = customerView.findViewById(R.id.customer_reward_point);
        TextView customerRewardAmount = customerView.findViewById(R.id.customer_reward_amount);
        LinearLayout customerBackgroundBox=customerView.findViewById(R.id.customer_redeem_box);
        try {
            // Lifetime sales total shown with its label.
            lifeTimeSaleCustomer.setText(appContext.getResources().getString(R.string.customer_life_time_text) + " " + customerInfo.getJSONObject("data").getString("total"));
            // org.json's getString returns a string or throws, so the "0" fallback is not reached
            // for a present key; a missing key throws into the catch below.
            String point_currentBalance = customerInfo.getJSONObject("data").getString("reward_points") != null ? customerInfo.getJSONObject("data").getString("reward_points") : "0";
            // reward_amt is read as an int; a missing or non-numeric value throws, and the redeem
            // buttons below are left unwired.
            Integer customer_redeemAmt = customerInfo.getJSONObject("data").getInt("reward_amt");

            // A zero reward amount hides the whole redeem box.
            if(customer_redeemAmt==0){
                customerBackgroundBox.setVisibility(View.GONE);
            }
            else{
                customerBackgroundBox.setVisibility(View.VISIBLE);
                customerPackageName.setText(appContext.getResources().getString(R.string.package_name_txt_msg) + " " + customerInfo.getJSONObject("data").getString("pkgName"));
                customerRewardPoint.setText(appContext.getResources().getString(R.string.reward_point_txt_msg) + " " + point_currentBalance);
                customerRewardAmount.setText(appContext.getResources().getString(R.string.reward_amount_txt_msg) + " " + customer_redeemAmt);
            }
            EditText redeemAmount=customerView.findViewById(R.id.redeemAmount);
            Button applyRedeemBtn=customerView.findViewById(R.id.applyRedeemButton);
            Button cancelRedeemBtn=customerView.findViewById(R.id.cancelRedeemButton);
            // Only apply is offered at first; the buttons swap after each action.
            cancelRedeemBtn.setVisibility(View.GONE);
            TextView billDiscountAmt=customerView.findViewById(R.id.bill_summary_discount_text_view);
            TextView billTotalAmt=customerView.findViewById(R.id.bill_summary_total_text_view);
            // Until points are redeemed, the full reward amount counts as left.
            cart.setPointsLeft(Double.valueOf(customer_redeemAmt));
            applyRedeemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String redeemAmt=redeemAmount.getText().toString();
                    // An empty redeem field shows the blank-points message.
                    if(redeemAmt.equals("") || redeemAmt.length()==0){
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.blank_reward_points));
                    }
                    else{
                        // The redeem amount may not exceed the rounded grand total. With a total
                        // of 474.4, which rounds to 474, a request for 475 is refused.
                        if(Double.compare(Math.round(cart.getGrandTotal()),Double.parseDouble(redeemAmt))<0){
                            AppUtils.showStyledToast(appContext, getResources().getString(R.string.total_amt_less_msg));
                        }
                        else{
                            // Nor may it exceed the reward amount available; with 200 available,
                            // 250 is refused.
                            if(Double.compare(customer_redeemAmt.doubleValue(),Double.parseDouble(redeemAmt))<0){
                                AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_amt));
                            }
                            else{
                                // Example: a total of 474.4 rounds to 474; redeeming 50 sets the
                                // grand total to 424, adds 50 to the discount total, sets points
                                // used to 50 and points left to 200 − 50 = 150.
                                Double remainingAmount=Math.round(cart.getGrandTotal())-Double.parseDouble(redeemAmt);
                                cart.setPointsLeft(Double.valueOf(customer_redeemAmt)-Double.parseDouble(redeemAmt));
                                cart.setPointsUsed(Double.parseDouble(redeemAmt));
                                cart.setGrandTotal(remainingAmount);
                                cart.setDiscountTotal(cart.getDiscountTotal()+Double.parseDouble(redeemAmt));
                                Log.d("remainingAmount", "onClick: " + remainingAmount);
                                Log.d("remainingAmount", "onClick: " + Double.parseDouble(redeemAmt));
                                // The popup's total row shows the new total rounded, and its
                                // discount row shows the raised discount.
                                billTotalAmt.setText(AppUtils.formatCurrencyAmount(Math.round(cart.getGrandTotal())));
                                billDiscountAmt.setText(AppUtils.formatCurrencyAmount(cart.getDiscountTotal()));
                                applyRedeemBtn.setVisibility(View.GONE);
                                cancelRedeemBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
            cancelRedeemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    redeemAmount.setText("");
                    // Undo: the grand total becomes the rounded total plus the points used, the
                    // discount total is reduced by them and the points left return to the full
                    // reward amount. Example: 424 + 50 = 474.
                    cart.setGrandTotal(Math.round(cart.getGrandTotal())+cart.getPointsUsed());
                    cart.setDiscountTotal(cart.getDiscountTotal()-cart.getPointsUsed());
                    cart.setPointsUsed(0.0);
                    cart.setPointsLeft(Double.valueOf(customer_redeemAmt));
                    billTotalAmt.setText(AppUtils.formatCurrencyAmount(Math.round(cart.getGrandTotal())));
                    billDiscountAmt.setText(AppUtils.formatCurrencyAmount(cart.getDiscountTotal()));
                    applyRedeemBtn.setVisibility(View.VISIBLE);
                    cancelRedeemBtn.setVisibility(View.GONE);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the add-product controls only when the user's can_create_product config is 1. A
     * missing config or a non-number leaves their visibility as the layout sets it.
     */
    private void setupListeners() {
        try {
            Integer addNewProductConfig = Integer.parseInt(PrefsStore.getUser(getContext()).getJSONObject("configs").getString("can_create_product"));
            Integer.parseInt(PrefsStore.getUser(getContext()).getJSONObject("configs").getString("price_editable"));
            if (addNewProductConfig == 1) {
                addProductLayout.setVisibility(View.VISIBLE);
                addNewProductBtn.setVisibility(View.VISIBLE);

            } else {
                addProductLayout.setVisibility(View.GONE);
                addNewProductBtn.setVisibility(View.GONE);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Handles the "CANCEL_ORDER" launch type. After 200 ms it opens the invoice-number popup with
     * the return-type toggle hidden; Enter on more than two characters passes the number to
     * cancelOrder. showReturnPopup also calls this in cancel mode, and it reopens only while that
     * argument is present.
     */
    private void setupProductList() {
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("CANCEL_ORDER")) {
            AppUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The popup reuses the shared slot, so any popup already there is dismissed
                    // first.
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                    popupView = inflater.inflate(R.layout.popup_return_invoice_id_popup, null);
                    EditText invoiceIDEditText = popupView.findViewById(R.id.order_return_invoice_id_edit_text);
                    ImageView cancelImageView = popupView.findViewById(R.id.popup_cancel_btn_image_view);

                    LinearLayout toggleReturnTypeLayout = popupView.findViewById(R.id.toggle_return_type_layout);
                    toggleReturnTypeLayout.setVisibility(View.GONE);
                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

                    cancelImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            popupWindow = null;
                            popupView = null;
                        }
                    });

                    invoiceIDEditText.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                // Same rule as the return popup: key-down Enter with more than two
                                // characters, so "123" is accepted and "12" is not.
                                if (keyCode == KeyEvent.KEYCODE_ENTER && invoiceIDEditText.getText().length() > 2) {
                                    cancelOrder(invoiceIDEditText.getText().toString());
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
            }, 200);
        }

    }

    /**
     * Cancels the loaded invoice on the server after a YES/NO confirmation. It builds a Volley
     * POST to the cancel endpoint with the loaded sale id and the user id. The request is queued
     * only on YES; NO closes the dialog and sends nothing. Success resets the cart and shows the
     * action buttons again.
     */
    private void cancelInvoice() {
        JSONObject cancelInvoiceRequestData = new JSONObject();
        try {
            // The sale id comes from the invoice attached by loadInvoice, so an invoice must have
            // been loaded first.
            cancelInvoiceRequestData.put("sale_id", cart.getReturnOrder().getReturnSaleId());
            // The user id is read as an int here, while other requests send it as a string.
            cancelInvoiceRequestData.put("user", PrefsStore.getUser(rootView.getContext()).getJSONObject("data").getInt("id"));

            JsonObjectRequest cancelInvoiceRequest = new JsonObjectRequest(Request.Method.POST, PrefsStore.getStoreInfo(rootView.getContext()).getJSONObject("data").getString("url") + "api/sales/cancel", cancelInvoiceRequestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // cancelOrder hid the action layout while an invoice was open; it becomes
                        // visible again once the cancel succeeds.
                        if (response.getBoolean("success")) {
                            cart.reset();
                            ((LinearLayout) rootView.findViewById(R.id.action_button_layout)).setVisibility(View.VISIBLE);
                            // The server's own message is shown in a non-cancelable dialog that
                            // only OK closes.
                            new AlertDialog.Builder(rootView.getContext()).setMessage(response.getString("message")).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            }).create().show();
                        } else {
                            // On refusal the cart keeps the loaded invoice, so the cancel can be
                            // retried.
                            AppUtils.showStyledToast(rootView.getContext(), response.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.showStyledToast(rootView.getContext(), "Network Error!");
                }
            }) {
                // Auth headers come from the stored user; missing values are sent as empty strings
                @Override
                public Map<String, String> getHeaders() {
                    // Headers are built each time Volley asks for them. A missing user or missing
                    // fields send empty strings instead of omitting the header.
                    Map<String, String> headers = new HashMap<>();
                    JSONObject user = PrefsStore.getUser(appContext);
                    String API_Key = null, Lang = null, RID = null;

                    if (user != null) {
                        try {
                            API_Key = user.getJSONObject("data").getString("apikey");
                            RID = user.getJSONObject("data").getString("rid");
                            Lang = user.getString("language");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (Lang == null) {
                        Lang = "";
                    }

                    if (RID == null) {
                        RID = "";
                    }

                    headers.put("API-KEY", (API_Key != null) ? API_Key : "");
                    headers.put("LANG", Lang);
                    headers.put("RID", RID);

                    return headers;
                }
            };

            // The confirmation is a non-cancelable AlertDialog, so a tap outside cannot close it
            // and one of the two buttons must be chosen.
            new AlertDialog.Builder(rootView.getContext()).setMessage("Are you sure you want to cancel this invoice ?").setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The shared Volley queue sends the request prepared above.
                    VolleySingleton.getInstance(rootView.getContext()).addToRequestQueue(cancelInvoiceRequest);
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showStyledToast(rootView.getContext(), "Error!");
        }

    }

    /**
     * Handles the "CREDITNOTE" launch type. After 200 ms it sets both the cart's return mode and
     * actionType, then opens the credit-note invoice popup.
     */
    private void handleCreditNote() {
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("CREDITNOTE")) {
            AppUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cart.setReturnMode("CREDITNOTE");
                    actionType = "CREDITNOTE";
                    refreshCreditNote();
                }
            }, 200);
        }
    }

    /**
     * Builds the pre-payment dialog. It collects the sales person, the customer phone and name,
     * and optionally a coupon or credit note stored as the cart's additional discount. Continue
     * validates the phone against the customer_required config and moves on to payment, the
     * customer lookup or QR payment. Any exception while building it, such as a missing salesexes
     * list, shows the sales-person error toast.
     */
    private void showSalesPersonDialog(View rootview, String actiontype) {
        try {
            // Sales persons come from the stored user's salesexes array.
            JSONArray salespersons = PrefsStore.getUser(appContext).getJSONArray("salesexes");
            // The dialog replaces whatever popup was open in the shared slot.
            if (popupWindow != null) popupWindow.dismiss();
            List<String> sal_limits = new ArrayList<>();
            // "Select" sits at position 0, so spinner position k + 1 maps to salespersons index k.
            sal_limits.add("Select");
            for (int k = 0; k < salespersons.length(); k++) {
                sal_limits.add(salespersons.getJSONObject(k).getString("first_name") + " " + salespersons.getJSONObject(k).getString("last_name"));
            }
            View customView = inflater.inflate(R.layout.popup_sales_person, null);
            // This is an AlertDialog, not the shared popup, so it is dismissed through its own
            // reference.
            final AlertDialog dialog_buy = new AlertDialog.Builder(appContext).create();
            dialog_buy.setView(customView);
            boolean isTablet = AppUtils.isTablet(appContext);

            final RelativeLayout linearLayout = customView.findViewById(R.id.popup_sales_person_layout);
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            float scale = getContext().getResources().getDisplayMetrics().density;
            // Same 600 dp tablet width rule as the other popups; at a density of 3.0 it becomes
            // 1800 px.
            int dpWidthInPx = (int) (600 * scale + 0.5f);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = (isTablet) ? dpWidthInPx : ViewGroup.LayoutParams.MATCH_PARENT;
            linearLayout.setLayoutParams(params);

            final View cancel = customView.findViewById(R.id.popup_cancel_btn_image_view);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog_buy.dismiss();
                }
            });

            final LinearLayout coupontype = customView.findViewById(R.id.coupon_credit_cust_layout);

            // Coupons and credit notes are not offered while the cart is in return mode.
            if (cart.getReturnMode().equals("RETURN")) {
                coupontype.setVisibility(View.GONE);
            } else {
                coupontype.setVisibility(View.VISIBLE);
            }

            // Defaults to optional when the config cannot be read; self-checkout then forces "1".
            String customerRequired = "0";
            try {
                JSONObject configData = PrefsStore.getUser(appContext).getJSONObject("configs");
                customerRequired = configData.getString("customer_required");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (actionType.equals("SELFCHECKOUT")) customerRequired = "1";
            TextView customerRequiredLabel = customView.findViewById(R.id.customer_mandatory_label);
            // The mandatory marker is hidden only when a customer is optional.
            if (customerRequired.equals("0")) customerRequiredLabel.setVisibility(View.GONE);

            dialog_buy.show();
            final Spinner spinnerSalesPerson = customView.findViewById(R.id.sales_person_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(customView.getContext(),
                    android.R.layout.simple_spinner_dropdown_item, sal_limits);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSalesPerson.setAdapter(adapter);

            final AutoCompleteTextView mobile_no = customView.findViewById(R.id.customer_mobile);
            final AutoCompleteTextView customer_name = customView.findViewById(R.id.customer_name);

            // Values already on the cart, for example from a loaded invoice, are prefilled.
            if (cart.getCustomerPhone() != null) {
                mobile_no.setText(cart.getCustomerPhone());
            }
            if (cart.getCustomerAddress() != null) {
                customer_name.setText(cart.getCustomerAddress());
            }

            // Self-checkout hides the sales-person spinner and skips customer suggestions.
            if (actionType.equals("SELFCHECKOUT")) {
                spinnerSalesPerson.setVisibility(View.GONE);
                customerRequired = "1";
            } else {
                final ArrayList<ShippingAddress> addressList = new ArrayList<ShippingAddress>();
                // Both autocomplete fields share one address list, which starts empty; the
                // adapters fill suggestions by phone or by name.
                mobile_no.setAdapter(new CustomerSearchAdapter(customView.getContext(),
                        R.layout.popup_sales_person, R.id.lbl_phone, addressList, "phone"));

                mobile_no.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        AppUtils.hideKeyboard(appContext, mobile_no);
                        // Suggestions keep the name in the postcode field and the phone in the
                        // country field, the same way syncAndFinish stores customers, so these
                        // setters read them back.
                        ShippingAddress address = (ShippingAddress) parent.getItemAtPosition(position);
                        if (address != null) {
                            customer_name.setText(address.getPostcode());
                            mobile_no.setText(address.getCountry());
                        }
                    }
                });

                customer_name.setAdapter(new CustomerSearchAdapter(customView.getContext(),
                        R.layout.popup_sales_person, R.id.lbl_name, addressList, "name"));

                customer_name.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        AppUtils.hideKeyboard(appContext, customer_name);
                        ShippingAddress address = (ShippingAddress) parent.getItemAtPosition(position);
                        if (address != null) {
                            customer_name.setText(address.getPostcode());
                            mobile_no.setText(address.getCountry());
                        }
                    }
                });
            }


            // A final copy for the listener, because customerRequired is reassigned above.
            final String customerreq = customerRequired;
            customView.findViewById(R.id.sales_person_continue_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View orig) {
                    AppUtils.hideKeyboard(appContext, customView.findViewById(R.id.sales_person_continue_btn));

                    // The sale id is set to 1 before any path below is taken.
                    if (active) {
                        cart.setSaleId(1);
                    }

                    // Spinner position 0 is the "Select" placeholder
                    try {
                        cart.setSalesPerson(salespersons.getJSONObject(spinnerSalesPerson.getSelectedItemPosition() - 1).getString("person_id"));
                    } catch (Exception e) {

                    }

                    // Phone validity is checked by length and by Patterns.PHONE; for example
                    // "12345" has length 5 and gets the invalid-number toast.
                    int length_id = mobile_no.getText().length();
                    boolean validPhone = android.util.Patterns.PHONE.matcher(mobile_no.getText().toString()).matches();

                    // Optional customer. An empty phone goes straight to processPayment without
                    // customer data. A ten-character valid phone is looked up through
                    // loadCustomerByPhone. Anything else is rejected. Phone and name are written
                    // to the cart on every path in this branch.
                    if (customerreq.equals("0")) {
                        cart.setCustomerPhone(mobile_no.getText().toString());
                        cart.setCustomerAddress(customer_name.getText().toString());
                        // An empty phone skips the lookup, so the checkout popup opens with the
                        // add-membership form.
                        if (length_id == 0) {
                            dialog_buy.dismiss();
                            processPayment(rootView, null, null);
                        } else if (length_id == 10 && validPhone) {
                            cart.setCustomerPhone(mobile_no.getText().toString());
                            cart.setCustomerAddress(customer_name.getText().toString());
                            dialog_buy.dismiss();
                            loadCustomerByPhone(cart.getCustomerPhone());
                        } else {
                            AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_mobile_number_msg));
                        }
                    } else if (length_id == 10 && validPhone) {
                        cart.setCustomerPhone(mobile_no.getText().toString());
                        cart.setCustomerAddress(customer_name.getText().toString());
                        dialog_buy.dismiss();
                        if (actionType.equals("SELFCHECKOUT")) {
                            showQrPayment(orig, appContext);
                        } else {
                            loadCustomerByPhone(cart.getCustomerPhone());
                        }
                    } else {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_mobile_number_msg));
                    }
                }
            });


            final EditText couponText = customView.findViewById(R.id.coupon_cust_apply_txt_view);
            final Button couponButton = customView.findViewById(R.id.coupon_cust_apply_btn_image_view);

            final LinearLayout couponLayout = customView.findViewById(R.id.coupon_cust_linearlayout);
            final LinearLayout creditNoteLayout = customView.findViewById(R.id.credit_note_cust_linearlayout);
            final Switch creditCouponSwitch = customView.findViewById(R.id.creditCouponSwitch);


            // The coupon entry is shown by default and the credit-note entry is hidden until the
            // switch is turned on.
            couponLayout.setVisibility(View.VISIBLE);
            creditNoteLayout.setVisibility(View.GONE);
            // The switch only swaps which of the two entries is visible; it does not clear an
            // applied discount.
            creditCouponSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d("switchValue", "isChecked");
                    if (isChecked) {
                        Log.d("switchValue", "isChecked");
                        couponLayout.setVisibility(View.GONE);
                        creditNoteLayout.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("switchValue", "soundOff");
                        couponLayout.setVisibility(View.VISIBLE);
                        creditNoteLayout.setVisibility(View.GONE);
                    }
                }
            });

            // Reopening the dialog with a coupon already applied shows its code and a "Clear"
            // button.
            if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("coupon")) {
                couponText.setText(cart.getAdditionalDiscountRef());
                couponButton.setText("Clear");
                couponButton.setBackgroundColor(R.color.danger_red);
                couponLayout.setVisibility(View.VISIBLE);
                creditNoteLayout.setVisibility(View.GONE);
            }

            // Credit note
            final EditText couponText_Cust = customView.findViewById(R.id.credit_note_cust_apply_txt_view);
            final EditText invText_EntInv = customView.findViewById(R.id.credit_note_inv_apply_txt_view);
            final Button creditNoteButton = customView.findViewById(R.id.credit_note_cust_apply_btn_image_view);


            // Likewise for an applied credit note, which also shows the invoice number kept in the
            // cart's coupon type and turns the switch on.
            if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("creditnote")) {
                couponText_Cust.setText(cart.getAdditionalDiscountRef());
                invText_EntInv.setText(cart.getCouponType());
                creditNoteButton.setText("Clear");
                creditNoteButton.setBackgroundColor(R.color.danger_red);
                creditCouponSwitch.setChecked(true);
                couponLayout.setVisibility(View.GONE);
                creditNoteLayout.setVisibility(View.VISIBLE);
            }

            // Button text selects the action. "Apply" validates and asks the server; any other
            // text clears the additional discount back to "NONE" and recalculates.
            couponButton.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View lease) {
                             if (couponButton.getText().toString().equalsIgnoreCase("Apply")) {

                                 // Only one additional discount at a time: a coupon, credit note
                                 // or direct discount already stored blocks a new one.
                                 if (cart.getAdditionalDiscountType().equals("NONE")) {
                                     final String strCoupon = couponText.getText().toString();
                                     final String custPhone = mobile_no.getText().toString();


                                     boolean validPhone = android.util.Patterns.PHONE.matcher(mobile_no.getText().toString()).matches();
                                     int length_id = mobile_no.getText().length();

                                     // The coupon request needs the customer's phone, so it must
                                     // be valid before the code is checked.
                                     if (custPhone.equals("") || custPhone.length() == 0) {
                                         AppUtils.showStyledToast(appContext, getResources().getString(R.string.mobile_field_blank));
                                     } else if (length_id == 10 && validPhone) {

                                         if (strCoupon.equals("") || strCoupon.length() == 0) {

                                             AppUtils.showStyledToast(appContext, getResources().getString(R.string.coupon_field_blank));

                                         } else {
                                             // A local loader, separate from the dialog; each
                                             // branch of the request below dismisses it.
                                             final View customView = inflater.inflate(R.layout.popup_loader, null);
                                             final PopupWindow popLoader = new PopupWindow(customView,
                                                     ViewGroup.LayoutParams.MATCH_PARENT,
                                                     ViewGroup.LayoutParams.MATCH_PARENT, true);
                                             popLoader.setSoftInputMode(
                                                     WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                                             popLoader.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                                             try {
                                                 JSONObject jsonbody = new JSONObject();
                                                 // Sends the coupon together with the phone, unlike
                                                 // applyCoupon, which sends the code alone.
                                                 jsonbody.put("coupon", strCoupon);
                                                 jsonbody.put("phone", custPhone);

                                                 JSONObject storeInfo = PrefsStore.getStoreInfo(appContext);
                                                 String apiUrl = storeInfo.getJSONObject("data").getString("url");
                                                 String url = apiUrl + "api/customerapi/applycoupon";

                                                 new ApiRequest(appContext, url, "POST", jsonbody, new JsonCallback() {
                                                     @Override
                                                     public void onError(Exception e) {
                                                         Log.e("oncalled", "onFailure: ", e);
                                                         popLoader.dismiss();
                                                         AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.network_error_msg));
                                                     }

                                                     @Override
                                                     public void onResponse(JSONObject apiResponse) {
                                                         Log.d("oncalled", "onSuccess: " + apiResponse.toString());
                                                         try {
                                                             popLoader.dismiss();
                                                             if (apiResponse.getBoolean("success")) {
                                                                 Double discount = Double.valueOf(apiResponse.getJSONObject("data").getString("discount"));
                                                                 apiResponse.getJSONObject("data").getString("type");

                                                                 // Same range rule as the bill coupon: the discount
                                                                 // must be above zero and below the grand total.
                                                                 if (discount <= 0 || discount >= cart.getGrandTotal()) {
                                                                     AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.add_more_items_msg));
                                                                 } else {
                                                                     cart.setAdditionalDiscountRef(strCoupon);
                                                                     // Stored in the additional-discount fields with type
                                                                     // "coupon", unlike applyCoupon, which uses the bill
                                                                     // discount fields. A dialog coupon and a main-screen
                                                                     // coupon are therefore kept apart.
                                                                     cart.setAdditionalDiscountType("coupon");
                                                                     cart.setAdditionalDiscount(discount);
                                                                     if (cart.getAdditionalDiscount() > 0) {
                                                                         couponButton.setText("Clear");
                                                                         couponButton.setBackgroundColor(R.color.danger_red);
                                                                     }
                                                                     AppUtils.showToast(appContext, appContext.getResources().getString(R.string.coupon_applied));
                                                                     // Recalculating applies the new discount to the
                                                                     // cart's totals.
                                                                     cart.calculateAndUpdate();
                                                                 }
                                                             } else {
                                                                 AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.invalid_coupon_msg));
                                                                 return;
                                                             }
                                                         } catch (JSONException e) {
                                                             e.printStackTrace();
                                                             popLoader.dismiss();
                                                             AppUtils.showStyledToast(appContext,
                                                                     appContext.getResources().getString(R.string.something_went_wrong_error));
                                                         }
                                                     }
                                                 });
                                             } catch (Exception e) {
                                                 Log.e("oncalled", "displayServer: error:", e);
                                                 AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                                                 popLoader.dismiss();
                                             }

                                         }


                                     } else {
                                         AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_mobile_number));
                                     }
                                 } else {
                                     AppUtils.showStyledToast(appContext, getResources().getString(R.string.add_disc_already_enter_msg));
                                 }

                             } else {
                                 cart.setAdditionalDiscountRef("NONE");
                                 cart.setAdditionalDiscountType("NONE");
                                 cart.setAdditionalDiscount(0.0);
                                 couponButton.setText("Apply");
                                 couponButton.setBackgroundColor(R.color.success_green);
                                 cart.calculateAndUpdate();
                             }

                         }
                     }
            );


            // Applies or clears a credit note, with the same text-driven toggle as the coupon
            // button. Applying needs the invoice number and the credit note number, asks the
            // server for the credit amount and stores it as the additional discount.
            creditNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (creditNoteButton.getText().toString().equalsIgnoreCase("Apply")) {

                        if (cart.getAdditionalDiscountType().equals("NONE")) {
                            final String strCoupon = couponText_Cust.getText().toString();
                            final String strInv = invText_EntInv.getText().toString();

                            // The invoice number is checked first, so when both are empty the
                            // invoice message is shown.
                            if (strInv.equals("") || strInv.length() == 0) {
                                AppUtils.showStyledToast(appContext, getResources().getString(R.string.inv_field_blank));
                            } else {

                                if (strCoupon.equals("") || strCoupon.length() == 0) {
                                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.credit_field_blank));
                                } else {
                                    final View customView = inflater.inflate(R.layout.popup_loader, null);
                                    final PopupWindow popLoader = new PopupWindow(customView,
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT, true);
                                    popLoader.setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                                    popLoader.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                                    try {
                                        JSONObject jsonbody = new JSONObject();
                                        // The body carries the credit note number and the invoice
                                        // it belongs to.
                                        jsonbody.put("crdnoteno", strCoupon);
                                        jsonbody.put("invoiceno", strInv);

                                        JSONObject storeInfo = PrefsStore.getStoreInfo(appContext);
                                        String apiUrl = storeInfo.getJSONObject("data").getString("url");
                                        String url = apiUrl + "api/creditnoteapi/apply";

                                        new ApiRequest(appContext, url, "POST", jsonbody, new JsonCallback() {
                                            @Override
                                            public void onError(Exception e) {
                                                Log.e("oncalled", "onFailure: ", e);
                                                popLoader.dismiss();
                                                AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.network_error_msg));
                                            }

                                            @Override
                                            public void onResponse(JSONObject apiResponse) {
                                                Log.d("oncalled", "onSuccess: " + apiResponse.toString());
                                                try {
                                                    popLoader.dismiss();
                                                    if (apiResponse.getBoolean("success")) {
                                                        // Unlike the coupon response, the credit amount is
                                                        // read from the top level of the response, not from
                                                        // data.
                                                        Double discount = Double.valueOf(apiResponse.getString("credit_amt"));

                                                        // The credit must be above zero and below the grand
                                                        // total; with a total of 300, a credit of 300 is
                                                        // refused.
                                                        if (discount <= 0 || discount >= cart.getGrandTotal()) {
                                                            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.add_more_items_msg));
                                                        } else {
                                                            cart.setAdditionalDiscountRef(strCoupon);
                                                            cart.setAdditionalDiscountType("creditnote");
                                                            cart.setAdditionalDiscount(discount);
                                                            // The invoice number is kept in the coupon type
                                                            // field so a reopened dialog can prefill it.
                                                            cart.setCouponType(strInv);
                                                            if (cart.getAdditionalDiscount() > 0) {
                                                                creditNoteButton.setText("Clear");
                                                                creditNoteButton.setBackgroundColor(R.color.danger_red);
                                                            }
                                                            AppUtils.showToast(appContext, appContext.getResources().getString(R.string.credit_note_applied));
                                                            cart.calculateAndUpdate();
                                                        }
                                                    } else {
                                                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.invalid_credit_note_msg));
                                                        return;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    popLoader.dismiss();
                                                    AppUtils.showStyledToast(appContext,
                                                            appContext.getResources().getString(R.string.something_went_wrong_error));
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e("oncalled", "displayServer: error:", e);
                                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                                        popLoader.dismiss();
                                    }
                                }
                            }
                        } else {
                            AppUtils.showStyledToast(appContext, getResources().getString(R.string.add_disc_already_enter_msg));
                        }
                    } else {
                        // Clearing also resets the stored invoice number to "NONE".
                        cart.setAdditionalDiscountRef("NONE");
                        cart.setAdditionalDiscountType("NONE");
                        cart.setCouponType("NONE");
                        cart.setAdditionalDiscount(0.0);
                        creditNoteButton.setText("Apply");
                        creditNoteButton.setBackgroundColor(R.color.success_green);
                        cart.calculateAndUpdate();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.sales_person_error_msg));
        }

    }

    /**
     * Entry point of the checkout button ("CHECKOUT") and the customer button ("ADDCUSTOMER").
     * Complete return, credit note and cancel go straight to their server calls without the cart
     * checks. A normal checkout needs items. A positive-total cart tied to a loaded invoice skips
     * the dialog and looks the customer up directly. Everything else reaches the sales-person
     * dialog.
     */
    private void checkout(View rootView, String isSale) {
        // "ADDCUSTOMER" skips every check below and opens the dialog at once.
        if (isSale.equals("CHECKOUT")) {
            if (actionType.equals("COMPLETERETURN")) {
                submitReturnOrder();
                return;
            } else if (actionType.equals("CREDITNOTE")) {
                createCreditNote();
                return;
            } else if (actionType.equals("CANCEL")) {
                cancelInvoice();
                return;
            } else if (cart.getCartItems().size() <= 0) {
                AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                return;
            }
            // Return and edit carts with a positive total already carry the invoice's customer, so
            // they skip the dialog.
            if (cart.getGrandTotal() > 0 && cart.getCartItems().size() > 0) {
                if (cart.getReturnOrder() != null) {
                    cart.setSaleId(1);
                    loadCustomerByPhone(cart.getCustomerPhone());
                    return;
                }
            } else {
                // A total of zero or less stops silently.
                return;
            }
        }
        showSalesPersonDialog(rootView, isSale);
    }


    /**
     * Handles the "CONTINUE" launch type for a held sale. After 100 ms it reloads that sale's
     * lines from SaleDao and re-adds each with its discount. It records the held order number so
     * that saving or holding again deletes the old held copy.
     */
    private void restoreContinuedOrder() {
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("CONTINUE")) {
            if (getArguments().containsKey("order") && getArguments().getSerializable("order") != null) {

                final SalesOrder order = (SalesOrder) getArguments().getSerializable("order");

                AppUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Lines come from the stored copy of the sale, not from the serialized
                        // argument, which is used only for its order number.
                        for (Product productRef : SaleDao.getSaleById(rootView.getContext(), order.getOrderNumber()).getCartItems()) {

                            Order actualProduct = ProductStore.getProductById(rootView.getContext(), productRef.getProductId());

                            // When the product id is not in the store, the line's description is
                            // tried as a barcode.
                            if (actualProduct == null) {
                                actualProduct = ProductStore.getProductByBarcode(appContext, productRef.getDescription());
                            }

                            cart.addProduct(actualProduct, productRef.getDiscount());
                        }

                        // syncAndFinish and holdCart read this id to delete the held copy once the
                        // sale is saved again.
                        cart.setHoldOrderId(order.getOrderNumber());

                    }
                }, 100);

            }
        }
    }


    /**
     * Builds the new-product popup in the shared slot, fills its tax, category and unit spinners,
     * and wires barcode generation and the two save buttons. Both save buttons call saveNewProduct
     * with the ids of the current selections, differing only in "add" versus "save".
     */
    private void addNewProduct(View v) {
        if (popupWindow != null)
            popupWindow.dismiss();
        popupView = inflater.inflate(R.layout.popup_new_product, null, false);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Anchored at the clicked view rather than rootView, centered on screen.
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
        // Both maps are keyed by spinner position, so a selection index maps back to a group:
        // position 1 gives taxIds.get(1) and taxRates.get(1).
        HashMap<Integer, String> taxIds = new HashMap<>(), taxRates = new HashMap<>();
        // Starts as an empty array so that a missing tax_group, which throws before reassignment,
        // still leaves user.length() at 0.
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
        // With no tax groups the spinner row is hidden, and the save buttons then send "0" for
        // both group and rate.
        if (user.length() > 0) {
            taxSpinner.setVisibility(View.VISIBLE);
            toolbarTaxSpinnerProductAdd.setVisibility(View.VISIBLE);
        } else {
            taxSpinner.setVisibility(View.GONE);
            toolbarTaxSpinnerProductAdd.setVisibility(View.GONE);
        }
        //Category data
        LinearLayout toolbarCategorySpinnerProductAdd = popupView.findViewById(R.id.toolbar_category_spinner_prdct_add_layout);
        Spinner categorySpinner = popupView.findViewById(R.id.toolbar_category_spinner_prdct_add);
        // Each category's quantity field is used as its id and its key as the display name.
        List<Attribute> categories = CategoryDao.queryCategories(appContext, null, null);

        String[] catData = new String[categories.size()];
        HashMap<Integer, String> catIds = new HashMap<>();
        try {
            for (int i = 0; i < categories.size(); i++) {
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
        // With no categories the row is hidden and the category sent is "0".
        if (categories.size() > 0) {
            categorySpinner.setVisibility(View.VISIBLE);
            toolbarCategorySpinnerProductAdd.setVisibility(View.VISIBLE);
        } else {
            categorySpinner.setVisibility(View.GONE);
            toolbarCategorySpinnerProductAdd.setVisibility(View.GONE);
        }

        final EditText barcodeEdit = popupView.findViewById(R.id.prdBarcode);
        Button generateBarcodeBtn = popupView.findViewById(R.id.barcodeGenerateIcon);
        List<String> unitValues = AppUtils.getUnitTypes(appContext);

        Spinner unitSpinner = popupView.findViewById(R.id.prdUnit);
        final ArrayAdapter<String> unitAdaptert = new ArrayAdapter<String>(appContext,
                android.R.layout.simple_spinner_dropdown_item, unitValues);
        unitAdaptert.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdaptert);

        // Fills in a random code, then asks the server whether it already exists.
        generateBarcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is placed in the field before the check, so it is visible while the
                // loader runs.
                String barcodeVal = AppUtils.generateRandomCode();
                barcodeEdit.setText(barcodeVal);
                try {
                    LayoutInflater inflater = BillingFragment.this.inflater;
                    View loader = inflater.inflate(R.layout.loader, null);
                    TextView textView = loader.findViewById(R.id.loading_message);
                    textView.setText(getResources().getString(R.string.please_wait_msg));
                    barcodeLoadingPopup = new PopupWindow(loader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                    JSONObject jsonObject = PrefsStore.getStoreInfo(appContext);
                    String server;
                    server = jsonObject.getJSONObject("data").getString("url");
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
                                    AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.network_error_msg));
                                }

                                @Override
                                public void onSuccess(JSONObject object) {
                                    Log.d(LOG_KEY, "onSuccess: " + object.toString());
                                    try {
                                        Log.d("LOGINRES", object.toString());
                                        // A true success flag means the barcode is taken, so the
                                        // field is cleared; false means it is free and the code
                                        // stays.
                                        if (object.getBoolean("success")) {
                                            barcodeEdit.setText("");
                                            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.barcode_already_exsist_msg));
                                        } else {
                                            AppUtils.showToast(appContext, appContext.getResources().getString(R.string.barcode_generated_msg));
                                        }
                                        barcodeLoadingPopup.dismiss();
                                    } catch (JSONException e) {
                                        barcodeLoadingPopup.dismiss();
                                        e.printStackTrace();
                                        barcodeEdit.setText("");
                                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.invalid_user_pwd_msg));
                                    }
                                }
                            });
                } catch (Exception e) {
                    Log.e(LOG_KEY, "displayServer: error:", e);
                    barcodeLoadingPopup.dismiss();
                    barcodeEdit.setText("");
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                }
            }
        });

        View.OnClickListener createListener;
        ((Button) popupView.findViewById(R.id.create_add_product)).setOnClickListener(createListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty spinner sends "0"; otherwise the selected position is mapped through
                // the maps built above.
                String catGroup = (categorySpinner.getCount() == 0 ? "0" : String.valueOf(catIds.get(categorySpinner.getSelectedItemPosition())));
                String taxGroup = (taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxIds.get(taxSpinner.getSelectedItemPosition())));
                String taxRate = (taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxRates.get(taxSpinner.getSelectedItemPosition())));
                // "add" also puts the new product into the cart and closes the popup once it is
                // saved.
                saveNewProduct(appContext, popupView, unitSpinner, barcodeEdit, "add", catGroup, taxGroup, taxRate);
            }
        });
        createProduct.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String catGroup = (categorySpinner.getCount() == 0 ? "0" : String.valueOf(catIds.get(categorySpinner.getSelectedItemPosition())));
                String taxGroup = (taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxIds.get(taxSpinner.getSelectedItemPosition())));
                String taxRate = (taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxRates.get(taxSpinner.getSelectedItemPosition())));
                // "save" keeps the popup open for further products.
                saveNewProduct(appContext, popupView, unitSpinner, barcodeEdit, "save", catGroup, taxGroup, taxRate);
            }
        }));
    }

    /**
     * Creates a credit note for the loaded invoice; checkout calls it in credit-note mode. It
     * posts the cart JSON plus the original sale id, invoice number, customer and location.
     * Success stores the returned credit note number on the cart and shows the bill popup in its
     * credit-note layout. Failure resets the cart.
     */
    private void createCreditNote() {
        LayoutInflater inflater = BillingFragment.this.inflater;
        View loader = inflater.inflate(R.layout.loader, null);
        TextView textView = loader.findViewById(R.id.loading_message);
        textView.setText(getResources().getString(R.string.loading));
        loadingPopup = new PopupWindow(loader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        loadingPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);

        String url;

        try {
            JSONObject orderJson = cart.toJson();
            // Both values were copied from the loaded invoice by loadInvoice.
            orderJson.put("sale_id", cart.getReturnSaleId());
            orderJson.put("refinvno", cart.getInvoiceNumber());
            // customer_id comes from the cart's customer address field, which loadInvoice fills
            // with the customer's person_id.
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
                                    BillingFragment.appContext.getResources().getString(R.string.network_error_msg));
                            loadingPopup.dismiss();
                        }

                        @Override
                        public void onSuccess(JSONObject object) {
                            Log.d(LOG_KEY, "onSuccess: " + object.toString());

                            try {
                                if (object.getBoolean("success")) {
                                    AppUtils.showToast(BillingFragment.appContext,
                                            object.getString("msg"));
                                    // Kept on the cart so the printed credit note can carry its
                                    // number.
                                    cart.setReturnNote(object.getString("creditnote_no"));

                                    loadingPopup.dismiss();
                                    // actionType is still "CREDITNOTE", so showBillPopup shows
                                    // only the single-print layout.
                                    showBillPopup();
                                } else {
                                    AppUtils.showStyledToast(BillingFragment.appContext,
                                            object.getString("msg"));
                                    // Failure also forgets the typed invoice number, so the whole
                                    // flow starts again.
                                    cart.reset();
                                    creditNoteNo="";
                                    loadingPopup.dismiss();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AppUtils.showStyledToast(BillingFragment.appContext,
                                        BillingFragment.appContext.getResources().getString(R.string.something_went_wrong_error));
                                loadingPopup.dismiss();

                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_KEY, "displayServer: error:", e);
            AppUtils.showStyledToast(appContext,
                    getResources().getString(R.string.something_went_wrong_error));
            loadingPopup.dismiss();
        }
    }

    /**
     * Handles the "EDIT_ORDER" launch type. After 200 ms it opens the invoice-number popup without
     * the return toggle; Enter on more than two characters calls editOrder. showReturnPopup also
     * calls it in edit mode, and it reopens only while that argument is present.
     */
    private void setupCartTotals() {
        Bundle bundle = getArguments();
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
                            // Key-down Enter with more than two characters, the same rule as the
                            // other entry popups.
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
     * flip, the percent field (discountPercentEdit) is filled only for a positive "percentoff"
     * discount and the flat field only for a positive "flatoff" one; otherwise both are cleared.
     */
    private void refreshDiscountFields() {
        if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("percentoff")) {
            discountPercentEdit.setText(cart.getAdditionalDiscount().toString());
        } else
            discountPercentEdit.setText("");
        if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("flatoff")) {
            directDiscountFixedEdit.setText(cart.getAdditionalDiscount().toString());
        } else
            directDiscountFixedEdit.setText("");

        flatDiscountHint.setText(appContext.getResources().getString(R.string.flat_discount_max_msg));
        // flatDiscount starts false and initViews hides the flat field and hint, so the first
        // switch click goes to the else branch and shows the flat entry.
        if (flatDiscount) {
            flatDiscount = false;
            Log.d("discount", "give percent discount");
            flatDiscountHint.setVisibility(View.GONE);
            discountPercentEdit.setVisibility(View.VISIBLE);
            directDiscountFixedEdit.setVisibility(View.GONE);
        } else {
            flatDiscount = true;
            Log.d("discount", "give flat discount");
            discountPercentEdit.setVisibility(View.GONE);
            directDiscountFixedEdit.setVisibility(View.VISIBLE);
            flatDiscountHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finishes a sale offline after a payment method was chosen. It saves a new customer, stores
     * the sale through SaleDao and starts a sync if the user is not marked synced. It deletes the
     * held copy the sale came from, announces the total if enabled and opens the bill popup. The
     * bill popup opens even when saveSale returns false; only the sync step depends on it.
     */
    private void syncAndFinish(View dialogView) {
        // Searches up to 8 stored customers by phone and saves one only when none match, so repeat
        // customers are not duplicated.
        if (cart.getCustomerPhone() != null && SaleDao.searchCustomers(appContext,
                cart.getCustomerPhone(), 8).size() == 0) {
            List<ShippingAddress> ll = new ArrayList<>();
            ShippingAddress shippingAddress = new ShippingAddress();
            // Name goes into the postcode field and phone into the country field, the layout the
            // sales-person suggestions read back.
            shippingAddress.setPostcode(cart.getCustomerAddress() == null ? "" : cart.getCustomerAddress());
            shippingAddress.setCountry(cart.getCustomerPhone());
            ll.add(shippingAddress);
            SaleDao.saveCustomers(appContext, ll);
        }
        if (SaleDao.saveSale(appContext, cart)) {
            JSONObject jsonObject = PrefsStore.getUser(appContext);
            // A missing isSynced key makes getBoolean throw, so res stays false and a sync is
            // started.
            boolean res = false;
            if (jsonObject != null) {
                try {
                    res = jsonObject.getBoolean("isSynced");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d("storagedata", String.valueOf(res));
            // The flag is set true and saved back to preferences before SyncManager runs, so a
            // second sale skips this block while the flag stays true.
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
                SyncManager.triggerSync(appContext);
            } else {
                Log.d("userData", "already synced");
            }
        }
        // A sale continued from hold removes its held copy, so it does not stay in the held list.
        if (cart.getHoldOrderId() != null) {
            SaleDao.deleteSaleAndItems(appContext, cart.getHoldOrderId());
        }

        if (AppUtils.getSpeakOutValue(appContext).equals("soundOn")) {
            announceBill(cart);
        }
        // The bill popup replaces the checkout popup in the shared slot.
        showBillPopup();
    }

    /**
     * Posts the cart to the server directly instead of saving it locally; onActivityResult uses
     * this after QR payment. User fields are stamped on the cart first, and the endpoint is chosen
     * by the customer-name marker. On success the server invoice number goes on the cart, the
     * total may be spoken and the bill popup opens. The loader closes on every callback path.
     */
    private void generateBill(View view) {
        try {
            // The stored apikey goes into the cart's rule-name field alongside the user and
            // location ids; missing values are only logged and the request goes ahead.
            cart.setRuleName(PrefsStore.getUser(appContext).getJSONObject("data").getString("apikey"));
            cart.setUserName(PrefsStore.getUser(appContext).getJSONObject("data").getString("id"));
            cart.setLocation(PrefsStore.getUser(appContext).getJSONObject("data").getString("location_id"));
        } catch (Exception e) {
            Log.e(LOG_KEY, "displayServer: error:", e);
        }
        Log.d("orderData", "generateBill: "+cart.toJson().toString());

        Log.d("orderData", "hello: ");
        LayoutInflater inflater = BillingFragment.this.inflater;
        View loader = inflater.inflate(R.layout.loader, null);
        TextView textView = loader.findViewById(R.id.loading_message);
        textView.setText(getResources().getString(R.string.generating_bill_msg));
        final PopupWindow progressPopup = new PopupWindow(loader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        progressPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);

        Log.d(LOG_KEY, "onSuccess: " + cart.toJson().toString());
        try {
            JSONObject jsonObject = PrefsStore.getStoreInfo(appContext);
            String server = jsonObject.getJSONObject("data").getString("url");
            // A customer name of "SALE" selects the create endpoint and anything else the
            // sales-return endpoint.
            String salesUrl = server +
                    (cart.getCustomerName().equals("SALE") ? "api/sales/create" : "api/sales/salesreturn");

            new ApiRequest(appContext, salesUrl,
                    "POST",
                    cart.toJson(),
                    new JsonCallback() {
                        @Override
                        public void onFailure(Exception ex) {
                            Log.e(LOG_KEY, "onFailure: ", ex);
                            AppUtils.showStyledToast(BillingFragment.appContext, BillingFragment.appContext.getResources().getString(R.string.network_error_msg));
                            progressPopup.dismiss();
                        }

                        @Override
                        public void onSuccess(JSONObject object) {
                            Log.d(LOG_KEY, "onSuccess: " + object.toString());
                            try {
                                Log.d("syncing", object.toString());
                                if (object.getBoolean("success")) {
                                    // The server-assigned invoice number replaces the cart's value
                                    // so the bill and print use it.
                                    cart.setInvoiceNumber(object.getString("invoice_num"));
                                    AppUtils.showToast(BillingFragment.appContext, BillingFragment.appContext.getResources().getString(R.string.sales_created_success));
                                    if (AppUtils.getSpeakOutValue(BillingFragment.appContext).equals("soundOn")) {
                                        announceBill(cart);
                                    }
                                    showBillPopup();
                                } else {
                                    // A refused sale keeps the cart and the checkout popup, so
                                    // payment can be retried.
                                    AppUtils.showStyledToast(BillingFragment.appContext, BillingFragment.appContext.getResources().getString(R.string.sales_sync_failed_error_msg));
                                }
                            } catch (Exception e) {
                                AppUtils.showStyledToast(BillingFragment.appContext, BillingFragment.appContext.getResources().getString(R.string.something_went_wrong_error));
                                e.printStackTrace();
                            }
                            progressPopup.dismiss();
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_KEY, "displayServer: error:", e);
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
            progressPopup.dismiss();
        }
    }

    /**
     * Starts cancel mode from the cancel entry popup. It works only on a plain cart: it hides the
     * action buttons, sets both mode fields and loads the invoice. In any other mode the number is
     * ignored.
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
     * Starts edit mode the same way, except that the action buttons stay visible so the loaded
     * cart can be changed and paid again.
     */
    private void editOrder(String orderId) {
        if (cart.getReturnMode().equals("NONE")) {
            cart.setReturnMode("EDIT");
            actionType = "EDIT";
            loadInvoice(orderId);
        }
    }


    /**
     * Loads an invoice from the server into the cart for return, edit, cancel or credit-note mode.
     * The cart is reset and the activity loader shown before the request. On success the loaded
     * order is attached as the cart's return order, its discount and customer are copied, and each
     * line is re-added from the local catalog with its rules and invoice prices. Each failure path
     * reopens the mode's entry popup through showReturnPopup.
     */
    private void loadInvoice(String invoiceNum) {
        String orderNumber = invoiceNum;
        String INVOICE_NUM = invoiceNum;
        // An empty number skips the request and reaches the invalid-number toast and the popup
        // below. The entry popups already require more than two characters, so only other callers
        // can send an empty string.
        if (!orderNumber.isEmpty()) {

            // Resetting first means any items already in the cart are lost, even if the invoice
            // then fails to load.
            cart.reset();

            ((ActivityContent) getActivity()).showLoader(rootView);

            try {
                String storeUrl = PrefsStore.getStoreInfo(appContext).getJSONObject("data").getString("url");
                String url = storeUrl + "api/sales/loadorder";
                // Only the invoice number is sent.
                JSONObject invoiceObj = new JSONObject().put("orderno", orderNumber);
                new ApiRequest(appContext, url, "POST", invoiceObj, new JsonCallback() {
                    @Override
                    public void onError(Exception error) {
                        ((ActivityContent) getActivity()).hideLoader();
                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.network_error_msg));
                        // On a network error the loader closes and the entry popup reopens for
                        // another try.
                        showReturnPopup();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        Log.d("oncalled", "onSuccess: " + response.toString());
                        ((ActivityContent) getActivity()).hideLoader();
                        try {
                            if (response.getBoolean("success")) {
                                SalesOrder _order = new SalesOrder();
                                _order.loadFromJson(response);
                                // Only the attached order shows the number with a "# " prefix; the
                                // cart itself keeps the plain number set below.
                                _order.setInvoiceNumber("# " + INVOICE_NUM);
                                cart.setReturnOrder(_order);
                                cart.setReturnSaleId(_order.getReturnSaleId());
                                // actionType decides the cart's mode, so the caller must set it
                                // before calling, as cancelOrder, editOrder and the popups do.
                                cart.setReturnMode(actionType);
                                // The invoice's additional discount is carried over so the new
                                // totals start from the same discount.
                                cart.setAdditionalDiscount(_order.getAdditionalDiscount());
                                cart.setAdditionalDiscountType(_order.getAdditionalDiscountType());
                                cart.setAdditionalDiscountRef(_order.getAdditionalDiscountRef());
                                updateInvoiceHeading();
                                cart.setInvoiceNumber(INVOICE_NUM);
                                // The cancel button is offered only in edit mode and only to users
                                // whose canCancelInvoice flag is 1.
                                if (actionType.equals("EDIT") && PrefsStore.getUser(appContext).getJSONObject("data").getInt("canCancelInvoice") == 1) {
                                    cancelSaleButton.setVisibility(View.VISIBLE);
                                }
                                if (response.getJSONObject("customer").getString("phone_number") != null) {
                                    cart.setCustomerPhone(response.getJSONObject("customer").getString("phone_number"));
                                }

                                // The customer's person_id is stored in the address field;
                                // createCreditNote later sends it as customer_id.
                                if (response.getJSONObject("customer").getString("person_id") != null) {
                                    cart.setCustomerAddress(response.getJSONObject("customer").getString("person_id"));
                                }else {
                                    cart.setCustomerAddress("");
                                }
                                Log.d("TAG", "onSuccess: ");

                                // Each invoice line is rebuilt from the local product. The id is
                                // tried first and the line description as a barcode second; a line
                                // found neither way shows an error, reopens the entry popup and
                                // the loop goes on with the remaining lines.
                                for (Product lItem : _order.getCartItems()) {
                                    Order product = ProductStore.getProductById(appContext, lItem.getProductId());
                                    if (product == null) {
                                        product = ProductStore.getProductByBarcode(appContext, lItem.getDescription());
                                    }
                                    if (product != null) {
                                        List<LineItem> ruleList = new ArrayList<LineItem>();
                                        Map<Integer, String> proMap = new HashMap<>();
                                        Map<Integer, String> catMap = new HashMap<>();
                                        // "rules" is a single object, so at most one pricing rule
                                        // is built for each product.
                                        if (response.has("rules") && !response.isNull("rules")) {
                                            try {
                                                JSONObject jsonObject = response.getJSONObject("rules");
                                                // The rule's fields are kept in LineItem setters:
                                                // rule id as product id, type as product name,
                                                // quantity and amount thresholds and ranges in the
                                                // other text fields. Code that reads rules back must
                                                // use the same mapping.
                                                LineItem lineItem = new LineItem();
                                                lineItem.setProductId(jsonObject.getString("rule_id"));
                                                lineItem.setProductName(jsonObject.getString("type_id"));
                                                lineItem.setSku(jsonObject.getString("qty_buy"));
                                                lineItem.setImageUrl(jsonObject.getString("qty_get"));
                                                lineItem.setSize(jsonObject.getString("amt_spend"));
                                                lineItem.setQuantityUnit(jsonObject.getString("percentoff"));
                                                lineItem.setBrand(jsonObject.getString("flatoff"));
                                                lineItem.setNotes(jsonObject.getString("is_multiple_range"));
                                                lineItem.setTitle(jsonObject.getString("amt_range"));
                                                lineItem.setVariantLabel(jsonObject.getString("flat_off_range"));
                                                lineItem.setPackaging(jsonObject.getString("percent_off_range"));
                                                lineItem.setBarcode(jsonObject.getString("apply_as_coupon"));
                                                lineItem.setShipping(jsonObject.getString("is_multiple_qty"));
                                                lineItem.setWarehouse(jsonObject.getString("qty_range"));
                                                lineItem.setStatus(jsonObject.getString("priority"));
                                                lineItem.setThumbnail(jsonObject.getString("apply_rule_on"));
                                                // A rule with no item ids and no category ids is
                                                // active, meaning it applies to every product.
                                                lineItem.setActive(jsonObject.getJSONArray("items").length() == 0 && jsonObject.getJSONArray("category_ids").length() == 0 ? true : false);
                                                // proMap maps item id to rule id and catMap maps
                                                // category id to rule id, so a product can be
                                                // matched by either.
                                                for (int j = 0; j < jsonObject.getJSONArray("items").length(); j++) {
                                                    proMap.put(jsonObject.getJSONArray("items").getInt(j), jsonObject.getString("rule_id"));
                                                }
                                                for (int j = 0; j < jsonObject.getJSONArray("category_ids").length(); j++) {
                                                    catMap.put(jsonObject.getJSONArray("category_ids").getInt(j), jsonObject.getString("rule_id"));
                                                }
                                                ruleList.add(lineItem);
                                            } catch (JSONException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        // The unfiltered list is set first and then replaced by
                                        // the filtered list below, which is the one that stays on
                                        // the product.
                                        product.setLineItems(ruleList);
                                        List<LineItem> ruleListFiltered = new ArrayList<LineItem>();
                                        try {
                                            // Filtering runs only when a non-empty rules object is
                                            // present; otherwise the product ends up with an empty
                                            // rule list.
                                            if (response.has("rules")
                                                    && !response.isNull("rules")
                                                    && response.getJSONObject("rules").length() > 0) {
                                                boolean hasCatRules = false;
                                                boolean hasProductRules = false;
                                                boolean hasAllProductRules = false;
                                                // Keep the rules that target this product's category, the product itself, or all products
                                                for (int x = 0; x < ruleList.size(); x++) {
                                                    LineItem rule = ruleList.get(x);
                                                    for (Map.Entry<Integer, String> entry : catMap.entrySet()) {
                                                        // XOR of two ints is zero only when they are equal,
                                                        // so this matches the rule's category id against the
                                                        // product's status code, which holds its category
                                                        // id. For example 12 ^ 12 = 0.
                                                        if ((entry.getKey() ^ product.getStatusCode()) == 0) {
                                                            if (entry.getValue().equals(rule.getProductId())) {
                                                                ruleListFiltered.add(rule);
                                                                hasCatRules = true;
                                                            }
                                                        }
                                                    }
                                                    for (Map.Entry<Integer, String> entry : proMap.entrySet()) {
                                                        // Same equality test of the rule's item ids against
                                                        // the product's order id, its product id.
                                                        if ((entry.getKey() ^ product.getOrderId()) == 0) {
                                                            if (entry.getValue().equals(rule.getProductId())) {
                                                                ruleListFiltered.add(rule);
                                                                hasProductRules = true;
                                                            }
                                                        }
                                                    }
                                                    // A rule that matches in more than one way, for
                                                    // example by category and as an all-products rule,
                                                    // is added once per match.
                                                    if (rule.getActive()) {
                                                        ruleListFiltered.add(rule);
                                                        hasAllProductRules = true;
                                                    }
                                                }
                                                if (hasCatRules || hasProductRules || hasAllProductRules) {
                                                    Log.d("ruleApplied", " product name: " + product.getEmail() + "hasCategoryRule: " + hasCatRules + " hasProductRule: " + hasProductRules + " hasAllProductRule: " + hasAllProductRules);
                                                }

                                            }
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                            Log.d("errOR", "onSuccess: " + ex.toString());
                                        }
                                        product.setLineItems(ruleListFiltered);
                                        // The line's minimum quantity goes into the version field,
                                        // and null clears it.
                                        if (lItem.getMinQuantity() != null) {
                                            product.setVersion(lItem.getMinQuantity());
                                        } else {
                                            product.setVersion(null);
                                        }
                                        // The line margin, when present, is kept as the amount
                                        // paid.
                                        if (lItem.getMargin() != null) {
                                            product.setAmountPaid(lItem.getMargin());
                                        }
                                        // All three branches put the invoice line price into the
                                        // MRP slot, so the invoice price wins. When it differs
                                        // from the catalog price, the pre-tax price is also taken
                                        // from the line's weight. For example a catalog price of
                                        // 120 and an invoice price of 110 give 110, with the
                                        // pre-tax value read from the line.
                                        if (Double.compare(lItem.getPrice(), product.getShippingCost()) == 0) {
                                            product.setShippingCost(lItem.getPrice());
                                        } else {
                                            if (Double.compare(lItem.getPrice(), product.getShippingCost()) < 0) {
                                                product.setShippingCost(lItem.getPrice());

                                            } else {
                                                product.setShippingCost(lItem.getPrice());
                                            }
                                            product.setSubtotal(lItem.getWeight());
                                        }
                                        // The line is added with the discount it had on the
                                        // invoice.
                                        cart.addProduct(product, lItem.getDiscount());
                                    } else {
                                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
                                        showReturnPopup();
                                    }
                                }
                            } else {
                                // A false success flag, or a missing key caught below, means the
                                // number is treated as unknown and the popup reopens.
                                AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.invalid_invoice_number_msg));
                                showReturnPopup();
                            }
                        } catch (JSONException ex) {
                            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.invalid_invoice_number_msg));
                            showReturnPopup();

                        }
                    }
                });
                // Returning here means the trailing showReturnPopup runs only after the
                // empty-input path or an exception before the request was sent.
                return;
            } catch (Exception ex) {
                AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                ((ActivityContent) getActivity()).hideLoader();
            }

        } else {
            ((ActivityContent) getActivity()).hideLoader();
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_invoice_number_msg));
        }

        // Reopens the entry popup after the failures above.
        showReturnPopup();
    }

    /**
     * Hides the soft keyboard using the window token of the activity's focused view; with no
     * focused view it does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Parks the cart as a held sale in local storage and clears it. The customer-name marker
     * "SALE" and status "HOLD" are set first. If the cart itself came from a held sale, that older
     * copy is deleted, so holding again replaces it instead of leaving two. An empty cart only
     * shows a toast.
     */
    private void holdCart() {
        if (cart.getCartItems().size() > 0) {
            cart.setCustomerName("SALE");
            cart.setStatus("HOLD");
            SaleDao.saveSale(rootView.getContext(), cart);
            if (cart.getHoldOrderId() != null) {
                SaleDao.deleteSaleAndItems(rootView.getContext(), cart.getHoldOrderId());
            }
            cart.reset();
            AppUtils.showToast(appContext, getResources().getString(R.string.on_hold_cart_sucess_msg));
        } else {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
        }
    }


    /**
     * Binds the main-screen views and reads the configs that shape them. It must run before
     * registerClickListeners, setupPaymentButtons2 and the other setup steps, because they use the
     * fields bound here. It also installs the barcode key handler.
     */
    private void initViews() {

        String customerRequired;
        try {
            customerRequired = PrefsStore.getUser(appContext).getJSONObject("configs").getString("customer_required");
        } catch (JSONException e) {
            e.printStackTrace();
            customerRequired = "0";
        }

        easyBillBtn = rootView.findViewById(R.id.easy_bill_btn);
        easyBillBtnLayout = rootView.findViewById(R.id.easy_bill_btn_layout);
        footerLayout = rootView.findViewById(R.id.other_btn_disp_layout);

        // One-tap billing replaces the footer only when the print type is "1" and no customer is
        // required; otherwise the usual footer is shown.
        if (AppUtils.getPrintType(appContext).equals("1") && customerRequired.equals("0")) {

            easyBillBtnLayout.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.GONE);
        } else {

            footerLayout.setVisibility(View.VISIBLE);
            easyBillBtnLayout.setVisibility(View.GONE);
        }

        discountButtonTwo = rootView.findViewById(R.id.btn_return_image_view_two);
        couponBoxBtnTwo = rootView.findViewById(R.id.coupon_box_btn_image_view_two);

        categoryRecyclerView = rootView.findViewById(R.id.product_recycler_view);
        cartRecyclerView = rootView.findViewById(R.id.cart_recycler_view);
        cartRecycler = rootView.findViewById(R.id.customer_interest_product_recycler_view);
        bestSellingProductRecyclerView = rootView.findViewById(R.id.best_selling_product_recycler_view);
        couponContainer = rootView.findViewById(R.id.coupon_container);
        couponBoxButton = rootView.findViewById(R.id.coupon_box_btn_image_view);
        // The first coupon-box button is hidden; coupons on the main screen are reached through
        // the discount and coupon controls instead.
        couponBoxButton.setVisibility(View.GONE);
        nameText = rootView.findViewById(R.id.total_cart_price_text_view);
        emptyText = rootView.findViewById(R.id.total_cart_qty_text_view);
        holdCartButton = rootView.findViewById(R.id.hold_cart_btn_image_view);
        cardContainer = rootView.findViewById(R.id.order_return_cart_message_container_card_view);
        addressText = rootView.findViewById(R.id.order_return_cart_message_invoice_id_text_view);
        checkoutButton2 = rootView.findViewById(R.id.order_checkout_btn);
        cartInfoImageView = rootView.findViewById(R.id.cart_info_btn_image_view);
        bestSellingProductLabel = rootView.findViewById(R.id.best_selling_product_recycler_view_label);
        bottomBarLayout = rootView.findViewById(R.id.custom_discount_container);
        cancelSaleButton = rootView.findViewById(R.id.btn_sale_cancel_image_view);
        totalText = rootView.findViewById(R.id.previous_order_load_type_label);
        discountLayout = rootView.findViewById(R.id.cart_voucher_discount_container);
        discountText = rootView.findViewById(R.id.voucher_discount_value_text_view);
        taxCheckBox = rootView.findViewById(R.id.cart_spot_discount_checkbox);
        addProductLayout = rootView.findViewById(R.id.addProductLayout);
        deliveryPriceText = rootView.findViewById(R.id.delivery_price_text_view);
        applyDeliveryChargesBtn = rootView.findViewById(R.id.apply_delivery_charges_button);

        discountButton = rootView.findViewById(R.id.btn_return_image_view);

        try {
            boolean canApplyDirectDiscount = false;
            if (PrefsStore.getUser(getActivity()).getJSONObject("data").get("showGblDisc").toString().equals("1")) {
                canApplyDirectDiscount = true;
                discountButton.setVisibility(View.VISIBLE);
            } else {
                discountButton.setVisibility(View.VISIBLE);
            }
            Log.d("canApplyDirectDiscount", "canApplyDirectDiscount  : " + canApplyDirectDiscount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyDiscountButton = rootView.findViewById(R.id.direct_discount_apply_btn_image_view);
        discountPercentEdit = rootView.findViewById(R.id.direct_discount_percent_edit_text);
        directDiscountFixedEdit = rootView.findViewById(R.id.direct_discount_fixed_edit_text);
        flatDiscountHint = rootView.findViewById(R.id.flat_discount_max_msg);
        toggleSwitch = rootView.findViewById(R.id.discountSwitch);
        // Percent mode is the starting state, so the flat field and its hint start hidden,
        // matching flatDiscount's false value.
        directDiscountFixedEdit.setVisibility(View.GONE);
        flatDiscountHint.setVisibility(View.GONE);
        closeDiscountPopup = rootView.findViewById(R.id.close_discount_popup);
        addNewProductBtn = rootView.findViewById(R.id.addNewProduct);

        barcodeInput = rootView.findViewById(R.id.text_input_barcode_scanner);
        // Handles Enter from the scanner or keyboard by looking up the typed code and opening the
        // price choice for the found product. The field is cleared whether or not the code is
        // known.
        barcodeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String barcode = barcodeInput.getText().toString().trim();
                    double qty = 1;
                    // A scanned code may carry a quantity after a 'Q', e.g. 12345Q3
                    if (barcode.indexOf('Q') > 0) {
                        // With more than one Q, for example "1Q2Q3", the barcode is "1" and the
                        // quantity comes from the second part only, giving 2.
                        String secCode[] = barcode.split("Q");
                        barcode = secCode[0];
                        // A bare trailing Q keeps 1; text after Q that is not a number adds
                        // nothing, as an unknown barcode.
                        try {
                            if (secCode.length > 1) qty = Double.parseDouble(secCode[1]);
                        } catch (NumberFormatException e) {
                            barcodeInput.setText("");
                            return false;
                        }
                    }
                    Order product = ProductStore.getProductByBarcode(appContext, barcode);
                    if (product != null) {
                        Log.d("UniqueId", "Name  ==  " + product.getEmail() + "    barcode  ==  " + product.getEmail());
                        // The scanned quantity is added to what is already in the cart: 2 in the
                        // cart plus "Q3" gives 5, passed to PriceSelectionPopup to pick a price
                        // and update the cart.
                        double newQty = cart.getQuantity(product) + qty;
                        PriceSelectionPopup priceSelectionPopup = new PriceSelectionPopup();
                        priceSelectionPopup.showPriceOptions(getActivity(), auxView, product, cart, newQty, getActivity());
                        barcodeInput.setText("");
                        return true;
                    } else {
                        // An unknown barcode only clears the field; no message is shown.
                        barcodeInput.setText("");
                    }
                }
                return false;
            }
        });

        couponApplyButton = rootView.findViewById(R.id.coupon_apply_btn_image_view);
        closeCouponImage = rootView.findViewById(R.id.close_coupon_container);
        couponApplyEdit = rootView.findViewById(R.id.coupon_apply_txt_view);
        cameraScanImage = rootView.findViewById(R.id.ic_baseline_keyboard_voice_24);
        // This image opens the camera scanner through onClick, and its layout is hidden when voice
        // input is disabled.
        rootView.findViewById(R.id.ic_baseline_keyboard_voice_24_layout)
                .setVisibility(AppUtils.isVoiceInputDisabled(appContext) ? View.GONE : View.VISIBLE);


    }

    /**
     * Sets up the add-membership form in the checkout popup. The spinner lists "None" plus the
     * active reward packages, and the selection is kept in the static cachedText and currentMode.
     * Save sends the membership number, package and the cart's customer to the server; on success
     * the form is locked and a tick shown.
     */
    private void setupMembership(View view) {
        Spinner spinnerNamesType = view.findViewById(R.id.membershipType);
        // Both are reset each time the form is built, so an earlier choice does not carry over.
        cachedText = "None";
        currentMode = "0";

        ArrayList categories = new ArrayList<>();
        ArrayList categoryIds = new ArrayList<>();
        // "None" with id "0" sits at index 0, so names and ids stay aligned by position.
        categories.add("None"); categoryIds.add("0");
        JSONArray membershipList = new JSONArray();
        try {
            membershipList = PrefsStore.getUser(appContext).getJSONArray("customer_rewards");
            for (int i = 0; i < membershipList.length(); i++) {
                JSONObject jsonObject = membershipList.getJSONObject(i);
                // Only packages whose is_active is "1" are listed.
                if (jsonObject.getString("is_active").equals("1")) {
                    categories.add(jsonObject.getString("pkg_name"));
                    categoryIds.add(jsonObject.getString("pkg_id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringSpinnerAdapter spinnerArrayAdapter = new StringSpinnerAdapter(appContext, categories, categoryIds);
        spinnerNamesType.setAdapter(spinnerArrayAdapter);

        LinearLayout addMembershipLayout = view.findViewById(R.id.add_membership_layout);
        TextView showMoreButton = view.findViewById(R.id.add_membership_show_more_btn);
        // Expands or collapses the form and swaps the arrow icon to match.
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addMembershipLayout.getVisibility() == View.VISIBLE) {
                    addMembershipLayout.setVisibility(View.GONE);
                    showMoreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_down_24, 0);
                } else {
                    addMembershipLayout.setVisibility(View.VISIBLE);
                    showMoreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_keyboard_arrow_up_24, 0);
                }
            }
        });

        Button saveButton = view.findViewById(R.id.saveCustMembership);
        ImageView successImage = view.findViewById(R.id.success_btn_image_view);
        EditText membershipNumber = view.findViewById(R.id.membershipNumber);

        spinnerNamesType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // Index into the aligned lists; index 0 is the "None" entry.
                cachedText = (String) categories.get(index);
                currentMode = (String) categoryIds.get(index);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                cachedText = (String) categories.get(0);
                currentMode = (String) categoryIds.get(0);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String membershipNo = membershipNumber.getText().toString();
                // A membership number is required.
                if (membershipNo.equals("") || membershipNo.length() == 0) {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.membership_number_required));
                    return;
                }

                // "None" means no package was picked.
                if (cachedText.equals("None")) {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.blank_package_type_msg));
                    return;
                }

                JSONObject param = new JSONObject();
                try {
                    param.put("membership_no", membershipNo);
                    param.put("reward_pkg_id", currentMode);
                    // Phone and name come from the cart, where the sales-person dialog stored
                    // them; the name is kept in the customer-address field.
                    param.put("phone", cart.getCustomerPhone());
                    param.put("name", cart.getCustomerAddress());
                    Log.d("membersdetail", param.toString());

                    String url = PrefsStore.getStoreInfo(view.getContext()).getJSONObject("data").getString("url") +
                            "api/customerapi/create";

                    new ApiRequest(appContext, url, "POST", param, new JsonCallback() {
                        @Override
                        public void onError(Exception e) {
                            Log.e("oncalled", "onFailure: ", e);
                            AppUtils.showStyledToast(appContext,
                                    appContext.getResources().getString(R.string.network_error_msg));
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("oncalled", "onSuccess: " + response.toString());

                            try {
                                if (response.getBoolean("success")) {
                                    // After success the button, number field and spinner are
                                    // disabled and the tick shown, so the same membership cannot
                                    // be saved twice from this popup.
                                    AppUtils.showToast(appContext, response.getString("msg"));
                                    saveButton.setEnabled(false);
                                    membershipNumber.setEnabled(false);
                                    spinnerNamesType.setEnabled(false);
                                    saveButton.setVisibility(View.GONE);
                                    successImage.setVisibility(View.VISIBLE);
                                } else {
                                    AppUtils.showStyledToast(appContext, response.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches a payment order token and QR code for the rounded cart total; self-checkout reaches
     * it from the sales-person dialog. On success QrCodeDialogFragment opens; its result, request
     * code 14, comes back to onActivityResult, which generates the bill.
     */
    private void showQrPayment(View view, Context context) {
        try {
            View loadingView = inflater.inflate(R.layout.loader, null);
            TextView textView = loadingView.findViewById(R.id.loading_message);
            textView.setText(getResources().getString(R.string.fetching_qr));
            barcodeLoadingPopup = new PopupWindow(loadingView, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, true);
            // Shown centered over the view passed in, which is the dialog's continue button.
            barcodeLoadingPopup.showAtLocation(view, Gravity.CENTER, 0, 0);

            JSONObject data = new JSONObject();
            // The amount is the grand total rounded to a whole number; for example 473.6 gives
            // 474.
            data.put("order_amount", AppUtils.formatRoundedAmount(
                    Math.round(cart.getGrandTotal())));
            // The currency is fixed to INR.
            data.put("order_currency", "INR");

            Log.d("oncalled", "onSuccess: " + data.toString());
            String url = PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url") +
                    "api/Paymentapi/generateOrderToken";
            Log.d("SignInUrl", "onSignInPressed: " + url);
            new ApiRequest(context, url, "POST", data, new JsonCallback() {
                @Override
                public void onError(Exception e) {
                    Log.e("oncalled", "onFailure: ", e);
                    barcodeLoadingPopup.dismiss();
                    AppUtils.showStyledToast(context,
                            context.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());

                    try {
                        if (response.getBoolean("success")) {
                            barcodeLoadingPopup.dismiss();
                            // The order id is passed on and comes back from the QR dialog as
                            // selectedOrder.
                            String id = response.getString("order_id");
                            String qr = response.getString("qrcode");
                            showQrCodeDialog(context, id, qr);
                        } else {
                            barcodeLoadingPopup.dismiss();
                            AppUtils.showStyledToast(context, context.getResources().getString(R.string.token_not_generated));
                        }
                    } catch (JSONException e) {
                        barcodeLoadingPopup.dismiss();
                        e.printStackTrace();
                        AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            });
        } catch (Exception exception) {
            Log.e("oncalled", "displayServer: error:", exception);
            // Any exception before the request, such as missing store info, closes the loader and
            // shows a toast.
            barcodeLoadingPopup.dismiss();
            AppUtils.showStyledToast(context,
                    getResources().getString(R.string.something_went_wrong_error));
        }
    }

    // "" clears the field, "CE" removes the last character, anything else is appended
    private void handleKeypadInput(EditText amountText, String value) {
        // Cash mode edits the field passed in, which is the keypad display of the checkout popup.
        if (paymentMode.equals("CASH")) {
            switch (value) {
                case "CE":
                    String all = amountText.getText().toString();
                    if (all.length() > 0) {
                        // replaceAll(".$", "") removes the last character: "12.5" becomes "12.".
                        all = all.replaceAll(".$", "");
                        amountText.setText(all);
                        // The cursor is moved to the end only when text remains.
                        if (all.length() > 0) {
                            amountText.setSelection(all.length());
                        }
                    }
                    break;
                case "":
                    amountText.setText("");
                    break;
                default:
                    amountText.append(value);
                    break;
            }
        } else if (paymentMode.equals("CARD")) {
            EditText cardNumber = popupView.findViewById(R.id.pay_by_card_card_number_edit_text);
            switch (value) {
                case "CE":
                    String all = cardNumber.getText().toString();
                    if (all.length() > 0) {
                        all = all.replaceAll(".$", "");
                        cardNumber.setText(all);
                        cardNumber.setSelection(all.length());
                    }
                    break;
                case "":
                    cardNumber.setText("");
                    break;
                default:
                    cardNumber.append(value);
                    break;
            }
        } else {
            // Any other mode, including UPI and wallets, edits whichever of the four split-payment
            // fields has focus. With none focused the key press is ignored.
            EditText cashAmount = popupView.findViewById(R.id.pay_by_other_cash_amount_edit_text);
            EditText cardAmount = popupView.findViewById(R.id.pay_by_other_card_amount_edit_text);
            // The parameter is reused for the transaction-number field.
            amountText = popupView.findViewById(R.id.pay_by_other_card_number_edit_text);
            EditText otherAmount = popupView.findViewById(R.id.pay_by_other_other_amount_edit_text);
            if (cashAmount.hasFocus()) {
                switch (value) {
                    case "CE":
                        String all = cashAmount.getText().toString();
                        if (all.length() > 0) {
                            all = all.replaceAll(".$", "");
                            cashAmount.setText(all);
                            cashAmount.setSelection(all.length());
                        }
                        break;
                    case "":
                        cashAmount.setText("");
                        break;
                    default:
                        cashAmount.append(value);
                        break;
                }
            } else if (cardAmount.hasFocus()) {
                switch (value) {
                    case "CE":
                        String all = cardAmount.getText().toString();
                        if (all.length() > 0) {
                            all = all.replaceAll(".$", "");
                            cardAmount.setText(all);
                            cardAmount.setSelection(all.length());
                        }
                        break;
                    case "":
                        cardAmount.setText("");
                        break;
                    default:
                        cardAmount.append(value);
                        break;
                }
            } else if (amountText.hasFocus()) {
                switch (value) {
                    case "CE":
                        String all = amountText.getText().toString();
                        if (all.length() > 0) {
                            all = all.replaceAll(".$", "");
                            amountText.setText(all);
                            amountText.setSelection(all.length());
                        }
                        break;
                    case "":
                        amountText.setText("");
                        break;
                    default:
                        amountText.append(value);
                        break;
                }
            } else if (otherAmount.hasFocus()) {
                switch (value) {
                    case "CE":
                        String all = otherAmount.getText().toString();
                        if (all.length() > 0) {
                            all = all.replaceAll(".$", "");
                            otherAmount.setText(all);
                            otherAmount.setSelection(all.length());
                        }
                        break;
                    case "":
                        otherAmount.setText("");
                        break;
                    default:
                        otherAmount.append(value);
                        break;
                }
            }
        }
    }

    /**
     * Positive-button handler of the permission dialog: it closes the dialog and opens app
     * settings.
     */
    private void onCancelClicked(DialogInterface dialog, int id) {
        dialog.cancel();
        openAppSettings();
    }

    /**
     * Negative-button handler; it only closes the dialog.
     */
    private static void dismissPermissionDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Connects the cart to the main screen and builds the product lists. The views below are
     * handed to the cart; the spot-discount checkbox is wired; the cart list gets swipe-to-delete;
     * two product lists share cartItems; and the best-selling list is filled after a delay. The
     * product list and its adapter are then handed to ActivityContent.
     */
    private void setupPaymentButtons2() {
        // These calls need the views bound by initViews, which onCreateView runs first.
        cart.setDeliveryChargesView(deliveryPriceText);
        cart.setTotalView(nameText);
        cart.setBalanceView(emptyText);
        cart.setReturnCard(cardContainer);
        cart.setReturnInvoiceView(addressText);
        cart.setAddButton(holdCartButton);
        cart.setReturnButton(cancelSaleButton);
        cart.setDiscountLayout(discountLayout);
        cart.setCouponTextView(discountText);
        cart.setRedeemCheckBox(taxCheckBox);

        // A checked box means no receipt is required; totals are recalculated on each change.
        taxCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean redeem) {
                cart.setReceiptRequired(!redeem);
                cart.calculateAndUpdate();
            }
        });

        // Vertical list of cart lines, backed by the cart.
        RecyclerView.LayoutManager cartLayoutManager = new LinearLayoutManager(rootView.getContext(), RecyclerView.VERTICAL, false);
        cartRecyclerView.setLayoutManager(cartLayoutManager);
        cartListAdapter = new CartAdapter(rootView.getContext(), cart);
        cartRecyclerView.setAdapter(cartListAdapter);
        // Swipe-to-delete needs cartRecyclerView to be set up first.
        attachSwipeToDelete();

        // Horizontal product strip over cartItems.
        RecyclerView.LayoutManager categoryLayoutManager =
                new LinearLayoutManager(rootView.getContext(), RecyclerView.HORIZONTAL, false);
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);
        cartAdapter = new DuoProductAdapter(rootView.getContext(), cart, cartItems, getActivity());
        categoryRecyclerView.setAdapter(cartAdapter);

        RecyclerView.LayoutManager productLayoutManager = new LinearLayoutManager(rootView.getContext(),
                RecyclerView.HORIZONTAL, false);
        cartRecycler.setLayoutManager(productLayoutManager);
        // A second horizontal strip over the same cartItems list.
        cartAdapterView = new ProductAdapter(rootView.getContext(), cart, cartItems, getActivity());
        cartRecycler.setAdapter(cartAdapterView);

        // The best-selling list starts empty and is filled later.
        List<Order> productList4 = new ArrayList<>();
        RecyclerView.LayoutManager bestSellingLayoutManager =
                new LinearLayoutManager(rootView.getContext(), RecyclerView.HORIZONTAL, false);
        bestSellingProductRecyclerView.setLayoutManager(bestSellingLayoutManager);
        customerModel = new ProductAdapter(rootView.getContext(), cart, productList4, getActivity());
        bestSellingProductRecyclerView.setAdapter(customerModel);
        // 500 ms later up to 15 top sellers are loaded from local sales and the adapter notified.
        AppUtils.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                List<Order> products = SaleDao.getTopSellingProducts(appContext, 15);
                productList4.addAll(products);
                customerModel.notifyDataSetChanged();
                // The label appears only when there is at least one top seller.
                if (productList4.size() > 0) {
                    bestSellingProductLabel.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
        ((ActivityContent) getActivity()).setProductList(cartItems);
        ((ActivityContent) getActivity()).setProductAdapter(cartAdapter);

    }

    /**
     * Builds the vertical category list from the local category table. The adapter reports back
     * through this fragment's CategoryListener methods.
     */
    private void setupCartView() {
        productRecyclerView = rootView.findViewById(R.id.all_categories_recycler_view);
        // Fixed size lets the list skip re-measuring when its items change.
        productRecyclerView.setHasFixedSize(true);
        categories = CategoryDao.queryCategories(appContext, null, null);
        RecyclerView.LayoutManager mainLayoutManager = new LinearLayoutManager(appContext);
        productRecyclerView.setLayoutManager(mainLayoutManager);
        categoriesAdapter = new CategoryAdapter(appContext, categories, this);
        productRecyclerView.setAdapter(categoriesAdapter);
    }

    /**
     * Shows the result popup after a sale, return or credit note, replacing the current popup.
     * Credit notes get a single print button and no email. Other results get print, email and a
     * close that resets the cart. Phone and email fields are prefilled from the cart.
     */
    private void showBillPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupView = inflater.inflate(R.layout.popup_generate_bill, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;

        // Focusable, so the popup takes key and touch input while it is open.
        popupWindow = new PopupWindow(popupView, width, height, true);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // show the popup window
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        EditText customerMobile = popupView.findViewById(R.id.generate_bill_customer_mobile);
        EditText customerEmail = popupView.findViewById(R.id.generate_bill_customer_email);
        TextView generateBillHeading = popupView.findViewById(R.id.generate_bill_heading_txt);
        TextView recommendedBtnGeneateBillHeading = popupView.findViewById(R.id.recommended_bill_heading_txt);
        LinearLayout normalLayout = popupView.findViewById(R.id.normal_print_layout);
        LinearLayout singleLayout = popupView.findViewById(R.id.single_print_layout);

        // The credit-note layout hides the email field and the normal print layout and shows the
        // single print button.
        if (actionType != null && actionType.equals("CREDITNOTE")) {
            generateBillHeading.setText(R.string.credit_node_generated_successfully);
            recommendedBtnGeneateBillHeading.setVisibility(View.GONE);
            customerEmail.setVisibility(View.GONE);
            normalLayout.setVisibility(View.GONE);
            singleLayout.setVisibility(View.VISIBLE);
        } else {
            generateBillHeading.setText(R.string.ord_placed_successfully);
            recommendedBtnGeneateBillHeading.setVisibility(View.VISIBLE);
            customerEmail.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.VISIBLE);
            singleLayout.setVisibility(View.GONE);
        }

        // Prefills what the checkout captured; the email field takes the cart's customer id.
        if (cart.getCustomerPhone() != null) {
            customerMobile.setText(cart.getCustomerPhone());
        }
        if (cart.getCustomerId() != null) {
            customerEmail.setText(cart.getCustomerId());
        }

        Button singlePrintButton = popupView.findViewById(R.id.single_btn_print);
        // Single print for credit notes. The popup closes and the cart resets only when printOrder
        // succeeds and the print type is "Single Print"; otherwise the popup stays for another
        // copy.
        singlePrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("orderData", cart.toJson().toString());
                if (ActivityPrinterConfig.printOrder(appContext, cart)) {
                    String switchValue = AppUtils.getPrintType(appContext);
                    Log.d("switchValue", "initial print value  " + switchValue);
                    if (switchValue.equals("Single Print")) {
                        popupWindow.dismiss();
                        popupWindow = null;
                        popupView = null;
                        cart.reset();
                        creditNoteNo = "";
                    }
                }
            }
        });

        Button printButton = popupView.findViewById(R.id.btn_print);
        Button btnSendEmailWhatsapp = popupView.findViewById(R.id.btn_send_email_sms);
        ImageView popupCnacelBtnImageView = popupView.findViewById(R.id.popup_cancel_btn_image_view);
        // Closing ends the transaction: the cart resets and the typed invoice number is forgotten.
        popupCnacelBtnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
                cart.reset();
                creditNoteNo = "";
            }
        });
        // Same print rule as the single-print button.
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("orderData", cart.toJson().toString());
                if (ActivityPrinterConfig.printOrder(appContext, cart)) {
                    String switchValue = AppUtils.getPrintType(appContext);
                    Log.d("switchValue", "initial print value  " + switchValue);
                    if (switchValue.equals("Single Print")) {
                        popupWindow.dismiss();
                        popupWindow = null;
                        popupView = null;
                        cart.reset();
                        creditNoteNo = "";
                    }
                }

            }
        });
        // Email and SMS go through sendBillByEmail, which reads this popup's fields.
        btnSendEmailWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBillByEmail();
            }
        });

    }


    /**
     * Looks up a customer by phone and opens the checkout popup. Every outcome leads to
     * processPayment: with the response on success, otherwise with no customer data. The lookup
     * decides only whether the loyalty box or the add-membership form is shown.
     */
    private void loadCustomerByPhone(String phone) {
        Log.d("oncalled", "cphone: " + phone);


        try {
            String url = PrefsStore.getStoreInfo(appContext).getJSONObject("data").getString("url") +
                    "api/customerapi/loadcustomer";
            // The phone is sent as text; String.valueOf turns a null phone into the text "null".
            new ApiRequest(appContext, url, "POST", new JSONObject().put("phone", String.valueOf(phone)),
                    new JsonCallback() {
                        @Override
                        public void onError(Exception e) {
                            Log.e("oncalled", "onFailure: ", e);
                            // A network failure still opens the checkout popup, without customer
                            // data.
                            processPayment(rootView, null, null);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("oncalled", "onSuccess: " + response.toString());

                            try {
                                // Only a true success flag passes the response on;
                                // bindCustomerInfo then reads its data object.
                                if (response.getBoolean("success")) {
                                    processPayment(rootView, response, null);
                                } else
                                    processPayment(rootView, null, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                processPayment(rootView, null, null);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e("oncalled", "onFailure: ", e);
            processPayment(rootView, null, null);
        }
    }


    /**
     * Handles the "ONLINE" launch type with an "order" argument. After 100 ms each line is
     * re-added from the local catalog, and the order's delivery note, customer, delivery charges
     * and online order id are copied onto the cart.
     */
    private void loadOrderFromArgs() {
        if (getArguments() != null && getArguments().containsKey("TYPE") &&
                getArguments().getString("TYPE", null) != null &&
                getArguments().getString("TYPE").equals("ONLINE") &&
                getArguments().containsKey("order") &&
                getArguments().getSerializable("order") != null) {
            final SalesOrder order = (SalesOrder) getArguments().getSerializable("order");
            AppUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The order-level fields are copied inside the loop, once per line, with the
                    // same values each time.
                    for (Product product : order.getCartItems()) {
                        Order productModel = ProductStore.getProductById(rootView.getContext(), product.getProductId());
                        if (productModel == null) {
                            productModel = ProductStore.getProductByBarcode(appContext, product.getDescription());
                        }
                        // The delivery note and online order id are copied only when present, so
                        // an existing cart value is kept otherwise.
                        if (order.getOnlineDeliveryNote() != null)
                            cart.setOnlineDeliveryNote(order.getOnlineDeliveryNote());
                        cart.setCustomerAddress(order.getCustomerAddress());
                        cart.setCustomerPhone(order.getCustomerPhone());
                        cart.setDeliveryCharges(order.getDeliveryCharges());
                        if (order.getOnlineOrderId() != null)
                            cart.setOnlineOrderId(order.getOnlineOrderId());
                        // The line's own discount goes with the product.
                        cart.addProduct(productModel, product.getDiscount());
                    }
                }
            }, 100);

        }
    }

    /**
     * Opens the menu behind the floating action button in the shared slot, with close, hold and
     * discount actions.
     */
    private void showActionPopup(View view) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupView = inflater.inflate(R.layout.action_popup, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        popupView.findViewById(R.id.cancel_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
            }
        });

        // Same steps as holdCart, but this also closes the menu on success.
        popupView.findViewById(R.id.hold_sale_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cart.getCartItems().size() > 0) {
                    cart.setCustomerName("SALE");
                    cart.setStatus("HOLD");
                    SaleDao.saveSale(rootView.getContext(), cart);
                    if (cart.getHoldOrderId() != null) {
                        SaleDao.deleteSaleAndItems(rootView.getContext(), cart.getHoldOrderId());
                    }
                    cart.reset();
                    AppUtils.showToast(appContext, getResources().getString(R.string.on_hold_cart_sucess_msg));
                    popupWindow.dismiss();
                    popupWindow = null;
                    popupView = null;
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }
            }
        });


        // With items in the cart, the menu closes and the direct-discount bar toggles; an empty
        // cart only shows a toast.
        popupView.findViewById(R.id.apply_discount_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cart.getCartItems().size() > 0) {
                    popupWindow.dismiss();
                    popupWindow = null;
                    popupView = null;
                    showDiscountPopup();
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }
            }
        });


    }

    /**
     * Shows the camera scanner dialog. The scanned text comes back to onActivityResult under
     * request code 15 in the "scannedBarcode" extra.
     */
    private void openCameraScanner() {
        FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
        BarcodeScannerDialog cameraScannerDialog = new BarcodeScannerDialog();
        Bundle args = new Bundle();
        args.putString("header", "scannedBarcode");
        cameraScannerDialog.setArguments(args);
        // The target fragment lets the dialog return its result here with request code 15.
        cameraScannerDialog.setTargetFragment(this, 15);
        cameraScannerDialog.show(fm, "cameraScanner");
    }

    /**
     * Opens the credit-note invoice-number popup in the shared slot. Enter on more than two
     * characters stores the number and loads the invoice; actionType is already "CREDITNOTE", so
     * loadInvoice puts the cart into that mode.
     */
    private void refreshCreditNote() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupView = inflater.inflate(R.layout.popup_credit_node, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        EditText invoiceIdEdit = popupView.findViewById(R.id.credit_invoice_id_edit_text);
        ImageView cancelImage = popupView.findViewById(R.id.popup_cancel_btn_image_view);
        invoiceIdEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER &&
                        invoiceIdEdit.getText().length() > 2) {
                    // Kept for later use; createCreditNote clears it when creation fails.
                    creditNoteNo = invoiceIdEdit.getText().toString();
                    loadInvoice(invoiceIdEdit.getText().toString());
                    popupWindow.dismiss();
                    popupWindow = null;
                    popupView = null;
                    return true;
                }
                return false;
            }
        });

        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
            }
        });

    }

    /**
     * Opens the QR payment dialog with the QR code and gateway order id. Request code 14 routes
     * its result to onActivityResult; a failure to show it gives the sales-person error toast.
     */
    private void showQrCodeDialog(Context context, String orderId, String qrCode) {
        try {
            FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
            QrCodeDialogFragment qrCodeDialog = new QrCodeDialogFragment();
            Bundle args = new Bundle();
            args.putString("TYPE", "QRCODE");
            args.putString("qr_code", qrCode);
            args.putString("orderId", orderId);
            qrCodeDialog.setArguments(args);
            qrCodeDialog.setTargetFragment(this, 14);
            qrCodeDialog.show(fm, "qrCode");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showStyledToast(context, context.getResources().getString(R.string.sales_person_error_msg));
        }

    }

    /**
     * Receives the results of the scanner dialog (15) and the QR payment dialog (14). Both are
     * accepted only with RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            Log.d("scannedBarcode", "scannedBarcode====" + data.getStringExtra("scannedBarcode"));
            // A null extra is ignored silently, while an empty string shows the not-found message.
            if (data.getStringExtra("scannedBarcode") != null) {
                String barcodeString = data.getStringExtra("scannedBarcode");
                if (!barcodeString.equals("")) {
                    Order product = ProductStore.getProductByBarcode(appContext, barcodeString);
                    if (product != null) {
                        // A camera scan adds exactly one to the quantity already in the cart,
                        // unlike the typed "Q" suffix.
                        double qty = cart.getQuantity(product) + 1;
                        PriceSelectionPopup priceOptionsPopup = new PriceSelectionPopup();
                        priceOptionsPopup.showPriceOptions(getActivity(), auxView, product, cart, qty, getActivity());
                    } else {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.barcode_not_exsists_msg));
                    }
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.barcode_not_exsists_msg));
                }
            }
        }

        // A completed QR payment turns the cart into a UPI sale and sends it online through
        // generateBill.
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            String orderId = null;
            if (data.getStringExtra("selectedOrder") != null) {
                orderId = data.getStringExtra("selectedOrder");
                Log.d("orderId", "onActivityResult: " + orderId);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }

                try {
                    // The gateway order id becomes the sale's reference number.
                    cart.setReferenceNumber(orderId);

                    double total = Math.round(cart.getGrandTotal());

                    // In an exchange the amount charged is the net difference: 500 − 320 gives a
                    // card amount of 180.
                    if (cart.getReturnOrder() != null && cart.getReturnMode().equals("RETURN")) {
                        total = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());
                    }

                    cart.setCardAmount(total);
                    cart.setPaymentType("UPI");
                    cart.setOtherAmount(0.0);
                    cart.setCashAmount(0.0);
                    // The return link is cleared and the customer-name marker is set to "SALE", so
                    // generateBill posts to the create endpoint.
                    cart.setReturnSaleId(null);
                    cart.setCustomerName("SALE");
                    generateBill(rootView);
                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "Somethings went wrong!");
                }

            }
        }

    }

    /**
     * Stores the context before onCreateView reads it; it is static, so every instance shares it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    /**
     * Sets up Crashlytics, writing a start entry to its log and attaching a fixed user id and an
     * Email custom key to later crash reports.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.log("Start logging!");
        mCrashlytics.setUserId("id-99999");
        mCrashlytics.setCustomKey("Email", "user@mail.example");
    }

    /**
     * Dispatches clicks from the views registered in registerClickListeners by view id. Several
     * cases refuse to act on an empty cart, and the discount and coupon cases each check the other
     * button's text before going ahead.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            // The camera image goes through the permission check before the scanner opens.
            case R.id.ic_baseline_keyboard_voice_24:
                onScanBtnByCameraPressed(view);
                break;

            // "CHECKOUT" runs the full set of checks in checkout.
            case R.id.order_checkout_btn:
                checkout(view, "CHECKOUT");
                break;

            case R.id.addNewProduct:
                addNewProduct(view);
                break;

            // Each switch click flips between percent and flat entry.
            case R.id.discountSwitch:
                refreshDiscountFields();
                break;

            // The direct discount is refused while the coupon button still reads "APPLY" and the
            // cart has a bill discount type other than "NONE"; otherwise applyDirectDiscount
            // toggles it.
            case R.id.direct_discount_apply_btn_image_view:
                if (couponApplyButton.getText().toString().equalsIgnoreCase("APPLY") && !cart.getDiscountType().equalsIgnoreCase("NONE"))
                    AppUtils.showStyledToast(rootView.getContext(), getResources().getString(R.string.coupon_disc_enter_msg));
                else {
                    applyDirectDiscount();
                }
                break;

            // The coupon bar opens only with items in the cart.
            case R.id.coupon_box_btn_image_view:
                if (cart.getCartItems().size() > 0) {
                    toggleCouponContainer(view);
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }
                break;

            // Both discount buttons behave the same way.
            case R.id.btn_return_image_view:
                if (cart.getCartItems().size() > 0) {
                    showDiscountPopup();
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }
                break;

            case R.id.btn_return_image_view_two:
                if (cart.getCartItems().size() > 0) {
                    showDiscountPopup();
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }
                break;

            // The coupon is refused while the discount button reads "APPLY" and the cart has a
            // bill discount type other than "NONE"; otherwise applyCoupon toggles it.
            case R.id.coupon_apply_btn_image_view:
                if (cart.getCartItems().size() > 0) {
                    if (applyDiscountButton.getText().toString().equalsIgnoreCase("APPLY") && !cart.getDiscountType().equalsIgnoreCase("NONE"))
                        AppUtils.showStyledToast(rootView.getContext(), getResources().getString(R.string.disc_already_enter_msg));
                    else {
                        applyCoupon();
                    }
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }
                break;


            // The second coupon-box id has no case of its own and falls through to hold.
            case R.id.coupon_box_btn_image_view_two:
            case R.id.hold_cart_btn_image_view:
                holdCart();
                break;

            // Asks for confirmation before the cancel request is sent.
            case R.id.btn_sale_cancel_image_view:
                cancelInvoice();
                break;

            case R.id.close_discount_popup:
                bottomBarLayout.setVisibility(View.GONE);
                break;

            case R.id.cart_info_btn_image_view:
                showCartInfo();
                break;

            // One-tap bill opens the checkout popup without customer data and with no method
            // preselected.
            case R.id.easy_bill_btn:
                processPayment(view, null, null);
                break;

            case R.id.close_coupon_container:
                couponContainer.setVisibility(View.GONE);
                break;

            case R.id.apply_delivery_charges_button:
                applyDeliveryCharges();
                break;


        }
    }

    /**
     * Text-to-speech init callback; on success the language is set to English, and on failure the
     * engine is left as it is.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            speech.setLanguage(Locale.ENGLISH);
        }
    }

    /**
     * Requests the camera permission through Dexter. When it is granted the scanner opens; when it
     * is permanently denied the settings dialog is shown.
     */
    public void onScanBtnByCameraPressed(View view) {
        Dexter.withActivity(getActivity())
                .withPermissions(Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Both checks run, but a granted permission cannot also be permanently
                        // denied, so only one branch acts.
                        if (report.areAllPermissionsGranted()) {
                            openCameraScanner();
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionDenied();
                        }
                    }
                }).check();

    }

    /**
     * The category adapter's change callback is not used here.
     */
    @Override
    public void onCategoriesChanged(List<Attribute> categories) {

    }

    /**
     * Highlights the chosen method button in the checkout popup. All six are reset to the normal
     * background first, so only the clicked one keeps the active style.
     */
    public void selectPaymentType(View view) {

        Button cashButton = popupView.findViewById(R.id.pay_by_cash_btn);
        Button cardButton = popupView.findViewById(R.id.pay_by_card_btn);
        Button upiButton = popupView.findViewById(R.id.pay_by_upi_btn);
        Button walletButton = popupView.findViewById(R.id.pay_by_wallet_btn);
        Button otherButton = popupView.findViewById(R.id.pay_by_other_btn);
        Button creditButton = popupView.findViewById(R.id.creditBtn);

        creditButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type));
        cashButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type));
        cardButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type));
        upiButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type));
        walletButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type));
        otherButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type));


        view.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type_active));

    }

    /**
     * Same highlight rule for the two wallet image buttons.
     */
    public void selectWallet(View view) {
        ImageButton walletOneButton = popupView.findViewById(R.id.pay_tm_wallet);
        ImageButton walletTwoButton = popupView.findViewById(R.id.phone_pe_wallet);
        walletOneButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type));
        walletTwoButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type));
        view.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type_active));
    }

    /**
     * Builds the billing screen. The inflater is stored and the layout inflated, the cart is taken
     * from the activity, and the catalog layout setting shapes the panes. The setup steps then run
     * in a fixed order: views, lists, listeners, config and cart wiring first, then one handler
     * per launch type, each acting only for its own "TYPE" value. Speech and the quick-pay buttons
     * are set up last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored first, because every popup builder uses this inflater.
        this.inflater = inflater;

        String posAppType = AppUtils.getPosLayout(appContext);

        boolean isGroceryType = false;
        if (posAppType.equalsIgnoreCase("grocery"))
            isGroceryType = true;

        // auxView is given the same root view as the anchor for price popups.
        rootView = inflater.inflate(R.layout.fragment_new_sale, container, false);
        auxView = rootView;
        cart = (SalesOrder) getArguments().getSerializable("order");


        ((ActivityContent) getActivity()).setHeaderTitle("");

        ((ActivityContent) getActivity()).checkStoreActive();
        ((ActivityContent) getActivity()).checkTrial();

        // The cart used from here on is the activity's new order.
        cart = ((ActivityContent) getActivity()).initNewOrder();

        // In catalog layout the category and best-selling panes show and the bill box uses a width
        // of 0.
        LinearLayout catLayout = rootView.findViewById(R.id.categories_layout_box);
        catLayout.setVisibility(AppUtils.isCatalogLayout(appContext) ? View.VISIBLE : View.GONE);


        LinearLayout bsLayout = rootView.findViewById(R.id.best_selling_disp_layout);
        bsLayout.setVisibility(AppUtils.isCatalogLayout(appContext) ? View.VISIBLE : View.GONE);

        LinearLayout billBox = rootView.findViewById(R.id.bill_box_layout);
        ViewGroup.LayoutParams layoutParams = billBox.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Without the catalog layout the bill box takes the full width.
        layoutParams.width = !AppUtils.isCatalogLayout(appContext) ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        billBox.setLayoutParams(layoutParams);

        // The floating button opens the hold and discount menu.
        actionButton = rootView.findViewById(R.id.floatingActionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionPopup(view);
            }
        });
        // The add-customer button is hidden, though it would open the sales-person dialog through
        // checkout.
        ImageButton addCustomerButton = rootView.findViewById(R.id.customerActionButton);
        addCustomerButton.setVisibility(View.GONE);
        addCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkout(view, "ADDCUSTOMER");
            }
        });
        // initViews must run before registerClickListeners and setupPaymentButtons2, which use the
        // views it binds.
        initViews();
        setupCartView();
        registerClickListeners();
        setupListeners();
        setupPaymentButtons2();
        // Only the handler matching the "TYPE" argument does anything; the others return without
        // action.
        openReturnIfRequested();
        restoreContinuedOrder();
        loadOrderFromArgs();
        setupCartTotals();
        handleCreditNote();
        setupProductList();
        applySelfCheckoutMode();
        loadOrderIntoCart();

        // "PRESCDATA" copies the customer phone and adds each product with no discount, then asks
        // the activity to close the payment setting fragment.
        if (getArguments() != null && getArguments().containsKey("TYPE")
                && getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("PRESCDATA")
                && getArguments().containsKey("PrescOrder") && getArguments().getSerializable("PrescOrder") != null) {
            SalesOrder pCart = (SalesOrder) getArguments().getSerializable("PrescOrder");
            Log.d("PrescOrder", "totalProduct:   " + pCart.getCartItems().size());
            if (pCart.getCustomerPhone() != null)
                cart.setCustomerPhone(pCart.getCustomerPhone());
            for (Product p : pCart.getCartItems()) {
                Order product = ProductStore.getProductById(appContext, p.getProductId());
                // A product id missing from the store gives null here.
                Log.d("PrescOrder", "getName:   " + product.getEmail());
                cart.addProduct(product, null);
            }
            ActivityContent.closePaymentSettingFragment(appContext);
        } else {
            Log.d("PrescOrder", "noData: ");

        }

        // Created here and released in onDestroy; onInit sets its language once the engine is
        // ready.
        speech = new TextToSpeech(appContext, this);

        // The quick-pay buttons are wired last, after the cart and views are in place.
        setupPaymentButtons();
        return rootView;
    }

    /**
     * Builds the checkout popup and wires every payment method. The second argument is the
     * customer lookup response, or null for no customer; the third preselects a method: "Cash",
     * "Upi" or any other non-null value for card. Each method button prefills the amount due. Each
     * generate button checks its own inputs, sets the cart's payment amounts and type, then
     * finishes through syncAndFinish or, in edit mode, submitEditedInvoice.
     */
    public void processPayment(View view, JSONObject btnClicked, String autoStuff) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (btnClicked != null) {
            Log.d("custinfo", "custinfo: " + btnClicked.toString());
        }

        // The checkout popup replaces whatever popup was open in the shared slot.
        popupView = inflater.inflate(R.layout.popup_checkout, null);

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        // Same 600 dp tablet width rule as the other popups.
        boolean tabFlag = AppUtils.isTablet(appContext);
        LinearLayout salesLayout = popupView.findViewById(R.id.checkout_sales_layout);
        ViewGroup.LayoutParams params = salesLayout.getLayoutParams();

        final float scale = getContext().getResources().getDisplayMetrics().density;

        int tabletWidthPx = (int) (600 * scale + 0.5f);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = tabFlag ? tabletWidthPx : ViewGroup.LayoutParams.MATCH_PARENT;
        salesLayout.setLayoutParams(params);

        // One of the two membership layouts is shown: the add form or the loyalty box.
        LinearLayout addMembershipLayout = popupView.findViewById(R.id.addMembershipLayout);
        LinearLayout applyMembershipCouponLayout = popupView.findViewById(R.id.applyMembershipCouponLayout);
        membershipCardView = popupView.findViewById(R.id.membership_card_view);
        JSONObject user = PrefsStore.getUser(appContext);
        boolean isCustomerRewardEnable = false;

        // The reward config must read "1"; a missing key keeps rewards off.
        try {
            String rewardsFlag = user.getJSONObject("configs").getString("customer_reward_enable");
            Log.d("membership_card", rewardsFlag);
            isCustomerRewardEnable = rewardsFlag.equals("1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("membership_card", "isCustomerRewardEnable" + isCustomerRewardEnable);

        if (isCustomerRewardEnable) {
            membershipCardView.setVisibility(View.VISIBLE);
        } else {
            membershipCardView.setVisibility(View.GONE);
        }
        // With no customer data the membership card is hidden, the add form is shown and
        // setupMembership wires it.
        if (btnClicked == null) {
            membershipCardView.setVisibility(View.GONE);
            addMembershipLayout.setVisibility(View.VISIBLE);
            applyMembershipCouponLayout.setVisibility(View.GONE);
            setupMembership(popupView);
        } else {
            // org.json's getString throws rather than returning null, so any missing key leaves
            // its variable null from the initial value.
            String membcard_no = null;
            String points = null;
            String tier = null;
            try {
                membcard_no = btnClicked.getJSONObject("data").getString("membcard_no");
                points = btnClicked.getJSONObject("data").getString("total");
                tier = btnClicked.getJSONObject("data").getString("pkgName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A customer without a card number, total or package name gets the add form instead of
            // the loyalty box.
            if (membcard_no == null || points == null || tier == null) {
                addMembershipLayout.setVisibility(View.VISIBLE);
                applyMembershipCouponLayout.setVisibility(View.GONE);
                setupMembership(popupView);
            } else {

                addMembershipLayout.setVisibility(View.GONE);
                applyMembershipCouponLayout.setVisibility(View.VISIBLE);
                // bindCustomerInfo fills the loyalty box and wires point redemption.
                bindCustomerInfo(popupView, btnClicked);

            }


        }


        ImageView popUpCancelBtnImageView = popupView.findViewById(R.id.popup_cancel_btn_image_view);
        Button btnCash = popupView.findViewById(R.id.pay_by_cash_btn);
        // Each method button is shown only when that method is allowed for this store.
        if (AppUtils.isCashAllowed(appContext)) {
            btnCash.setVisibility(View.VISIBLE);
        } else {
            btnCash.setVisibility(View.GONE);
        }
        Button btnCard = popupView.findViewById(R.id.pay_by_card_btn);
        if (AppUtils.isCardAllowed(appContext)) {
            btnCard.setVisibility(View.VISIBLE);
        } else {
            btnCard.setVisibility(View.GONE);
        }
        Button btnUpi = popupView.findViewById(R.id.pay_by_upi_btn);
        if (AppUtils.isUpiAllowed(appContext)) {
            btnUpi.setVisibility(View.VISIBLE);
        } else {
            btnUpi.setVisibility(View.GONE);
        }

        Button btnWallet = popupView.findViewById(R.id.pay_by_wallet_btn);
        if (AppUtils.isWalletAllowed(appContext)) {
            btnWallet.setVisibility(View.VISIBLE);
        } else {
            btnWallet.setVisibility(View.GONE);
        }

        Button btnOther = popupView.findViewById(R.id.pay_by_other_btn);
        if (AppUtils.isOtherAllowed(appContext)) {
            btnOther.setVisibility(View.VISIBLE);
        } else {
            btnOther.setVisibility(View.GONE);
        }

        Button creditBtn = popupView.findViewById(R.id.creditBtn);

        if (AppUtils.isCreditAllowed(appContext)) {
            creditBtn.setVisibility(View.VISIBLE);
        } else {
            creditBtn.setVisibility(View.GONE);
        }


        // Each method has a message card; the method buttons show their own card and hide the
        // rest.
        final CardView cashMessageCard = popupView.findViewById(R.id.pay_by_cash_message_container_card_view);
        final CardView cardMessageCard = popupView.findViewById(R.id.pay_by_card_message_container_card_view);
        final CardView otherMessageCard = popupView.findViewById(R.id.pay_by_other_message_container_card_view);
        final CardView upiMessageCard = popupView.findViewById(R.id.pay_by_upi_message_container_card_view);
        final CardView walletMessageCard = popupView.findViewById(R.id.pay_by_wallet_message_container_card_view);
        TextView subTotalSummaryTextView = popupView.findViewById(R.id.bill_summary_sub_total_text_view);
        TextView discountSummaryTextView = popupView.findViewById(R.id.bill_summary_discount_text_view);
        TextView totalSummaryTextView = popupView.findViewById(R.id.bill_summary_total_text_view);
        TextView taxSummaryTextView = popupView.findViewById(R.id.bill_summary_tax_text_view);
        TextView roundSummaryTextView = popupView.findViewById(R.id.bill_summary_round_text_view);
        TextView billGenerateByCashTextView = popupView.findViewById(R.id.btn_bill_generate_by_cash_text_view);
        TextView billGenerateByCardTextView = popupView.findViewById(R.id.btn_bill_generate_by_card_text_view);
        TextView billGenerateByOtherTextView = popupView.findViewById(R.id.btn_bill_generate_by_other_text_view);
        EditText cashAmountInputField = popupView.findViewById(R.id.text_field_keypad);
        final TextView payByCashReturnAmountTextView = popupView.findViewById(R.id.pay_by_cash_return_amount_text_view);
        TextView payByOtherAmountDueTextView = popupView.findViewById(R.id.pay_by_other_amount_due_text_view);
        TextView returnAmountSummaryTextView = popupView.findViewById(R.id.bill_summary_return_text_view);
        TextView finalTotalSummaryTextView = popupView.findViewById(R.id.bill_summary_final_total_text_view);
        TextView finalTotalSummaryLabel = popupView.findViewById(R.id.bill_summary_final_total_label);
        LinearLayout returnLayout = popupView.findViewById(R.id.bill_summary_return_container);
        LinearLayout finalLayout = popupView.findViewById(R.id.bill_summary_final_container);

        // In an exchange the returned amount and the net difference are shown with a payable or
        // refund label.
        if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

            returnLayout.setVisibility(View.VISIBLE);
            finalLayout.setVisibility(View.VISIBLE);
            returnAmountSummaryTextView.setText("-" + AppUtils.formatPriceWithSymbol(cart.getReturnOrder().getGrandTotal(), appContext));

            // For example 500 − 320 = 180 is payable, and 300 − 320 = −20 is shown as 20 to
            // refund.
            double finalTotal = cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal();

            finalTotalSummaryTextView.setText(AppUtils.formatPriceWithSymbol((double) Math.round(Math.abs(finalTotal)), appContext));
            // A difference that rounds to 0 is labeled as a refund, because only a value above
            // zero counts as payable.
            if (Math.round(finalTotal) > 0) {
                finalTotalSummaryLabel.setText("Payable amt");
            } else {
                finalTotalSummaryLabel.setText("Refund");
            }

        }
        final TextView addDiscSummaryTextView = popupView.findViewById(R.id.add_disc_text_view);
        final LinearLayout addDiscSummaryLayout = popupView.findViewById(R.id.add_disc_text_view_layout);
        // The additional-discount row shows the amount rounded to a whole number.
        if (Double.compare(cart.getAdditionalDiscount(), 0.0d) > 0) {
            addDiscSummaryLayout.setVisibility(View.VISIBLE);
            addDiscSummaryTextView.setText(AppUtils.formatPriceWithSymbol((double) Math.round(cart.getAdditionalDiscount()), appContext));
        } else {
            addDiscSummaryLayout.setVisibility(View.GONE);

        }
        final TextView dlChargesSummaryTextView = popupView.findViewById(R.id.dl_charges_text_view);
        final LinearLayout dlChargesSummaryLayout = popupView.findViewById(R.id.dl_charges_text_view_layout);

        if (Double.compare(cart.getDeliveryCharges(), 0.0d) > 0) {
            dlChargesSummaryLayout.setVisibility(View.VISIBLE);
            dlChargesSummaryTextView.setText(AppUtils.formatPriceWithSymbol((double) Math.round(cart.getDeliveryCharges()), appContext));
        } else {
            dlChargesSummaryLayout.setVisibility(View.GONE);

        }
        final LinearLayout roundLinearLayout = popupView.findViewById(R.id.round_text_view_layout);
        // The rounding row is shown only when rounding goes up: 99.6 shows 0.4, while 99.4 hides
        // the row.
        double roundedTotal = Math.round(cart.getGrandTotal());
        double round = roundedTotal - cart.getGrandTotal();
        if (Double.compare(round, 0.0d) > 0) {
            roundLinearLayout.setVisibility(View.VISIBLE);
            roundSummaryTextView.setText(AppUtils.formatPriceWithSymbol(Math.round(cart.getGrandTotal()) - cart.getGrandTotal(), appContext));
        } else {
            roundLinearLayout.setVisibility(View.GONE);
        }

        final LinearLayout discountSummaryLayout = popupView.findViewById(R.id.disc_text_view_layout);
        if (Double.compare(cart.getDiscountTotal(), 0.0d) > 0) {
            discountSummaryLayout.setVisibility(View.VISIBLE);
            discountSummaryTextView.setText(AppUtils.formatPriceWithSymbol(cart.getDiscountTotal(), appContext));
        } else {
            discountSummaryLayout.setVisibility(View.GONE);

        }
        subTotalSummaryTextView.setText(AppUtils.formatPriceWithSymbol(cart.getSubtotal(), appContext));
        taxSummaryTextView.setText(AppUtils.formatPriceWithSymbol(cart.getTaxTotal(), appContext));
        totalSummaryTextView.setText(AppUtils.formatPriceWithSymbol((double) Math.round(cart.getGrandTotal()), appContext));

        // Stays hidden until a method button is pressed.
        final LinearLayout generateBillContainer = popupView.findViewById(R.id.generate_bill_container_linear_layout);
        // Example: after 50 points were redeemed from a total that rounded to 474, the grand total
        // is 424; closing restores 424 + 50 = 474 and resets points used and left to 0.
        popUpCancelBtnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo the applied points before closing the popup
                cart.setGrandTotal(Math.round(cart.getGrandTotal()) + cart.getPointsUsed());
                cart.setDiscountTotal(cart.getDiscountTotal() - cart.getPointsUsed());
                cart.setPointsUsed(0.0);
                cart.setPointsLeft(0.0);
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
            }
        });

        // Card for credit payments, passed to the credit option listener together with the other
        // cards.
        final CardView payThroughCredit = popupView.findViewById(R.id.pay_through_credit_container);

        // CreditOptionClickListener receives the generate container, every message card, the
        // credit card and the cash field, so it can switch the view to credit.
        creditBtn.setOnClickListener(new CreditOptionClickListener(this, generateBillContainer, cashMessageCard, cardMessageCard, otherMessageCard, upiMessageCard, walletMessageCard, payThroughCredit, cashAmountInputField));

        TextView btnCredit = popupView.findViewById(R.id.btn_bill_generate_by_credit_method_text_view);
        // Credit payment: the amount due is recorded in the card amount, the stored credit balance
        // is copied rounded, and the cart finishes as a sale, return or edit depending on its
        // mode.
        btnCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // The due is the rounded total, or the rounded net difference in an exchange.
                    double grandTotal = Math.round(cart.getGrandTotal());
                    if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());
                    }
                    cart.setCardAmount(grandTotal);
                    cart.setPaymentType("Credit");
                    // The static credit balance is rounded: 120.5 becomes 121.
                    cart.setCreditAmount((double) Math.round(creditBalance));
                    Log.d("BalCredAmount", cart.getCreditAmount().toString());
                    cart.setOtherAmount(0.0);
                    cart.setCashAmount(0.0);



                    // A plain sale clears the return link, is marked "SALE" and is saved locally;
                    // a return is marked "RETURN"; an edit goes to the server.
                    if (cart.getReturnOrder() == null && (cart.getReturnMode()).equals("NONE")) {
                        cart.setReturnSaleId(null);
                        cart.setReferenceNumber("SALE");
                        syncAndFinish(view);

                    } else if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        cart.setReferenceNumber("RETURN");
                        syncAndFinish(view);

                    } else if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("EDIT")) {
                        cart.setReferenceNumber("SALE");
                        submitEditedInvoice();
                    }

                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "Somethings went wrong!");

                }
            }
        });

        // Cash shows its message card, highlights the button, sets the mode used by the keypad and
        // prefills the due amount. The field stays editable so the tendered amount can be typed.
        btnCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                generateBillContainer.setVisibility(View.VISIBLE);
                cashMessageCard.setVisibility(View.VISIBLE);
                cardMessageCard.setVisibility(View.GONE);
                otherMessageCard.setVisibility(View.GONE);
                upiMessageCard.setVisibility(View.GONE);
                walletMessageCard.setVisibility(View.GONE);
                payThroughCredit.setVisibility(View.GONE);
                selectPaymentType(view);
                // Set before any keypad use, so the quick-amount buttons add to this field from
                // here on.
                paymentMode = "CASH";


                // In an exchange the prefill is the net difference when positive, otherwise "0.0".
                // For example 300 − 320 gives "0.0".
                if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());

                    // The due is formatted by AppUtils.formatRoundedAmount; outside exchanges it
                    // is the rounded grand total, for example 474 for 473.6.
                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }


                cashAmountInputField.setEnabled(true);
                // The system keyboard is hidden so the popup's keypad is used instead.
                hideKeyboard(getActivity());

            }
        });
        // Card prefills the same due but locks the field; the card number goes into a separate
        // field through the keypad.
        btnCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                generateBillContainer.setVisibility(View.VISIBLE);
                cardMessageCard.setVisibility(View.VISIBLE);
                cashMessageCard.setVisibility(View.GONE);
                otherMessageCard.setVisibility(View.GONE);
                upiMessageCard.setVisibility(View.GONE);
                payThroughCredit.setVisibility(View.GONE);
                walletMessageCard.setVisibility(View.GONE);
                selectPaymentType(view);
                paymentMode = "CARD";


                if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }

                // The field is locked because the amount is fixed to the due.
                cashAmountInputField.setEnabled(false);
            }
        });
        // UPI works like card: the amount is prefilled and locked, and no card number is needed.
        btnUpi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                generateBillContainer.setVisibility(View.VISIBLE);
                payThroughCredit.setVisibility(View.GONE);
                cardMessageCard.setVisibility(View.GONE);
                cashMessageCard.setVisibility(View.GONE);
                otherMessageCard.setVisibility(View.GONE);
                upiMessageCard.setVisibility(View.VISIBLE);
                walletMessageCard.setVisibility(View.GONE);
                selectPaymentType(view);
                paymentMode = "UPI";


                if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }


                cashAmountInputField.setEnabled(false);
            }
        });

        // Wallet opens the wallet choice; the payment type is refined when a wallet image button
        // is picked.
        btnWallet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                generateBillContainer.setVisibility(View.VISIBLE);
                cardMessageCard.setVisibility(View.GONE);
                payThroughCredit.setVisibility(View.GONE);
                cashMessageCard.setVisibility(View.GONE);
                otherMessageCard.setVisibility(View.GONE);
                upiMessageCard.setVisibility(View.GONE);
                walletMessageCard.setVisibility(View.VISIBLE);
                selectPaymentType(view);
                paymentMode = "WALLET";


                if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }


                cashAmountInputField.setEnabled(false);
            }
        });


        // Other, the split payment, shows the amount due and its own fields; the keypad then types
        // into whichever split field has focus.
        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generateBillContainer.setVisibility(View.VISIBLE);
                payThroughCredit.setVisibility(View.GONE);
                otherMessageCard.setVisibility(View.VISIBLE);
                cardMessageCard.setVisibility(View.GONE);
                cashMessageCard.setVisibility(View.GONE);
                upiMessageCard.setVisibility(View.GONE);
                walletMessageCard.setVisibility(View.GONE);
                selectPaymentType(view);
                // The due label shows the rounded grand total, not the exchange difference.
                payByOtherAmountDueTextView.setText(AppUtils.formatCurrencyAmount(Math.round(cart.getGrandTotal())));

                paymentMode = "OTHER";

                if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }


                cashAmountInputField.setEnabled(false);
            }
        });

        // Wired after the method buttons; the keypad reads paymentMode when a key is pressed, so
        // it follows whichever method was chosen last.
        setupKeypad(popupView);

        // The preselection clicks the button, which runs its listener and prefills the due: "Cash"
        // → cash, "Upi" → UPI, anything else such as "Card" → card.
        if (autoStuff != null) {
            Log.d("custinfo", "custinfo: " + autoStuff);
            if (autoStuff.equals("Cash")) {
                btnCash.performClick();
            } else if (autoStuff.equals("Upi")) {
                btnUpi.performClick();
            } else {
                btnCard.performClick();
            }
        }

        // Each wallet image sets its own paymentMode value, which the wallet generate button maps
        // to a specific payment type.
        ImageButton payTmWalletBtn = popupView.findViewById(R.id.pay_tm_wallet);
        ImageButton phonePeWalletBtn = popupView.findViewById(R.id.phone_pe_wallet);
        payTmWalletBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectWallet(view);
                // Same due prefill as the method buttons, with the field locked.
                paymentMode = "PAY_TM_WALLET";

                if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }
                cashAmountInputField.setEnabled(false);
            }
        });

        phonePeWalletBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectWallet(view);
                paymentMode = "PHONE_PE_WALLET";

                if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }
                cashAmountInputField.setEnabled(false);
            }
        });


        // Finishes a cash payment. The typed amount must cover the due; the cart then records the
        // due itself as its cash amount, not the tendered sum.
        billGenerateByCashTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("btnClicked", "btnBillGenerateByCash");
                try {
                    // The due is the rounded total or, in an exchange, the rounded net difference.
                    double grandTotal = Math.round(cart.getGrandTotal());
                    if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());
                    }
                    // A non-number, for example an empty field or "1.2.3", throws and shows the
                    // invalid-amount toast.
                    double cashPaid = Double.parseDouble(cashAmountInputField.getText().toString());
                    // For example 500 typed against a due of 474 passes, while 470 is refused.
                    if (!(cashPaid >= grandTotal)) {
                        AppUtils.showStyledToast(rootView.getContext(), "Payment amount should be greater than or equal to total amount.");

                        return;
                    }
                    // The cart records 474, not the 500 tendered; the change is only shown by the
                    // field's watcher.
                    cart.setCashAmount(grandTotal);
                    cart.setPaymentType("CASH");
                    cart.setOtherAmount(0.0);
                    cart.setTransactionId(null);
                    cart.setCardAmount(0.0);
                    // The mode decides how the sale ends: a plain sale and a return are saved
                    // locally, while an edit is sent to the server.
                    if (cart.getReturnOrder() == null && (cart.getReturnMode()).equals("NONE")) {
                        cart.setReturnSaleId(null);
                        cart.setReferenceNumber("SALE");
                        syncAndFinish(view);
                    } else if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        cart.setReferenceNumber("RETURN");
                        syncAndFinish(view);

                    } else if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("EDIT")) {
                        cart.setReferenceNumber("SALE");
                        submitEditedInvoice();
                    } else {
                        AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
                    }

                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "invalid cash amount");

                }
            }
        });

        // Finishes a card payment after checking the card number field, which must hold a number
        // from 1000 to 9999.
        billGenerateByCardTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EditText cardNumberEditText = popupView.findViewById(R.id.pay_by_card_card_number_edit_text);
                    // Short.parseShort accepts values up to 32767; text beyond that or non-digits
                    // throw and show the same card-number toast.
                    final Short cardNumber = Short.parseShort(cardNumberEditText.getText().toString());

                    double grandTotal = Math.round(cart.getGrandTotal());


                    if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());
                    }


                    // Only four-digit numbers pass: 1000 and 9999 are accepted, while 999 and
                    // 10000 are refused.
                    if (cardNumber > 999 && cardNumber < 10000) {
                        cart.setCardAmount(grandTotal);
                        cart.setPaymentType("CARD");
                        cart.setOtherAmount(0.0);
                        // The card number is stored as the transaction id.
                        cart.setTransactionId(cardNumber);
                        cart.setCashAmount(0.0);
                        if (cart.getReturnOrder() == null && (cart.getReturnMode()).equals("NONE")) {
                            cart.setReturnSaleId(null);
                            cart.setReferenceNumber("SALE");
                            syncAndFinish(view);
                        } else if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                            cart.setReferenceNumber("RETURN");
                            syncAndFinish(view);

                        } else if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("EDIT")) {
                            cart.setReferenceNumber("SALE");
                            submitEditedInvoice();
                        }
                    } else {
                        AppUtils.showStyledToast(rootView.getContext(), "Please enter a valid card number");
                    }
                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "Please enter a valid card number");
                }
            }
        });

        TextView btnUpiTextView = popupView.findViewById(R.id.btn_bill_generate_by_upi_text_view);
        // Finishes a UPI payment with no further input; the due goes into the card amount.
        btnUpiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    double grandTotal = Math.round(cart.getGrandTotal());
                    if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());
                    }
                    cart.setCardAmount(grandTotal);
                    cart.setPaymentType("UPI");
                    cart.setOtherAmount(0.0);
                    cart.setCashAmount(0.0);
                    if (cart.getReturnOrder() == null && (cart.getReturnMode()).equals("NONE")) {
                        cart.setReturnSaleId(null);
                        cart.setReferenceNumber("SALE");
                        syncAndFinish(view);
                    } else if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        cart.setReferenceNumber("RETURN");
                        syncAndFinish(view);

                    } else if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("EDIT")) {
                        cart.setReferenceNumber("SALE");
                        submitEditedInvoice();
                    }


                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "Somethings went wrong!");

                }
            }
        });

        TextView btnWalletTextView = popupView.findViewById(R.id.btn_bill_generate_by_wallet_text_view);
        // Finishes a wallet payment. The type is "WALLET" unless one of the two wallet image
        // buttons set a wallet-specific mode.
        btnWalletTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    double grandTotal = Math.round(cart.getGrandTotal());
                    if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());
                    }
                    cart.setCardAmount(grandTotal);
                    cart.setPaymentType("WALLET");
                    // Each of these two modes replaces the generic wallet type with its own wallet
                    // type.
                    if (paymentMode == "PAY_TM_WALLET") {
                        cart.setPaymentType("PAYTM");
                    }

                    if (paymentMode == "PHONE_PE_WALLET") {
                        cart.setPaymentType("PHONEPE");
                    }
                    cart.setOtherAmount(0.0);
                    cart.setCashAmount(0.0);
                    if (cart.getReturnOrder() == null && (cart.getReturnMode()).equals("NONE")) {
                        cart.setReturnSaleId(null);
                        cart.setReferenceNumber("SALE");
                        syncAndFinish(view);

                    } else if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        cart.setReferenceNumber("RETURN");
                        syncAndFinish(view);


                    } else if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("EDIT")) {
                        cart.setReferenceNumber("SALE");
                        submitEditedInvoice();
                    }


                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "Somethings went wrong!");


                }
            }
        });


        // Finishes a split payment from the cash, card and other fields. All three amounts and the
        // transaction id are zeroed first, so values left from an earlier method are dropped. A
        // card part needs a transaction number from 1000 to 9999. The parts together must cover
        // the due.
        billGenerateByOtherTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EditText cashAmount = popupView.findViewById(R.id.pay_by_other_cash_amount_edit_text);
                    EditText cardAmount = popupView.findViewById(R.id.pay_by_other_card_amount_edit_text);
                    EditText transactionNumber = popupView.findViewById(R.id.pay_by_other_card_number_edit_text);
                    EditText otherAmount = popupView.findViewById(R.id.pay_by_other_other_amount_edit_text);
                    // Each attempt starts from zero, so empty fields count as nothing.
                    cart.setCashAmount(0.0);
                    cart.setCardAmount(0.0);
                    cart.setOtherAmount(0.0);
                    cart.setTransactionId(null);
                    // A blank cash field is skipped rather than parsed.
                    if (cashAmount.getText().toString().trim().length() > 0) {
                        cart.setCashAmount(Double.parseDouble(cashAmount.getText().toString()));
                    }
                    if (cardAmount.getText().toString().trim().length() > 0) {
                        cart.setCardAmount(Double.parseDouble(cardAmount.getText().toString()));
                        // A card part requires the number field; an empty or non-numeric value
                        // throws and shows the amount-and-card toast.
                        Short tIdNumber = Short.parseShort(transactionNumber.getText().toString());
                        cart.setTransactionId(tIdNumber);
                        // The transaction id is stored before the range check, which then throws
                        // for values outside 1000 to 9999.
                        if (tIdNumber < 1000 || tIdNumber > 9999) {
                            throw new Exception("Invalid card number");
                        }

                    }
                    if (otherAmount.getText().toString().length() > 0) {
                        cart.setOtherAmount(Double.parseDouble(otherAmount.getText().toString()));
                    }
                    cart.setPaymentType("OTHER");
                    // A plain sale or edit clears the return link and is marked "SALE"; other
                    // modes are marked "RETURN".
                    if (cart.getReturnMode().equals("NONE") || cart.getReturnMode().equals("EDIT")) {
                        cart.setReturnSaleId(null);
                        cart.setReferenceNumber("SALE");
                    } else {
                        cart.setReferenceNumber("RETURN");
                    }
                    // The due is the rounded total or, in an exchange, the rounded net difference.
                    double grandTotal = Math.round(cart.getGrandTotal());
                    if (cart.getReturnOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnOrder().getGrandTotal());
                    }


                    // For example cash 200 + card 274 + other 0 = 474 covers a due of 474, while
                    // 473 in total is refused.
                    if (!(cart.getCashAmount() + cart.getCardAmount() + cart.getOtherAmount() >= grandTotal)) {
                        AppUtils.showStyledToast(rootView.getContext(), "Please check Amount");
                        return;
                    }

                    // An edit is sent to the server; every other mode is saved locally.
                    if (cart.getReturnMode().equals("EDIT")) {
                        submitEditedInvoice();
                    } else {
                        syncAndFinish(view);
                    }
                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "Please check Amount and card number");


                }
            }
        });

        // Shows the change as the cash field changes: the typed amount minus the rounded grand
        // total, or 0 when nothing is owed back.
        cashAmountInputField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (s.toString().trim().length() > 0) {
                        // For example 500 typed against a total of 473.6, which rounds to 474,
                        // shows 26. The exchange difference is not used here.
                        double cash = Double.parseDouble(s.toString()) - Math.round(cart.getGrandTotal());
                        if (cash > 0) {
                            payByCashReturnAmountTextView.setText(AppUtils.formatCurrencyAmount(cash));
                        } else {
                            payByCashReturnAmountTextView.setText("0");
                        }
                    } else {
                        payByCashReturnAmountTextView.setText("0");
                    }
                } catch (Exception e) {
                    payByCashReturnAmountTextView.setText("0");
                    cashAmountInputField.setText("");
                }
            }
        });

    }

    /**
     * The speech engine is stopped and shut down before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (BillingFragment.this.speech != null) {
            BillingFragment.this.speech.stop();
            BillingFragment.this.speech.shutdown();
        }

        super.onDestroy();
    }

    /**
     * Toggles the coupon bar and hides the discount bar first, so the two are not open together.
     * An empty cart only shows a toast.
     */
    public void toggleCouponContainer(View view) {
        if (cart.getCartItems().size() > 0) {
            bottomBarLayout.setVisibility(View.GONE);
            if (couponContainer.getVisibility() == View.GONE) {
                couponContainer.setVisibility(View.VISIBLE);
            } else {
                couponContainer.setVisibility(View.GONE);
            }
            return;
        }
        AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
    }

    /**
     * Asks the cart to refresh itself.
     */
    public void refreshCart(View view) {
        cart.refresh();
    }

    /**
     * The current shared popup is dismissed along with the view, so it does not stay on screen
     * once the layout is gone.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
    /**
     * No work beyond the framework's own detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();

    }
}
