package com.fenbetia.view;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.fenbetia.Activity.ActivityContent;
import app.adapter.CartAdapter;
import app.adapter.CategoryAdapter;
import app.database.ProductStore;
import app.database.SaleDao;
import app.model.Attribute;
import app.model.Order;
import app.model.Product;
import app.model.SalesOrder;
import app.util.AppUtils;
import app.util.PriceSelectionPopup;
import java.util.List;
import java.util.Locale;

/**
 * Billing screen fragment. It holds the current cart and the popups used for holding, discounting,
 * paying and loading credit notes. It also takes the results of the barcode scanner and QR
 * dialogs.
 */
public class BillingFragment extends Fragment implements View.OnClickListener, TextToSpeech.OnInitListener, CategoryAdapter.CategoryListener {
    public AppCompatAutoCompleteTextView barcodeInput;
    /**
     * Static, so every instance and callback shares the context captured in onAttach.
     */
    public static Context appContext;
    private static Button easyBillBtn;

    /**
     * auxView is pointed at the same layout as rootView in onCreateView.
     */
    private static View rootView, auxView;
    SalesOrder cart;
    static View popupView;
    /**
     * Static and shared, so at most one popup is tracked at a time. Each popup method dismisses
     * the previous one before replacing it.
     */
    private static PopupWindow popupWindow;
    private static Button btnReturnTwo;
    private TextView emptyText, addressText, bestSellingProductLabel;
    private LinearLayout couponContainer;
    private LinearLayout bottomBarLayout;
    private CartAdapter itemClickListener;
    private EditText searchEdit;
    private ImageButton backButton;
    private Button btnReturn, applyDiscountButton, checkoutButton, emailButton;
    private LayoutInflater inflater;
    private RecyclerView bestSellingProductRecyclerView;
    private FirebaseCrashlytics mCrashlytics;
    private TextToSpeech speech;
    private String creditNoteNo;

    /**
     * Opens the full-screen action menu with hold-sale, apply-discount and cancel options.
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

        // Holding only works on a non-empty cart. An empty cart only shows a toast and leaves the
        // popup open.
        popupView.findViewById(R.id.hold_sale_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cart.getCartItems().size() > 0) {
                    cart.setCustomerName("SALE");
                    cart.setStatus("HOLD");
                    // The new held copy is saved before the earlier held record is deleted. If the
                    // delete fails, the sale still exists at least once.
                    SaleDao.saveSale(rootView.getContext(), cart);
                    if (cart.getHoldOrderId() != null) {
                        SaleDao.deleteSaleAndItems(rootView.getContext(), cart.getHoldOrderId());
                    }
                    // The cart is reset only after both database calls, so the saved record has
                    // the full item list.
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


        popupView.findViewById(R.id.apply_discount_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cart.getCartItems().size() > 0) {
                    // The action popup is dismissed and its fields are cleared before the discount
                    // popup opens.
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
     * Request code 15 and the "scannedBarcode" extra must match the check in onActivityResult.
     */
    private void openCameraScanner() {
        FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
        BarcodeScannerDialog cameraScannerDialog = new BarcodeScannerDialog();
        Bundle args = new Bundle();
        args.putString("header", "scannedBarcode");
        cameraScannerDialog.setArguments(args);
        cameraScannerDialog.setTargetFragment(this, 15);
        cameraScannerDialog.show(fm, "cameraScanner");
    }

    /**
     * Asks for an invoice id and loads it as a credit note.
     */
    private void refreshCreditNote() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupView = inflater.inflate(R.layout.popup_credit_node, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        EditText invoiceIdEdit = (EditText) popupView.findViewById(R.id.credit_invoice_id_edit_text);
        ImageView cancelImage = (ImageView) popupView.findViewById(R.id.popup_cancel_btn_image_view);
        invoiceIdEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Acts only on the key-down Enter event, so one press loads the invoice once.
                // Fewer than 3 characters are ignored and the key is passed on.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER &&
                        invoiceIdEdit.getText().length() > 2) {
                    // The number is kept before loading so later code can refer to the credit
                    // note.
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
     * Request code 14 must match the UPI branch in onActivityResult. Any failure while building
     * the dialog falls back to a toast.
     */
    private void showQrCodeDialog(Context context, String s, String qrCode) {
        try {
            FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
            QrCodeDialogFragment qrCodeDialog = new QrCodeDialogFragment();
            Bundle args = new Bundle();
            args.putString("TYPE", "QRCODE");
            args.putString("qr_code", qrCode);
            args.putString("orderId", s);
            qrCodeDialog.setArguments(args);
            qrCodeDialog.setTargetFragment(this, 14);
            qrCodeDialog.show(fm, "qrCode");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showStyledToast(context, getResources().getString(R.string.sales_person_error_msg));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null barcode extra is ignored silently. An empty or unknown barcode shows a toast.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            Log.d("scannedBarcode", "scannedBarcode====" + data.getStringExtra("scannedBarcode"));
            if (data.getStringExtra("scannedBarcode") != null) {
                String barcodeString = data.getStringExtra("scannedBarcode");
                if (!barcodeString.equals("")) {
                    Order product = ProductStore.getProductByBarcode(appContext, barcodeString);
                    if (product != null) {
                        // The new quantity is the current quantity plus one, so an item already in
                        // the cart twice is offered at quantity 3.
                        double qty = cart.getItemQuantity(product) + 1;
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

        // A QR payment was confirmed: the whole bill is recorded as one UPI payment and the bill
        // is generated.
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            String orderId = null;
            if (data.getStringExtra("selectedOrder") != null) {
                orderId = data.getStringExtra("selectedOrder");
                Log.d("orderId", "onActivityResult: " + orderId);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }

                try {
                    cart.setReferenceNumber(orderId);

                    // Math.round returns a whole number, so the recorded amount has no paise.
                    double total = Math.round(cart.getGrandTotal());

                    // In return mode, the returned order's total is subtracted before rounding.
                    // For example, 540.4 minus 200.0 gives 340.4, which rounds to 340.
                    if (cart.getReturnedOrder() != null && cart.getReturnMode().equals("RETURN")) {
                        total = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());
                    }

                    // The full amount goes to the card field, and the cash and other amounts are
                    // zeroed, so the split adds up to the total.
                    cart.setCardAmount(total);
                    cart.setPaymentType("UPI");
                    cart.setOtherAmount(0);
                    cart.setCashAmount(0);
                    cart.setReturnSaleId(null);
                    cart.setCustomerName("SALE");
                    generateBill(rootView);
                } catch (Exception e) {
                    // Any failure while setting the payment or generating the bill ends here with
                    // a generic message.
                    AppUtils.showStyledToast(rootView.getContext(), "Somethings went wrong!");
                }

            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every later use of appContext depends on this running before onCreateView.
        appContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.log("Start logging!");
        mCrashlytics.setUserId("id-99999");
        mCrashlytics.setCustomKey("Email", "user@mail.example");
    }

    /**
     * Dispatches on the clicked view's id. Ids with no case are ignored.
     */
    @Override
    public void onClick(View view) {
        int productId = view.getId();
        switch (productId) {
            case R.id.ic_baseline_keyboard_voice_24:
                onScanBtnByCameraPressed(view);
                break;

            case R.id.order_checkout_btn:
                checkout(view, "CHECKOUT");
                break;

            case R.id.addNewProduct:
                addNewProduct(view);
                break;

            case R.id.discountSwitch:
                refreshDiscountFields();
                break;

            case R.id.direct_discount_apply_btn_image_view:
                // A direct discount is refused while the checkout button reads APPLY and a
                // discount type other than NONE is already set.
                if (checkoutButton.getText().toString().equalsIgnoreCase("APPLY") && !cart.getDiscountType().equalsIgnoreCase("NONE"))
                    AppUtils.showStyledToast(rootView.getContext(), getResources().getString(R.string.coupon_disc_enter_msg));
                else {
                    applyDirectDiscount();
                }
                break;

            case R.id.coupon_box_btn_image_view:
                if (cart.getCartItems().size() > 0) {
                    showCouponBox(view);
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }
                break;

            case R.id.btn_return_image_view:
                if (cart.getCartItems().size() > 0) {
                    showDiscountPopup();
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }
                break;

            // Both return buttons behave the same: they open the discount popup only when the cart
            // has items.
            case R.id.btn_return_image_view_two:
                if (cart.getCartItems().size() > 0) {
                    showDiscountPopup();
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }
                break;

            case R.id.coupon_apply_btn_image_view:
                if (cart.getCartItems().size() > 0) {
                    // A coupon is refused while the apply button reads APPLY and a discount type
                    // other than NONE is already set.
                    if (applyDiscountButton.getText().toString().equalsIgnoreCase("APPLY") && !cart.getDiscountType().equalsIgnoreCase("NONE"))
                        AppUtils.showStyledToast(rootView.getContext(), getResources().getString(R.string.disc_already_enter_msg));
                    else {
                        applyCoupon();
                    }
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }
                break;


            // The second coupon-box button falls through and holds the cart, just like the hold
            // button.
            case R.id.coupon_box_btn_image_view_two:
            case R.id.hold_cart_btn_image_view:
                holdCart();
                break;

            case R.id.btn_sale_cancel_image_view:
                cancelInvoice();
                break;

            case R.id.close_discount_popup:
                bottomBarLayout.setVisibility(View.GONE);
                break;

            case R.id.cart_info_btn_image_view:
                showCartInfo();
                break;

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

    @Override
    public void onInit(int status) {
        // English is set only if the speech engine started; otherwise the engine's default is left
        // as it is.
        if (status == TextToSpeech.SUCCESS) {
            speech.setLanguage(Locale.ENGLISH);
        }
    }

    /**
     * Asks for camera permission before opening the scanner.
     */
    public void onScanBtnByCameraPressed(View view) {
        Dexter.withActivity(getActivity())
                .withPermissions(Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // The request goes on without showing a rationale first.
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // The scanner opens only once every requested permission is granted. A
                        // denial that is not permanent does nothing.
                        if (report.areAllPermissionsGranted()) {
                            openCameraScanner();
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionDenied();
                        }
                    }
                }).check();

    }

    @Override
    public void onCategoriesChanged(List<Attribute> categories) {

    }

    /**
     * Assumes popupView currently holds the payment popup with all six buttons. All six are set
     * back to inactive, then only the tapped view is highlighted.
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
     * Same rule for the two wallet buttons: reset both, then highlight the tapped one.
     */
    public void selectWallet(View view) {
        ImageButton walletOneButton = popupView.findViewById(R.id.pay_tm_wallet);
        ImageButton walletTwoButton = popupView.findViewById(R.id.phone_pe_wallet);
        walletOneButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type));
        walletTwoButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type));
        view.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_payment_type_active));
    }

    /**
     * Builds the billing screen. appContext must already be set by onAttach.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        String posAppType = AppUtils.getPosLayout(appContext);

        boolean isGroceryType = false;
        if (posAppType.equalsIgnoreCase("grocery"))
            isGroceryType = true;

        rootView = inflater.inflate(R.layout.fragment_new_sale, container, false);
        auxView = rootView;
        cart = (SalesOrder) getArguments().getSerializable("order");


        ((ActivityContent) getActivity()).setHeaderTitle("");

        ((ActivityContent) getActivity()).checkActive();
        ((ActivityContent) getActivity()).checkTrial();

        cart = ((ActivityContent) getActivity()).initProductSearch();

        LinearLayout catLayout = rootView.findViewById(R.id.categories_layout_box);
        // The category and best-selling panes appear only in catalog layout.
        catLayout.setVisibility(AppUtils.isCatalogLayout(appContext) ? View.VISIBLE : View.GONE);


        LinearLayout bsLayout = rootView.findViewById(R.id.best_selling_disp_layout);
        bsLayout.setVisibility(AppUtils.isCatalogLayout(appContext) ? View.VISIBLE : View.GONE);

        LinearLayout billBox = rootView.findViewById(R.id.bill_box_layout);
        ViewGroup.LayoutParams layoutParams = billBox.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The bill box takes the full width only when the catalog panes are hidden. Otherwise it
        // is given width 0.
        layoutParams.width = !AppUtils.isCatalogLayout(appContext) ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        billBox.setLayoutParams(layoutParams);

        backButton = rootView.findViewById(R.id.floatingActionButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionPopup(view);
            }
        });
        ImageButton addCustomerButton = rootView.findViewById(R.id.customerActionButton);
        // Hidden here, but its listener is still attached.
        addCustomerButton.setVisibility(View.GONE);
        addCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkout(view, "ADDCUSTOMER");
            }
        });
        initViews();
        setupCartView();
        registerClickListeners();
        setupListeners();
        initPaymentOptions();
        setupScannerInput();
        restoreContinuedOrder();
        loadOrderFromArgs();
        setupCartTotals();
        handleCreditNote();
        setupProductList();
        applySelfCheckoutMode();
        loadOrderIntoCart();

        // Prescription items are merged only when TYPE is "PRESCDATA" and a PrescOrder is present.
        if (getArguments() != null && getArguments().containsKey("TYPE")
                && getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("PRESCDATA")
                && getArguments().containsKey("PrescOrder") && getArguments().getSerializable("PrescOrder") != null) {
            SalesOrder pCart = (SalesOrder) getArguments().getSerializable("PrescOrder");
            Log.d("PrescOrder", "totalProduct:   " + pCart.getCartItems().size());
            // A customer phone already in the cart is replaced only when the prescription has one.
            if (pCart.getCustomerPhone() != null)
                cart.setCustomerPhone(pCart.getCustomerPhone());
            for (Product p : pCart.getCartItems()) {
                // Each item is looked up again by product id, so the cart gets the store's current
                // product record. Items are added without a price option.
                Order product = ProductStore.getProductById(appContext, p.getProductId());
                Log.d("PrescOrder", "getName:   " + product.getName());
                cart.addProduct(product, null);
            }
            // Runs after all items have been copied into the cart.
            ActivityContent.resetCart(appContext);
        } else {
            Log.d("PrescOrder", "noData: ");

        }

        // Created last. onInit runs later, through this fragment's listener, to set the language.
        speech = new TextToSpeech(appContext, this);

        setupPaymentButtons();
        return rootView;
    }


}
