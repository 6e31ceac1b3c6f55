package com.fenbetia.view;

import app.adapter.CategoryAdapter;
import app.adapter.DuoProductAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.galla.app.R;
import java.util.HashMap;
import java.util.Map;
import app.model.SalesOrder;
import org.json.JSONException;
import org.json.JSONObject;
import app.util.AppUtils;
import app.util.PrefsStore;

/**
 * Billing screen: cart discounts, delivery charges, reward redemption, payment buttons, invoice
 * cancel and credit-note entry. It also serves as the text-to-speech init listener and the
 * category listener.
 */
public class BillingFragment extends Fragment implements View.OnClickListener, TextToSpeech.OnInitListener, CategoryAdapter.CategoryListener {

    /**
     * These view, popup and context fields are static, so every instance of this fragment shares
     * them and they outlive any one instance.
     */
    static View popupView;
    private static PopupWindow popupWindow;
    static Double creditBalance = 0.0;
    public static Context appContext;
    private static String cachedText;
    private static View rootView;
    private static View auxView;
    private static RecyclerView productRecyclerView;
    private LayoutInflater inflater;
    private EditText searchEdit;
    private TextView deliveryPriceText;
    private TextView addressText;
    private LinearLayout addProductLayout;
    private Button addNewProductBtn;
    private ImageButton backButton;
    private RecyclerView bestSellingProductRecyclerView;
    private DuoProductAdapter cartAdapter;
    private TextToSpeech speech;
    SalesOrder cart;
    private String actionType;
    private Button applyDiscountButton;
    private EditText directDiscountFixedEdit;
    private LinearLayout bottomBarLayout;
    private LinearLayout couponContainer;
    private Button checkoutButton2;
    private Button addButton;

    /**
     * Opens a full-screen popup that sets or clears the cart's delivery charge. Both actions need
     * a non-empty cart; otherwise only a toast is shown and the popup stays open.
     */
    private void applyDeliveryCharges() {

        final View popupContent = inflater.inflate(R.layout.delivery_charge_popup, null);
        // The last argument makes the popup focusable, so the charge field inside it can take
        // keyboard input.
        final PopupWindow popup = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        final EditText deliveryChrages = (EditText) popupContent.findViewById(R.id.deliveryCharges);
        // The field is pre-filled only when a charge above zero is already set, so a zero charge
        // shows an empty field.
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
                    if ((deliveryChrages.getText().toString()).equals("")) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                    } else {
                        // parseDouble throws NumberFormatException on text that is not a number,
                        // for example ".", and nothing in this listener catches it.
                        Double deliveryChargess = !deliveryChrages.getText().toString().equals("") ? Double.parseDouble(deliveryChrages.getText().toString()) : 0.0;
                        Log.d("deliveryCharges", "deliveryCharges: " + deliveryChargess);
                        cart.setDeliveryCharges(deliveryChargess);
                        // The label shows the charge rounded to a whole unit before formatting, so
                        // 12.6 shows as 13 while the cart keeps 12.6.
                        deliveryPriceText.setText(currencySymbol + " " + AppUtils.formatWithLocale(AppUtils.roundToTwoDecimals(Math.round(cart.getDeliveryCharges()))));
                    }
                    popup.dismiss();
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }

            }
        });
        popupContent.findViewById(R.id.close_delivery_popup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

    }

    private void showPermissionDenied() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(appContext);
        builder.setTitle(getString(R.string.dialog_permission_title));
        builder.setMessage(getString(R.string.dialog_permission_message));
        builder.setPositiveButton(getString(R.string.go_to_settings), (dialog, which) -> onCancelClicked(dialog, which));

        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissPermissionDialog(dialog, which));
        builder.show();
    }

    /**
     * Each payment button is shown only if its method is allowed in settings. Each one refuses an
     * empty cart and passes a fixed method name ("Cash", "Card", "Upi") to processPayment.
     */
    private void setupPaymentButtons() {
        rootView.findViewById(R.id.pay_by_cash).setVisibility(AppUtils.isCashAllowed(appContext) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.pay_by_cash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cart.getCartItems().size() > 0) {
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
                    processPayment(v, null, "Upi");
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                }

            }
        });
    }

    /**
     * Speaks the grand total rounded to a whole number. QUEUE_FLUSH drops anything still queued,
     * so only the latest bill is announced.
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
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
        String tts = "Bill Generated of " + (String.valueOf(Math.round(salesOrder.getGrandTotal()))) + "Rupees";
        speech.speak(tts, TextToSpeech.QUEUE_FLUSH, params, "Dummy String");
    }

    /**
     * Acts as a toggle. With no additional discount and a positive grand total it applies one; in
     * every other case it clears the discount and re-enables both fields.
     */
    private void applyDirectDiscount() {
        if (cart.getAdditionalDiscountType().equalsIgnoreCase("NONE") && cart.getGrandTotal() > 0) {
            try {
                cart.setTaxInclusive(true);
                if (!searchEdit.getText().toString().trim().isEmpty()) {
                    // The percent field wins when both fields are filled; the fixed field is read
                    // only when the percent field is blank.
                    double percentageOff = Double.parseDouble(searchEdit.getText().toString());
                    // Percent must be in (0, 99]. Any rejected value, a blank pair or unparsable
                    // text ends in the catch below with the invalid-discount toast.
                    if (percentageOff <= 0 || percentageOff > 99) {
                        throw new Exception();
                    }
                    cart.setAdditionalDiscountRef("percentoff");
                    cart.setAdditionalDiscountType("percentoff");
                    cart.setAdditionalDiscount(percentageOff);
                } else if (!directDiscountFixedEdit.getText().toString().trim().isEmpty()) {
                    double fixedOff = Double.parseDouble(directDiscountFixedEdit.getText().toString());
                    // A flat discount must be above zero and strictly below the grand total. With
                    // a total of 500, 499.99 is accepted and 500 is not.
                    if (fixedOff <= 0 || fixedOff >= cart.getGrandTotal()) {
                        throw new Exception();
                    }
                    cart.setAdditionalDiscountRef("flatoff");
                    cart.setAdditionalDiscountType("flatoff");
                    cart.setAdditionalDiscount(fixedOff);
                } else {
                    throw new Exception();
                }
                // Fields lock and the button turns into "Clear" only once a discount was stored,
                // so the next press takes the clearing branch.
                if (cart.getAdditionalDiscount() > 0 && (cart.getAdditionalDiscountType().equals("flatoff") || cart.getAdditionalDiscountType().equals("percentoff"))) {
                    searchEdit.setEnabled(false);
                    directDiscountFixedEdit.setEnabled(false);
                    applyDiscountButton.setText("Clear");
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_discount_entered_msg));
            }
        } else {
            cart.setAdditionalDiscountType("NONE");
            cart.setAdditionalDiscount(0.0);
            cart.setAdditionalDiscountRef("NONE");
            searchEdit.setEnabled(true);
            directDiscountFixedEdit.setEnabled(true);
            cart.setTaxInclusive(false);
            applyDiscountButton.setText("Apply");
            searchEdit.setText("");
            directDiscountFixedEdit.setText("");
        }
        // Bar visibility flips on every call, whether the discount was applied, cleared or
        // rejected.
        if (bottomBarLayout.getVisibility() == View.GONE) {
            bottomBarLayout.setVisibility(View.VISIBLE);
        } else {
            bottomBarLayout.setVisibility(View.GONE);
        }
        // Totals are recomputed after either branch, so the cart reflects the new discount or its
        // removal.
        cart.recalculateTotals();
    }

    /**
     * Toggles the discount bar. Fields and button text are reset only when opening it while no
     * additional discount is set.
     */
    private void showDiscountPopup() {
        couponContainer.setVisibility(View.GONE);
        if (bottomBarLayout.getVisibility() == View.GONE) {
            bottomBarLayout.setVisibility(View.VISIBLE);
            if (cart.getAdditionalDiscountType().equalsIgnoreCase("NONE")) {
                searchEdit.setEnabled(true);
                directDiscountFixedEdit.setEnabled(true);
                searchEdit.setText("");
                directDiscountFixedEdit.setText("");
                applyDiscountButton.setText("apply");
                if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("percentoff")) {
                    searchEdit.setText(cart.getAdditionalDiscount().toString());
                    applyDiscountButton.setText("clear");
                } else {
                    searchEdit.setText("");
                }
                if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("flatoff")) {
                    directDiscountFixedEdit.setText(cart.getAdditionalDiscount().toString());
                    applyDiscountButton.setText("clear");
                } else {
                    directDiscountFixedEdit.setText("");
                }
            }
        } else {
            bottomBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the customer summary and wires redeeming reward amount against the bill. Any missing
     * key in "data" throws JSONException, which skips the rest, including the redeem listeners.
     */
    private void bindCustomerInfo(View customerView, JSONObject customerInfo) {
        TextView lifeTimeSaleCustomer = customerView.findViewById(R.id.customer_life_time_sale);
        TextView customerPackageName = customerView.findViewById(R.id.customer_package_name);
        TextView customerRewardPoint = customerView.findViewById(R.id.customer_reward_point);
        TextView customerRewardAmount = customerView.findViewById(R.id.customer_reward_amount);
        LinearLayout customerBackgroundBox=customerView.findViewById(R.id.customer_redeem_box);
        try {
            lifeTimeSaleCustomer.setText(appContext.getResources().getString(R.string.customer_life_time_text) + " " + customerInfo.getJSONObject("data").getString("total"));
            String point_currentBalance = customerInfo.getJSONObject("data").getString("reward_points") != null ? customerInfo.getJSONObject("data").getString("reward_points") : "0";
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
            cancelRedeemBtn.setVisibility(View.GONE);
            TextView billDiscountAmt=customerView.findViewById(R.id.bill_summary_discount_text_view);
            TextView billTotalAmt=customerView.findViewById(R.id.bill_summary_total_text_view);
            // The points left start at the full reward amount until something is redeemed.
            cart.setPointsLeft(Double.valueOf(customer_redeemAmt));
            applyRedeemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String redeemAmt=redeemAmount.getText().toString();
                    if(redeemAmt.equals("") || redeemAmt.length()==0){
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.blank_reward_points));
                    }
                    else{
                        // Checks run in order: blank input, then amount above the rounded grand
                        // total, then amount above the customer's reward balance.
                        if(Double.compare(Math.round(cart.getGrandTotal()),Double.parseDouble(redeemAmt))<0){
                            AppUtils.showStyledToast(appContext, getResources().getString(R.string.total_amt_less_msg));
                        }
                        else{
                            if(Double.compare(customer_redeemAmt.doubleValue(),Double.parseDouble(redeemAmt))<0){
                                AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_amt));
                            }
                            else{
                                // With a grand total of 499.6 (rounded to 500) and 120 redeemed,
                                // the grand total becomes 380, the discount total rises by 120 and
                                // the points left drop by 120.
                                Double remainingAmount=Math.round(cart.getGrandTotal())-Double.parseDouble(redeemAmt);
                                cart.setPointsLeft(Double.valueOf(customer_redeemAmt)-Double.parseDouble(redeemAmt));
                                cart.setPointsUsed(Double.parseDouble(redeemAmt));
                                cart.setGrandTotal(remainingAmount);
                                cart.setDiscountTotal(cart.getDiscountTotal()+Double.parseDouble(redeemAmt));
                                Log.d("remainingAmount", "onClick: " + remainingAmount);
                                Log.d("remainingAmount", "onClick: " + Double.parseDouble(redeemAmt));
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
                    // Undo adds the used points back to the rounded total, so 380 + 120 gives 500.
                    // Points left return to the full reward amount.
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
     * The add-product controls appear only when config "can_create_product" is 1. "price_editable"
     * is parsed first, so a missing or non-numeric value there throws and leaves both controls
     * unchanged.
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
     * Only for TYPE "CANCEL_ORDER". After 200 ms it opens the invoice-id popup, dismissing any
     * popup still held in the shared static field.
     */
    private void setupProductList() {
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("CANCEL_ORDER")) {
            AppUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                    popupView = inflater.inflate(R.layout.popup_return_invoice_id_popup, null);
                    EditText invoiceIDEditText = popupView.findViewById(R.id.order_return_invoice_id_edit_text);
                    ImageView cancelImageView = popupView.findViewById(R.id.popup_cancel_btn_image_view);

                    LinearLayout toggleReturnTypeLayout = (LinearLayout) popupView.findViewById(R.id.toggle_return_type_layout);
                    toggleReturnTypeLayout.setVisibility(View.GONE);
                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    // Keeps the soft keyboard up so the invoice id can be typed straight away.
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
                            // Only ACTION_DOWN is handled, so one Enter press triggers a single
                            // cancel and not one for the release as well.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                // The id must be longer than 2 characters; a shorter one leaves
                                // Enter to the default handling.
                                if (keyCode == KeyEvent.KEYCODE_ENTER && invoiceIDEditText.getText().length() > 2) {
                                    cancelOrder(invoiceIDEditText.getText().toString());
                                    popupWindow.dismiss();
                                    // The static fields are cleared so a later call does not
                                    // dismiss a popup that is already gone.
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
     * Builds the cancel request for the returned order's sale id and the current user id. It is
     * queued only after YES is chosen in the confirmation dialog.
     */
    private void cancelInvoice() {
        JSONObject cancelInvoiceRequestData = new JSONObject();
        try {
            cancelInvoiceRequestData.put("sale_id", cart.getReturnedOrder().getReturnSaleId());
            cancelInvoiceRequestData.put("user", PrefsStore.getUser(rootView.getContext()).getJSONObject("data").getInt("id"));

            // The path is appended directly to the stored store url, so that url has to end with a
            // slash.
            JsonObjectRequest cancelInvoiceRequest = new JsonObjectRequest(Request.Method.POST, PrefsStore.getStoreInfo(rootView.getContext()).getJSONObject("data").getString("url") + "api/sales/cancel", cancelInvoiceRequestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            // On success the cart is emptied and the action buttons are shown
                            // again before the server message is displayed.
                            cart.reset();
                            ((LinearLayout) rootView.findViewById(R.id.action_button_layout)).setVisibility(View.VISIBLE);
                            new AlertDialog.Builder(rootView.getContext()).setMessage(response.getString("message")).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            }).create().show();
                        } else {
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

            new AlertDialog.Builder(rootView.getContext()).setMessage("Are you sure you want to cancel this invoice ?").setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Volley.newRequestQueue(rootView.getContext()).add(cancelInvoiceRequest);
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();

        } catch (JSONException e) {
            // A missing sale id, user id or store url aborts before the confirmation dialog is
            // shown.
            e.printStackTrace();
            AppUtils.showStyledToast(rootView.getContext(), "Error!");
        }

    }

    /**
     * Only for TYPE "CREDITNOTE". The 200 ms delay runs the switch after the current message-queue
     * work, then puts the cart and this screen into credit-note mode.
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
}
