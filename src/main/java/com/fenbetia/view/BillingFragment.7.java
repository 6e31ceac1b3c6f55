package com.fenbetia.view;
import android.content.Context;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.galla.app.R;
import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.ActivityPrinterConfig;
import app.adapter.CartAdapter;
import app.adapter.CategoryAdapter;
import app.adapter.DuoProductAdapter;
import app.adapter.ProductAdapter;
import app.adapter.StringSpinnerAdapter;
import app.database.CategoryDao;
import app.database.ProductStore;
import app.database.SaleDao;
import app.model.Attribute;
import app.model.Order;
import app.model.Product;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingFragment extends Fragment implements View.OnClickListener, CategoryAdapter.CategoryListener, TextToSpeech.OnInitListener {

    /**
     * These static fields are shared by every instance of the fragment. popupView is read by the
     * keypad handler to find payment fields.
     */
    static View popupView;
    private static PopupWindow popupWindow;
    private static RecyclerView productRecyclerView;
    private static CategoryAdapter categoriesAdapter;
    private static LinearLayout easyBillBtnLayout;
    private static LinearLayout footerLayout;
    private static View rootView;
    private static List<Attribute> categories;
    public static Context appContext;
    private Button printButton, emailButton;
    private TextView nameText, addressText, emptyText;
    private CardView cardContainer;
    private RelativeLayout discountLayout;
    private TextView discountText;
    private CheckBox taxCheckBox;

    private EditText searchEdit;
    private Button checkoutButton2;
    private TextView bestSellingProductLabel;
    private TextView deliveryPriceText;
    private Button applyDiscountButton;

    private RecyclerView categoryRecyclerView;
    private RecyclerView bestSellingProductRecyclerView;
    private RecyclerView cartRecycler;
    private RecyclerView cartRecyclerView;

    private CartAdapter itemClickListener;
    private DuoProductAdapter cartAdapter;
    private ProductAdapter customerModel;
    private ProductAdapter cartAdapterView;
    /**
     * These hold the selected membership package id and name, and setupMembership resets them to
     * "0" and "None".
     */
    private static String currentMode, cachedText;
    private TextToSpeech speech;
    private PopupWindow barcodeLoadingPopup;
    private LayoutInflater inflater;
    private ImageButton backButton;
    private List<Order> cartItems = new ArrayList<>();
    private ImageView closeImage;
    SalesOrder cart;
    String paymentMode;
    private String actionType;
    private String creditNoteNo;

    private void setupMembership(View view) {
        Spinner spinnerNamesType = (Spinner) view.findViewById(R.id.membershipType);
        cachedText = "None";
        currentMode = "0";

        ArrayList categories = new ArrayList<>();
        ArrayList categoryIds = new ArrayList<>();
        // Index 0 is always the "None"/"0" placeholder. onNothingSelected relies on that index
        // existing, and the save check rejects the "None" label.
        categories.add("None"); categoryIds.add("0");
        JSONArray membershipList = new JSONArray();
        try {
            membershipList = PrefsStore.getUser(appContext).getJSONArray("customer_rewards");
            // Only packages with is_active equal to "1" are listed. If a JSONException is thrown
            // partway, the entries added so far stay in the spinner.
            for (int i = 0; i < membershipList.length(); i++) {
                JSONObject jsonObject = membershipList.getJSONObject(i);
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

        LinearLayout addMembershipLayout = (LinearLayout) view.findViewById(R.id.add_membership_layout);
        TextView showMoreButton = (TextView) view.findViewById(R.id.add_membership_show_more_btn);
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

        Button saveButton = (Button) view.findViewById(R.id.saveCustMembership);
        ImageView successImage = (ImageView) view.findViewById(R.id.success_btn_image_view);
        EditText membershipNumber = (EditText) view.findViewById(R.id.membershipNumber);

        spinnerNamesType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // categories and categoryIds are filled in step, so one spinner index selects the
                // matching name and id.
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
                if (membershipNo.equals("") || membershipNo.length() == 0) {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.membership_number_required));
                    return;
                }

                // A membership number alone is not enough; a real package must also be chosen.
                if (cachedText.equals("None")) {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.blank_package_type_msg));
                    return;
                }

                JSONObject param = new JSONObject();
                try {
                    param.put("membership_no", membershipNo);
                    param.put("reward_pkg_id", currentMode);
                    param.put("phone", cart.getCustomerPhone());
                    param.put("name", cart.getCustomerAddress());
                    Log.d("membersdetail", param.toString());

                    // The stored base URL is joined directly to the API path, so it must end with
                    // a slash.
                    String url = PrefsStore.getStoreInfo(view.getContext()).getJSONObject("data").getString("url") +
                            "api/customerapi/create";

                    new ApiRequest(appContext, url, "POST", param, new JsonCallback() {
                        @Override
                        public void onError(Exception e) {
                            Log.e("oncalled", "onFailure: ", e);
                            AppUtils.showStyledToast(appContext,
                                    getResources().getString(R.string.network_error_msg));
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("oncalled", "onSuccess: " + response.toString());

                            try {
                                // After a successful save, the inputs are locked and the save
                                // button is swapped for the success image. This stops the same
                                // membership from being sent again from this view.
                                if (response.getBoolean("success")) {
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
     * Requests a payment order token for the cart total and shows the returned QR code.
     */
    private void showQrPayment(View view, Context context) {
        try {
            // The loader is a full-screen, focusable popup. Every exit path below dismisses it,
            // including the server-error and parse-error branches.
            View loadingView = inflater.inflate(R.layout.loader, null);
            TextView textView = (TextView) loadingView.findViewById(R.id.loading_message);
            textView.setText(getResources().getString(R.string.fetching_qr));
            barcodeLoadingPopup = new PopupWindow(loadingView, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, true);
            barcodeLoadingPopup.showAtLocation(view, Gravity.CENTER, 0, 0);

            JSONObject data = new JSONObject();
            // The grand total is rounded to the nearest whole unit before formatting: 149.50
            // becomes 150 and 149.49 becomes 149.
            data.put("order_amount", AppUtils.formatRoundedAmount(
                    Math.round(cart.getGrandTotal())));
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
                            getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());

                    try {
                        if (response.getBoolean("success")) {
                            // The loader is dismissed before the QR dialog opens, so the dialog is
                            // not hidden behind it.
                            barcodeLoadingPopup.dismiss();
                            String id = response.getString("order_id");
                            String qr = response.getString("qrcode");
                            showQrCodeDialog(context, id, qr);
                        } else {
                            barcodeLoadingPopup.dismiss();
                            AppUtils.showStyledToast(context, getResources().getString(R.string.token_not_generated));
                        }
                    } catch (JSONException e) {
                        barcodeLoadingPopup.dismiss();
                        e.printStackTrace();
                        AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            });
        } catch (Exception exception) {
            Log.e("oncalled", "displayServer: error:", exception);
            barcodeLoadingPopup.dismiss();
            AppUtils.showStyledToast(context,
                    getResources().getString(R.string.something_went_wrong_error));
        }
    }

    // "" clears the field, "CE" removes the last character, anything else is appended
    private void handleKeypadInput(EditText amountText, String value) {
        // paymentMode must be set before any key is pressed. CASH edits amountText directly. CARD
        // and every other mode read fields from popupView, so the payment popup must already be
        // inflated.
        if (paymentMode.equals("CASH")) {
            switch (value) {
                case "CE":
                    String all = amountText.getText().toString();
                    if (all.length() > 0) {
                        // The regex drops the final character, so "120" becomes "12".
                        all = all.replaceAll(".$", "");
                        amountText.setText(all);
                        // The cursor goes back to the end only when text is left.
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
            // In CARD mode the keys edit the popup's card number field, not amountText.
            EditText cardNumber = (EditText) popupView.findViewById(R.id.pay_by_card_card_number_edit_text);
            switch (value) {
                case "CE":
                    String all = amountText.getText().toString();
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
            EditText cashAmount = (EditText) popupView.findViewById(R.id.pay_by_other_cash_amount_edit_text);
            EditText cardAmount = (EditText) popupView.findViewById(R.id.pay_by_other_card_amount_edit_text);
            // In mixed payment mode the caller's field is ignored. amountText is re-pointed at the
            // popup's card number field, so keys reach one of the four popup fields, whichever has
            // focus. If none has focus, the key is dropped.
            amountText = (EditText) popupView.findViewById(R.id.pay_by_other_card_number_edit_text);
            EditText otherAmount = (EditText) popupView.findViewById(R.id.pay_by_other_other_amount_edit_text);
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
     * Has the DialogInterface.OnClickListener shape. It closes the dialog and then opens the app
     * settings screen. id is not used.
     */
    private void onCancelClicked(DialogInterface dialog, int id) {
        dialog.cancel();
        openAppSettings();
    }

    /**
     * Has the DialogInterface.OnClickListener shape and only closes the dialog.
     */
    private static void dismissPermissionDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void setupPaymentButtons2() {
        // The cart keeps these views and writes totals, balance, return amount and points into
        // them. They must be set before anything calls recalculateTotals.
        cart.setDeliveryPriceView(deliveryPriceText);
        cart.setTotalView(nameText);
        cart.setBalanceView(emptyText);
        cart.setReturnCard(cardContainer);
        cart.setReturnAmountView(addressText);
        cart.setAddButton(printButton);
        cart.setReturnButton(emailButton);
        cart.setDiscountLayout(discountLayout);
        cart.setPointsView(discountText);
        cart.setRedeemCheckBox(taxCheckBox);

        taxCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean redeem) {
                // A checked box clears the receipt-required flag, and an unchecked box sets it.
                // Totals are recomputed right away so the views registered above show the new
                // figures.
                cart.setReceiptRequired(!redeem);
                cart.recalculateTotals();
            }
        });

        RecyclerView.LayoutManager layoutManager3 = new LinearLayoutManager(rootView.getContext(), RecyclerView.VERTICAL, false);
        cartRecyclerView.setLayoutManager(layoutManager3);
        itemClickListener = new CartAdapter(rootView.getContext(), cart);
        cartRecyclerView.setAdapter(itemClickListener);
        // Swipe-to-delete is attached after the cart adapter is set on the list.
        attachSwipeToDelete();

        RecyclerView.LayoutManager productLayoutManager2 =
                new LinearLayoutManager(rootView.getContext(), RecyclerView.HORIZONTAL, false);
        categoryRecyclerView.setLayoutManager(productLayoutManager2);
        // Both horizontal adapters are built over the same cartItems list that is handed to the
        // activity below. Mutating that list reaches every holder; assigning a new list to
        // cartItems would detach them.
        cartAdapter = new DuoProductAdapter(rootView.getContext(), cart, cartItems, getActivity());
        categoryRecyclerView.setAdapter(cartAdapter);

        RecyclerView.LayoutManager productLayoutManager = new LinearLayoutManager(rootView.getContext(),
                RecyclerView.HORIZONTAL, false);
        cartRecycler.setLayoutManager(productLayoutManager);
        cartAdapterView = new ProductAdapter(rootView.getContext(), cart, cartItems, getActivity());
        cartRecycler.setAdapter(cartAdapterView);

        List<Order> productList4 = new ArrayList<>();
        RecyclerView.LayoutManager productLayoutManager4 =
                new LinearLayoutManager(rootView.getContext(), RecyclerView.HORIZONTAL, false);
        bestSellingProductRecyclerView.setLayoutManager(productLayoutManager4);
        customerModel = new ProductAdapter(rootView.getContext(), cart, productList4, getActivity());
        bestSellingProductRecyclerView.setAdapter(customerModel);
        // Best sellers load on the main handler 500 ms later, up to 15 items. The label stays
        // hidden when none come back.
        AppUtils.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                List<Order> products = SaleDao.getTopSellingProducts(appContext, 15);
                productList4.addAll(products);
                customerModel.notifyDataSetChanged();
                if (productList4.size() > 0) {
                    bestSellingProductLabel.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
        ((ActivityContent) getActivity()).setProductList(cartItems);
        ((ActivityContent) getActivity()).setProductListener(cartAdapter);

    }

    /**
     * Fills the vertical category list.
     */
    private void setupCartView() {
        productRecyclerView = (RecyclerView) rootView.findViewById(R.id.all_categories_recycler_view);
        productRecyclerView.setHasFixedSize(true);
        // All categories are loaded with no filter. This fragment receives category clicks as the
        // adapter's listener.
        categories = CategoryDao.queryCategories(appContext, null, null);
        RecyclerView.LayoutManager mainLayoutManager = new LinearLayoutManager(appContext);
        productRecyclerView.setLayoutManager(mainLayoutManager);
        categoriesAdapter = new CategoryAdapter(appContext, categories, this);
        productRecyclerView.setAdapter(categoriesAdapter);
    }

    private void showBillPopup() {
        // Any earlier bill popup is dismissed first, so only one exists at a time.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupView = inflater.inflate(R.layout.popup_generate_bill, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;

        popupWindow = new PopupWindow(popupView, width, height, true);

        // The popup covers the whole screen and takes focus. The keyboard stays hidden until a
        // field is tapped.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // show the popup window
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        EditText customerMobile = (EditText) popupView.findViewById(R.id.generate_bill_customer_mobile);
        EditText customerEmail = (EditText) popupView.findViewById(R.id.generate_bill_customer_email);
        TextView generateBillHeading = (TextView) popupView.findViewById(R.id.generate_bill_heading_txt);
        TextView recommendedBtnGeneateBillHeading = (TextView) popupView.findViewById(R.id.recommended_bill_heading_txt);
        LinearLayout normalLayout = (LinearLayout) popupView.findViewById(R.id.normal_print_layout);
        LinearLayout singleLayout = (LinearLayout) popupView.findViewById(R.id.single_print_layout);

        // A credit note shows only the single-print layout and hides the email field and the
        // recommended heading. Any other actionType, including null, gets the normal bill layout.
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

        if (cart.getCustomerPhone() != null) {
            customerMobile.setText(cart.getCustomerPhone());
        }
        if (cart.getCustomerId() != null) {
            customerEmail.setText(cart.getCustomerId());
        }

        Button singlePrintBtn1 = (Button) popupView.findViewById(R.id.single_btn_print);
        singlePrintBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("orderData", cart.toJsonObject().toString());
                // The popup closes and the cart resets only when printing succeeds and the print
                // type is "Single Print". Otherwise the popup and cart stay as they are.
                if (ActivityPrinterConfig.printOrder(appContext, cart)) {
                    String switchValue = AppUtils.getPrintType(appContext);
                    Log.d("switchValue", "initial print value  " + switchValue);
                    if (switchValue.equals("Single Print")) {
                        popupWindow.dismiss();
                        // The static references are cleared only after dismiss, so the next
                        // showBillPopup does not dismiss a stale window.
                        popupWindow = null;
                        popupView = null;
                        cart.reset();
                        creditNoteNo = "";
                    }
                }
            }
        });

        Button printButton1 = (Button) popupView.findViewById(R.id.btn_print);
        Button btnSendEmailWhatsapp = (Button) popupView.findViewById(R.id.btn_send_email_sms);
        ImageView popupCnacelBtnImageView = (ImageView) popupView.findViewById(R.id.popup_cancel_btn_image_view);
        popupCnacelBtnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel always closes the popup and discards the cart and credit note number,
                // whether or not anything was printed.
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
                cart.reset();
                creditNoteNo = "";
            }
        });
        printButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("orderData", cart.toJsonObject().toString());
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
        btnSendEmailWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBillByEmail();
            }
        });

    }


    /**
     * Looks up the customer by phone and then always continues to payment.
     */
    private void loadCustomerByPhone(String phone) {
        Log.d("oncalled", "cphone: " + phone);


        try {
            String url = PrefsStore.getStoreInfo(appContext).getJSONObject("data").getString("url") +
                    "api/customerapi/loadcustomer";
            // String.valueOf turns a null phone into the text "null", so the request is still
            // sent.
            new ApiRequest(appContext, url, "POST", new JSONObject().put("phone", String.valueOf(phone)),
                    new JsonCallback() {
                        @Override
                        public void onError(Exception e) {
                            Log.e("oncalled", "onFailure: ", e);
                            // Every outcome, including failures, ends in processPayment. The
                            // customer JSON is passed only when the server reports success;
                            // otherwise payment goes ahead with null customer data.
                            processPayment(rootView, null, null);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("oncalled", "onSuccess: " + response.toString());

                            try {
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


    private void loadOrderFromArgs() {
        // An order is preloaded only when TYPE is "ONLINE" and a non-null "order" argument is
        // present. Any other arguments leave the cart empty.
        if (getArguments() != null && getArguments().containsKey("TYPE") &&
                getArguments().getString("TYPE", null) != null &&
                getArguments().getString("TYPE").equals("ONLINE") &&
                getArguments().containsKey("order") &&
                getArguments().getSerializable("order") != null) {
            final SalesOrder order = (SalesOrder) getArguments().getSerializable("order");
            // Items are added 100 ms later on the main handler, not during this call.
            AppUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Customer, delivery and online-order fields are copied inside the per-item
                    // loop, so they are written again for every item. An order with no items
                    // leaves the cart's customer details untouched.
                    for (Product product : order.getCartItems()) {
                        Order productModel = ProductStore.getProductById(rootView.getContext(), product.getProductId());
                        if (productModel == null) {
                            // The fallback looks the product up by barcode using the item's
                            // description. If both lookups miss, productModel is null and is
                            // passed to addProduct as is.
                            productModel = ProductStore.getProductByBarcode(appContext, product.getDescription());
                        }
                        if (order.getDeliveryNote() != null)
                            cart.setDeliveryNote(order.getDeliveryNote());
                        cart.setCustomerAddress(order.getCustomerAddress());
                        cart.setCustomerPhone(order.getCustomerPhone());
                        cart.setDeliveryCharges(order.getDeliveryCharges());
                        if (order.getOnlineOrderId() != null)
                            cart.setOnlineOrderId(order.getOnlineOrderId());
                        cart.addProduct(productModel, product.getDiscount());
                    }
                }
            }, 100);

        }
    }
}
