package com.fenbetia.view;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.galla.app.R;
import com.fenbetia.Activity.ActivityContent;
import app.adapter.CategoryAdapter;
import app.database.ProductStore;
import app.database.SaleDao;
import app.model.LineItem;
import app.model.Order;
import app.model.Product;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;
import app.util.PriceSelectionPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing screen that holds the current cart, loads past invoices for return or edit, parks carts
 * on hold and adds products from scanned barcodes.
 */
public class BillingFragment extends Fragment implements View.OnClickListener, TextToSpeech.OnInitListener, CategoryAdapter.CategoryListener {

    SalesOrder cart;
    private String actionType;

    /**
     * These views and rootView are static, so every instance of this fragment shares them and the
     * last call to initViews sets them.
     */
    private static View auxView;
    private static LinearLayout easyBillBtnLayout;
    private static LinearLayout footerLayout;
    private static Button easyBillBtn;
    private static Button btnReturnTwo;
    private static Button couponBoxBtnTwo;


    /**
     * Fetches a past invoice from the store server and rebuilds its items in the cart under the
     * current actionType. An empty number shows an error and reopens the return popup without
     * sending a request.
     */
    private void loadInvoice(String invoiceNum) {
        String orderNumber = invoiceNum;
        String INVOICE_NUM = invoiceNum;
        if (!orderNumber.isEmpty()) {

            // This runs before the request is sent, so it happens even when loading later fails.
            clearCart(null);

            ((ActivityContent) getActivity()).showLoader(rootView);

            try {
                // The path is appended directly, so the stored store url must end with a slash.
                String storeUrl = PrefsStore.getStoreInfo(appContext).getJSONObject("data").getString("url");
                String url = storeUrl + "api/sales/loadorder";
                JSONObject invoiceObj = new JSONObject().put("orderno", orderNumber);
                new ApiRequest(appContext, url, "POST", invoiceObj, new JsonCallback() {
                    @Override
                    public void onError(Exception error) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.network_error_msg));
                        showReturnPopup();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        Log.d("oncalled", "onSuccess: " + response.toString());
                        ((ActivityContent) getActivity()).dismissLoader();
                        try {
                            if (response.getBoolean("success")) {
                                SalesOrder _order = new SalesOrder();
                                _order.loadFromJson(response);
                                // The loaded order shows the number with a "# " prefix, while the
                                // cart below stores it without the prefix.
                                _order.setInvoiceNumber("# " + INVOICE_NUM);
                                cart.setReturnedOrder(_order);
                                cart.setReturnSaleId(_order.getReturnSaleId());
                                cart.setReturnMode(actionType);
                                cart.setAdditionalDiscount(_order.getAdditionalDiscount());
                                cart.setAdditionalDiscountType(_order.getAdditionalDiscountType());
                                cart.setAdditionalDiscountRef(_order.getAdditionalDiscountRef());
                                updateInvoiceHeading();
                                cart.setInvoiceNumber(INVOICE_NUM);
                                // The extra button appears only in EDIT mode and only for users
                                // whose canCancelInvoice flag is 1.
                                if (actionType.equals("EDIT") && PrefsStore.getUser(appContext).getJSONObject("data").getInt("canCancelInvoice") == 1) {
                                    emailButton.setVisibility(View.VISIBLE);
                                }
                                // getString throws when "customer" or its fields are absent. The
                                // outer catch then reports the invoice as invalid.
                                if (response.getJSONObject("customer").getString("phone_number") != null) {
                                    cart.setCustomerPhone(response.getJSONObject("customer").getString("phone_number"));
                                }

                                if (response.getJSONObject("customer").getString("person_id") != null) {
                                    cart.setCustomerAddress(response.getJSONObject("customer").getString("person_id"));
                                }else {
                                    cart.setCustomerAddress("");
                                }
                                Log.d("TAG", "onSuccess: ");

                                for (Product lItem : _order.getCartItems()) {
                                    // Falls back to a barcode lookup that uses the line's
                                    // description when the id is not found in the local store.
                                    Order product = ProductStore.getProductById(appContext, lItem.getProductId());
                                    if (product == null) {
                                        product = ProductStore.getProductByBarcode(appContext, lItem.getDescription());
                                    }
                                    if (product != null) {
                                        List<LineItem> ruleList = new ArrayList<LineItem>();
                                        Map<Integer, String> proMap = new HashMap<>();
                                        Map<Integer, String> catMap = new HashMap<>();
                                        // "rules" is read as a single object here, so ruleList
                                        // holds at most one rule for each product.
                                        if (response.has("rules") && !response.isNull("rules")) {
                                            try {
                                                JSONObject jsonObject = response.getJSONObject("rules");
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
                                                // A rule with no listed items and no listed
                                                // categories counts as active and applies to every
                                                // product.
                                                lineItem.setActive(jsonObject.getJSONArray("items").length() == 0 && jsonObject.getJSONArray("category_ids").length() == 0 ? true : false);
                                                // Maps each listed product id to this rule's id. A
                                                // repeated id keeps only one entry.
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
                                        product.setLineItems(ruleList);
                                        List<LineItem> ruleListFiltered = new ArrayList<LineItem>();
                                        try {
                                            if (response.has("rules")
                                                    && !response.isNull("rules")
                                                    && response.getJSONArray("rules").length() > 0) {
                                                boolean hasCatRules = false;
                                                boolean hasProductRules = false;
                                                boolean hasAllProductRules = false;
                                                // Keep the rules that target this product's category, the product itself, or all products
                                                for (int x = 0; x < ruleList.size(); x++) {
                                                    LineItem rule = ruleList.get(x);
                                                    for (Map.Entry<Integer, String> entry : catMap.entrySet()) {
                                                        // The XOR of two ints is zero exactly when they are
                                                        // equal, so this compares the key with
                                                        // getStatusCode().
                                                        if ((entry.getKey() ^ product.getStatusCode()) == 0) {
                                                            if (entry.getValue().equals(rule.getProductId())) {
                                                                ruleListFiltered.add(rule);
                                                                hasCatRules = true;
                                                            }
                                                        }
                                                    }
                                                    for (Map.Entry<Integer, String> entry : proMap.entrySet()) {
                                                        // Same equality test, against getOrderId().
                                                        if ((entry.getKey() ^ product.getOrderId()) == 0) {
                                                            if (entry.getValue().equals(rule.getProductId())) {
                                                                ruleListFiltered.add(rule);
                                                                hasProductRules = true;
                                                            }
                                                        }
                                                    }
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
                                        // Replaces the unfiltered list set above. If nothing
                                        // matched or parsing failed, the product ends up with an
                                        // empty list.
                                        product.setLineItems(ruleListFiltered);
                                        // A null minimum quantity on the invoice line also clears
                                        // any version already on the product.
                                        if (lItem.getMinQuantity() != null) {
                                            product.setVersion(lItem.getMinQuantity());
                                        } else {
                                            product.setVersion(null);
                                        }
                                        if (lItem.getMargin() != null) {
                                            product.setMargin(lItem.getMargin());
                                        }
                                        // In every branch the shipping cost becomes the invoice
                                        // line price. The subtotal is taken from the line weight
                                        // only when the two prices differ.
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
                                        // The discount recorded on the invoice line is carried
                                        // into the cart.
                                        cart.addProduct(product, lItem.getDiscount());
                                    } else {
                                        // Runs once for each line with no local product. The loop
                                        // keeps going, so the other lines are still added.
                                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                                        showReturnPopup();
                                    }
                                }
                            } else {
                                // The server answered but reported the invoice as not found or not
                                // usable.
                                AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_invoice_number_msg));
                                showReturnPopup();
                            }
                        } catch (JSONException ex) {
                            AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_invoice_number_msg));
                            showReturnPopup();

                        }
                    }
                });
                // Returning here skips the popup below, because the callbacks show it themselves
                // on failure.
                return;
            } catch (Exception ex) {
                AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                ((ActivityContent) getActivity()).dismissLoader();
            }

        } else {
            ((ActivityContent) getActivity()).dismissLoader();
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_invoice_number_msg));
        }

        // Reached only on an empty number or a failed request setup.
        showReturnPopup();
    }

    /**
     * Hides the soft keyboard for the view that has focus. If nothing has focus, there is no
     * window token to use, so it does nothing.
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
     * Saves a non-empty cart as a HOLD sale and then clears it. An empty cart is not held.
     */
    private void holdCart() {
        if (cart.getCartItems().size() > 0) {
            cart.setCustomerName("SALE");
            cart.setStatus("HOLD");
            // The new copy is saved before the previous held copy is deleted, so the cart is
            // stored somewhere at every step.
            SaleDao.saveSale(rootView.getContext(), cart);
            // Only a cart that was itself restored from a hold has an old record to delete.
            if (cart.getHoldOrderId() != null) {
                SaleDao.deleteSaleAndItems(rootView.getContext(), cart.getHoldOrderId());
            }
            cart.reset();
            AppUtils.showToast(appContext, getResources().getString(R.string.on_hold_cart_sucess_msg));
        } else {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
        }
    }

    public AppCompatAutoCompleteTextView barcodeInput;
    private ImageView clearCartImage;
    private Button checkoutButton;
    private TextToSpeech speech;
    private EditText couponApplyEdit;

    private ImageView closeImage;
    private RecyclerView categoryRecyclerView;


    private RecyclerView cartRecyclerView;
    private RecyclerView cartRecycler;
    private RecyclerView bestSellingProductRecyclerView;
    private LinearLayout couponContainer;
    private Button addButton;
    private Button btnReturn;
    private TextView totalText;
    private TextView nameText;
    private TextView emptyText;

    private TextView bestSellingProductLabel;
    private Button printButton;
    private Button emailButton;
    private CardView cardContainer;
    private TextView addressText;
    private Button checkoutButton2;
    private ImageView cartInfoImageView;
    private LinearLayout bottomBarLayout;
    private RelativeLayout discountLayout;
    private TextView discountText;
    private CheckBox taxCheckBox;
    private TextView deliveryPriceText;
    private Button applyDeliveryChargesBtn;
    private Button applyDiscountButton;
    private EditText searchEdit;
    private EditText directDiscountFixedEdit;
    private LinearLayout addProductLayout;
    private static TextView flatDiscountHint;
    private static Switch toggleSwitch;
    private Button addNewProductBtn;
    private ImageView closeDiscountPopup;

    private List<Order> cartItems = new ArrayList<>();
    private static View rootView;
    public static Context appContext;


    /**
     * Binds the billing views and sets visibility from user configs and print settings. This must
     * run before anything that uses these fields.
     */
    private void initViews() {

        String customerRequired;
        try {
            customerRequired = PrefsStore.getUser(appContext).getJSONObject("configs").getString("customer_required");
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing config counts as "customer not required".
            customerRequired = "0";
        }

        easyBillBtn = rootView.findViewById(R.id.easy_bill_btn);
        easyBillBtnLayout = rootView.findViewById(R.id.easy_bill_btn_layout);
        footerLayout = rootView.findViewById(R.id.other_btn_disp_layout);

        // Exactly one of the two button layouts is visible: easy bill when print type is "1" and
        // no customer is required, otherwise the full footer.
        if (AppUtils.getPrintType(appContext).equals("1") && customerRequired.equals("0")) {

            easyBillBtnLayout.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.GONE);
        } else {

            footerLayout.setVisibility(View.VISIBLE);
            easyBillBtnLayout.setVisibility(View.GONE);
        }

        btnReturnTwo = rootView.findViewById(R.id.btn_return_image_view_two);
        couponBoxBtnTwo = rootView.findViewById(R.id.coupon_box_btn_image_view_two);

        categoryRecyclerView = rootView.findViewById(R.id.product_recycler_view);
        cartRecyclerView = rootView.findViewById(R.id.cart_recycler_view);
        cartRecycler = rootView.findViewById(R.id.customer_interest_product_recycler_view);
        bestSellingProductRecyclerView = rootView.findViewById(R.id.best_selling_product_recycler_view);
        couponContainer = rootView.findViewById(R.id.coupon_container);
        addButton = rootView.findViewById(R.id.coupon_box_btn_image_view);
        addButton.setVisibility(View.GONE);
        nameText = rootView.findViewById(R.id.total_cart_price_text_view);
        emptyText = rootView.findViewById(R.id.total_cart_qty_text_view);
        printButton = rootView.findViewById(R.id.hold_cart_btn_image_view);
        cardContainer = rootView.findViewById(R.id.order_return_cart_message_container_card_view);
        addressText = rootView.findViewById(R.id.order_return_cart_message_invoice_id_text_view);
        checkoutButton2 = rootView.findViewById(R.id.order_checkout_btn);
        cartInfoImageView = rootView.findViewById(R.id.cart_info_btn_image_view);
        bestSellingProductLabel = rootView.findViewById(R.id.best_selling_product_recycler_view_label);
        bottomBarLayout = rootView.findViewById(R.id.custom_discount_container);
        emailButton = rootView.findViewById(R.id.btn_sale_cancel_image_view);
        totalText = rootView.findViewById(R.id.previous_order_load_type_label);
        discountLayout = rootView.findViewById(R.id.cart_voucher_discount_container);
        discountText = rootView.findViewById(R.id.voucher_discount_value_text_view);
        taxCheckBox = rootView.findViewById(R.id.cart_spot_discount_checkbox);
        addProductLayout = rootView.findViewById(R.id.addProductLayout);
        deliveryPriceText = rootView.findViewById(R.id.delivery_price_text_view);
        applyDeliveryChargesBtn = rootView.findViewById(R.id.apply_delivery_charges_button);

        btnReturn = rootView.findViewById(R.id.btn_return_image_view);

        try {
            boolean canApplyDirectDiscount = false;
            if (PrefsStore.getUser(getActivity()).getJSONObject("data").get("showGblDisc").toString().equals("1")) {
                canApplyDirectDiscount = true;
                btnReturn.setVisibility(View.VISIBLE);
            } else {
                btnReturn.setVisibility(View.VISIBLE);
            }
            Log.d("canApplyDirectDiscount", "canApplyDirectDiscount  : " + canApplyDirectDiscount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyDiscountButton = rootView.findViewById(R.id.direct_discount_apply_btn_image_view);
        searchEdit = rootView.findViewById(R.id.direct_discount_percent_edit_text);
        directDiscountFixedEdit = rootView.findViewById(R.id.direct_discount_fixed_edit_text);
        flatDiscountHint = rootView.findViewById(R.id.flat_discount_max_msg);
        toggleSwitch = rootView.findViewById(R.id.discountSwitch);
        // The fixed-amount field and its hint start hidden.
        directDiscountFixedEdit.setVisibility(View.GONE);
        flatDiscountHint.setVisibility(View.GONE);
        closeDiscountPopup = rootView.findViewById(R.id.close_discount_popup);
        addNewProductBtn = rootView.findViewById(R.id.addNewProduct);

        barcodeInput = rootView.findViewById(R.id.text_input_barcode_scanner);
        barcodeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key triggers a lookup. Other keys fall through to normal text
                // handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String barcode = barcodeInput.getText().toString().trim();
                    double qty = 1;
                    // A scanned code may carry a quantity after a 'Q', e.g. 12345Q3
                    if (barcode.indexOf('Q') > 0) {
                        String secCode[] = barcode.split("Q");
                        barcode = secCode[0];
                        qty = Double.parseDouble(secCode[1]);
                    }
                    Order product = ProductStore.getProductByBarcode(appContext, barcode);
                    if (product != null) {
                        Log.d("UniqueId", "Name  ==  " + product.getEmail() + "    barcode  ==  " + product.getEmail());
                        // The requested quantity is the amount already in the cart plus the
                        // scanned amount, e.g. 2 in the cart plus Q3 gives 5.
                        double newQty = cart.getItemQuantity(product) + qty;
                        PriceSelectionPopup priceSelectionPopup = new PriceSelectionPopup();
                        priceSelectionPopup.showPriceOptions(getActivity(), auxView, product, cart, newQty, getActivity());
                        barcodeInput.setText("");
                        // Returning true consumes the Enter. An unknown barcode only clears the
                        // input and lets the key pass on.
                        return true;
                    } else {
                        barcodeInput.setText("");
                    }
                }
                return false;
            }
        });

        checkoutButton = rootView.findViewById(R.id.coupon_apply_btn_image_view);
        clearCartImage = rootView.findViewById(R.id.close_coupon_container);
        couponApplyEdit = rootView.findViewById(R.id.coupon_apply_txt_view);
        closeImage = rootView.findViewById(R.id.ic_baseline_keyboard_voice_24);
        // The voice input row is hidden when voice input is disabled in settings.
        rootView.findViewById(R.id.ic_baseline_keyboard_voice_24_layout)
                .setVisibility(AppUtils.isVoiceInputDisabled(appContext) ? View.GONE : View.VISIBLE);


    }

}
