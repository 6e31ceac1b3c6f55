package com.fenbetia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.galla.app.R;
import com.fenbetia.Activity.ActivityContent;
import app.adapter.CartAdapter;
import app.adapter.CategoryAdapter;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingFragment extends Fragment implements View.OnClickListener, TextToSpeech.OnInitListener, CategoryAdapter.CategoryListener {
    /**
     * Static so that openProduct and the network callbacks can reach a context without a fragment
     * instance.
     */
    public static Context appContext;
    private LayoutInflater inflater;
    static View popupView;
    private static PopupWindow popupWindow;
    private PopupWindow loadingPopup, barcodeLoadingPopup;
    private static View rootView;
    private TextView cartItemCountTextView;
    private RecyclerView cartRecyclerView;
    private TextView emptyText, totalText, addressText;
    public AppCompatAutoCompleteTextView barcodeInput;
    private Button addButton, checkoutButton, applyDiscountButton;
    private Button btnReturn, emailButton, printButton, checkoutButton2, addNewProductBtn;
    private Button applyDeliveryChargesBtn;
    private ImageView closeImage, closeDiscountPopup, clearCartImage;
    private LinearLayout myCartNonEmptyLayout;
    private static Button couponBoxBtnTwo;
    private static Button easyBillBtn;
    private LinearLayout couponContainer, bottomBarLayout;
    private static Button btnReturnTwo;
    private EditText couponApplyEdit, searchEdit, directDiscountFixedEdit;
    private static Switch toggleSwitch;
    private String actionType, creditNoteNo;
    private ImageView cartInfoImageView;
    SalesOrder cart;
    private ImageButton backButton;

    /**
     * Takes effect only when the "TYPE" argument is exactly "SELFCHECKOUT". Any other value or
     * missing arguments leave the screen unchanged.
     */
    private void applySelfCheckoutMode() {
        // The non-null check on the value comes before equals, so a null "TYPE" entry cannot
        // throw.
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null) {
            if (getArguments().getString("TYPE").equals("SELFCHECKOUT")) {
                ((LinearLayout) rootView.findViewById(R.id.action_button_layout)).setVisibility(View.INVISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.delivery_charges_layout_view)).setVisibility(View.GONE);
                cart.setSaleType("SELFCHECKOUT");
                actionType = "SELFCHECKOUT";
                barcodeInput.requestFocus();
                backButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refills the cart from a serialized "order" when "TYPE" is "Add_TO_CART", with that exact
     * casing.
     */
    private void loadOrderIntoCart() {
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null) {
            if (getArguments().getString("TYPE").equals("Add_TO_CART") && getArguments().containsKey("order") && getArguments().getSerializable("order") != null) {
                SalesOrder order = (SalesOrder) getArguments().getSerializable("order");
                // Runs on the main handler 100 ms later, so the cart is filled after this method
                // returns, not during it.
                AppUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (Product product : order.getCartItems()) {
                            // Each line is looked up again by product id. The discount comes from
                            // the saved order line, not from the stored product.
                            Order item = ProductStore.getProductById(appContext, product.getProductId());
                            cart.addProduct(item, product.getDiscount());
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Emails the bill for the current cart. The checks run in order: both fields non-empty, then
     * the phone pattern, then the email pattern. Only the first failing check shows its message.
     */
    private void sendBillByEmail() {
        // Reads from whatever popup is currently open. popupView must be the bill layout holding
        // this field, or the lookup finds nothing.
        EditText customerEmailEdit = (EditText) popupView.findViewById(R.id.generate_bill_customer_email);
        String customerPhone = cart.getCustomerPhone();
        String customerEmail = customerEmailEdit.getText().toString().trim();
        JSONObject requestParam = new JSONObject();
        Pattern pattern = Patterns.PHONE;
        boolean phone=pattern.matcher(customerPhone).matches();

        Pattern pattern_one = Pattern.compile("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b");
        Matcher matcher = pattern_one.matcher(customerEmail);

        if (customerPhone.equals("") || customerPhone.length() == 0 || customerEmail.equals("") || customerEmail.length() == 0) {
            AppUtils.showErrorToast(appContext, getResources().getString(R.string.invalid_email_number_error_msg));
            return;
        }
        if (!phone) {
            AppUtils.showErrorToast(appContext, getResources().getString(R.string.invalid_mobile_number));
            return;
        }
        // Check if pattern matches
        if (!matcher.find()){
            AppUtils.showErrorToast(appContext, "Your Email Id is Invalid.");
        }
        else {
            try {
                requestParam.put("phone",customerPhone);
                requestParam.put("email","mail");
                // The endpoint path is appended directly to the stored base url, so that url must
                // end with "/". A missing "data" or "url" key throws here and ends in the generic
                // error toast below.
                String commonUrl = PrefsStore.getServerConfig(this.appContext).getJSONObject("data").getString("url");
                String url = commonUrl + "api/customerapi/notifycustomer";
                new ApiRequest(appContext, url, "POST", requestParam, new JsonCallback() {
                    @Override
                    public void onError(final Exception error){
                        Log.e("oncalled", "onFailure: ", error);
                        AppUtils.showErrorToast(appContext,getResources().getString(R.string.network_error_msg));
                    }

                    @Override
                    public void onResponse(final JSONObject serverResponse){
                        Log.d("oncalled", "onSuccess: " + serverResponse.toString());
                        try {
                            // The popup is closed and the cart reset only after the server reports
                            // success. On failure the cart stays intact so the send can be
                            // retried.
                            if (serverResponse.getBoolean("success")) {
                                AppUtils.showSuccessToast(appContext, getResources().getString(R.string.email_sent_msg));
                                popupWindow.dismiss();
                                popupWindow = null;
                                popupView = null;
                                cart.reset();
                            } else {
                                // If the server omits "msg", getString throws and the catch below
                                // shows the generic error instead.
                                AppUtils.showErrorToast(appContext, serverResponse.getString("msg"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                            AppUtils.showErrorToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                        }

                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
                AppUtils.showErrorToast(appContext, getResources().getString(R.string.something_went_wrong_error));
            }
        }
    }

    /**
     * Sends a return for the cart's linked sale, using actionType as the sale status. A
     * full-screen focusable loader blocks input until every path, success, server failure, network
     * error or parse error, dismisses it.
     */
    private void submitReturnOrder() {
        View loaderView = inflater.inflate(R.layout.loader, null);
        TextView lMessage = loaderView.findViewById(R.id.loading_message);
        lMessage.setText(getResources().getString(R.string.return_order_msg));
        loadingPopup = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        loadingPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);
        Log.d("returnOrders", "Orders");
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("sale_id", cart.getReturnSaleId());
            requestBody.put("sale_status", actionType);
            // location_id comes from the stored location config. If it is missing, the throw lands
            // in the outer catch, which also dismisses the loader.
            requestBody.put("location_id", PrefsStore.getLocationConfig(appContext).getJSONObject("data").getString("location_id"));
            String commonUrl = PrefsStore.getServerConfig(this.appContext).getJSONObject("data").getString("url");
            String url = commonUrl + "api/sales/returnorder";
            new ApiRequest(appContext, url, "POST", requestBody, new JsonCallback() {
                @Override
                public void onError(final Exception error) {
                    Log.e("oncalled", "onFailure: ", error);
                    AppUtils.showErrorToast(appContext, getResources().getString(R.string.network_error_msg));
                    loadingPopup.dismiss();
                }

                @Override
                public void onResponse(final JSONObject serverResponse) {
                    Log.d("returnInv", "onSuccess: " + serverResponse.toString());
                    try {
                        if (serverResponse.getBoolean("success")) {
                            Log.d("returnInv", "onSuccess: " + creditNoteNo);
                            // The local sale is marked by creditNoteNo, not by the sale id sent to
                            // the server.
                            SaleDao.markSaleReturned(appContext, creditNoteNo);
                            AppUtils.showSuccessToast(appContext, getResources().getString(R.string.order_success_return_msg));
                            cart.reset();
                            loadingPopup.dismiss();
                        } else {
                            AppUtils.showErrorToast(appContext, getResources().getString(R.string.order_return_failed_msg));
                            // The cart is reset even when the server refuses the return. It is not
                            // reset on a network or parse error.
                            cart.reset();
                            loadingPopup.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showErrorToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                        loadingPopup.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showErrorToast(appContext, getResources().getString(R.string.something_went_wrong_error));
            loadingPopup.dismiss();
        }
    }

    /**
     * Drag directions are 0, so rows cannot be reordered. Only a right swipe removes a row.
     */
    private void attachSwipeToDelete() {
        ItemTouchHelper.SimpleCallback swipeToDeleteCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // The callback receives a null holder when a swipe ends, hence the guard.
                if (viewHolder != null) {
                    // Only the foreground layer is moved, leaving the row's background visible
                    // behind it. Every holder in this list must be a CartAdapter.CartViewHolder or
                    // the cast throws.
                    final RelativeLayout foregroundView = ((CartAdapter.CartViewHolder) viewHolder).foregroundContainer;
                    getDefaultUIUtil().onSelected(foregroundView);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                cart.removeItem(position);
            }
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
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

        new ItemTouchHelper(swipeToDeleteCallback).attachToRecyclerView(cartRecyclerView);
    }

    /**
     * Every field used here must already be bound to its view. Each one routes to this fragment's
     * onClick.
     */
    private void registerClickListeners(){
        couponBoxBtnTwo.setOnClickListener(this);
        btnReturnTwo.setOnClickListener(this);
        easyBillBtn.setOnClickListener(this);
        addButton.setOnClickListener(this);
        printButton.setOnClickListener(this);
        checkoutButton2.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        cartInfoImageView.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        applyDiscountButton.setOnClickListener(this);
        searchEdit.setOnClickListener(this);
        directDiscountFixedEdit.setOnClickListener(this);
        toggleSwitch.setOnClickListener(this);
        closeDiscountPopup.setOnClickListener(this);
        addNewProductBtn.setOnClickListener(this);
        clearCartImage.setOnClickListener(this);
        checkoutButton.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        applyDeliveryChargesBtn.setOnClickListener(this);
    }

    /**
     * Uses the static appContext, which must be set before this is called.
     */
    public static void openProduct(Attribute attribute) {
        ActivityContent.showListPage(attribute, appContext);
    }

    /**
     * actionType must be non-null. Any value not listed, including unknown ones, gets the
     * exchanging heading.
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
     * Works as a toggle. It applies a coupon only when no discount is active and the total is
     * above zero. Otherwise it clears whatever discount is set, coupon or not, and also turns
     * tax-inclusive pricing off.
     */
    private void applyCoupon() {
        if (cart.getDiscountType().equalsIgnoreCase("NONE") && cart.getGrandTotal()>0) {
            final String coupon = couponApplyEdit.getText().toString();
            if (coupon.equals("") || coupon.length() == 0) {
                AppUtils.showErrorToast(appContext, getResources().getString(R.string.coupon_field_blank));
                return;
            }
            try {
                JSONObject requestParam = new JSONObject();
                requestParam.put("coupon", coupon);
                String commonUrl = PrefsStore.getServerConfig(this.appContext).getJSONObject("data").getString("url");
                String url = commonUrl + "api/customerapi/applycoupon";
                new ApiRequest(appContext, url, "POST", requestParam, new JsonCallback() {
                    @Override
                    public void onError(final Exception error) {
                        Log.e("oncalled", "onFailure: ", error);
                        AppUtils.showErrorToast(appContext, getResources().getString(R.string.network_error_msg));
                    }

                    @Override
                    public void onResponse(final JSONObject serverResponse) {
                        Log.d("oncalled", "onSuccess: " + serverResponse.toString());
                        try {
                            if (serverResponse.getBoolean("success")) {
                                Double discount = Double.valueOf(serverResponse.getJSONObject("data").getString("discount"));
                                // The value is discarded. Reading it only makes a response without
                                // "type" fail as a JSONException.
                                serverResponse.getJSONObject("data").getString("type");
                                // The coupon value is a flat amount and must lie strictly between
                                // 0 and the grand total. With a total of 500, a coupon of 500 is
                                // rejected and 499 is accepted.
                                if (discount <= 0 || discount >= cart.getGrandTotal()) {
                                    AppUtils.showErrorToast(appContext, getResources().getString(R.string.add_more_items_msg));
                                    return;
                                }
                                cart.setCouponCode(coupon);
                                cart.setDiscountType("flatoff");
                                // The flat coupon amount is stored through the percent field,
                                // tagged by the "flatoff" discount type.
                                cart.setPercentValue(discount);
                                if(cart.getPercentValue()>0)
                                {
                                    checkoutButton.setText("Clear");
                                }
                                AppUtils.showSuccessToast(appContext, getResources().getString(R.string.coupon_applied));
                                // Totals must be recalculated after all discount fields are set,
                                // or the cart keeps the old amounts.
                                cart.recalculateTotals();
                            } else {
                                AppUtils.showErrorToast(appContext, getResources().getString(R.string.invalid_coupon_msg));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showErrorToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                        }

                    }
                });

            } catch (Exception e) {
                Log.e("oncalled", "displayServer: error:", e);
                AppUtils.showErrorToast(appContext, getResources().getString(R.string.something_went_wrong_error));
            }
        } else {
            cart.setDiscountType("NONE");
            cart.setPercentValue(0.0);
            cart.setTaxInclusive(false);
            checkoutButton.setText("Apply");
            couponApplyEdit.setText("");
            cart.recalculateTotals();
        }
    }

    /**
     * Opens the bill summary. An empty cart shows a toast. A non-empty cart with a total of zero
     * or less does nothing.
     */
    private void showCartInfo() {
        if (cart.getCartItems().size() > 0) {
            if (cart.getGrandTotal() > 0) {
                // Any earlier popup is closed first, so only one popup is showing at a time.
                if(popupWindow != null) {
                    popupWindow.dismiss();
                }
                popupView = inflater.inflate(R.layout.popup_cart_info, null);
                boolean isTablet = AppUtils.isTablet(appContext);
                LinearLayout container = popupView.findViewById(R.id.cart_info_sales_layout);
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                final float width = C().getResources().getDisplayMetrics().density;
                // 600dp wide on tablets, full width otherwise
                int widthInPx = (int) (600 * width + 0.5f);

                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = isTablet ? widthInPx : ViewGroup.LayoutParams.MATCH_PARENT;
                container.setLayoutParams(layoutParams);

                ImageView cancelButton = (ImageView) popupView.findViewById(R.id.popup_cancel_btn_image_view);
                final TextView subTotalTextView = (TextView) popupView.findViewById(R.id.bill_summary_sub_total_text_view);
                final TextView discountTextView = (TextView) popupView.findViewById(R.id.bill_summary_discount_text_view);
                final TextView taxTextView = (TextView) popupView.findViewById(R.id.bill_summary_tax_text_view);
                final TextView roundTextView = (TextView) popupView.findViewById(R.id.bill_summary_round_text_view);
                final TextView totalTextView = (TextView) popupView.findViewById(R.id.bill_summary_total_text_view);
                final TextView returnTextView = (TextView) popupView.findViewById(R.id.bill_summary_return_text_view);
                final TextView finalTotalTextView = (TextView) popupView.findViewById(R.id.bill_summary_final_total_text_view);
                final TextView finalTotalLabelTextView = (TextView) popupView.findViewById(R.id.bill_summary_final_total_label);
                LinearLayout returnLayout = (LinearLayout) popupView.findViewById(R.id.bill_summary_return_container);
                LinearLayout finalTotalLayout = (LinearLayout) popupView.findViewById(R.id.bill_summary_final_container);
                final CheckBox spotDiscountCheckBox = (CheckBox) popupView.findViewById(R.id.spot_discount_checkbox);
                final TextView appliedCouponDiscount = (TextView) popupView.findViewById(R.id.apply_as_coupon_discount_text_view);
                final TextView addDiscountTotalTextView = (TextView) popupView.findViewById(R.id.add_disc_text_view);

                // The checkbox is inverted: checked means no receipt is required.
                spotDiscountCheckBox.setChecked(!cart.getReceiptRequired());
                if (cart.getDiscountAmount() > 0) {
                    popupView.findViewById(R.id.apply_as_coupon_container).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.user_message).setVisibility(View.VISIBLE);
                    appliedCouponDiscount.setText(AppUtils.formatAmount(cart.getDiscountAmount()));
                }
                // The spot-discount option is offered only when a discount exists or the receipt
                // is already waived.
                if (cart.getDiscountAmount() > 0 || !cart.getReceiptRequired()) {
                    spotDiscountCheckBox.setVisibility(View.VISIBLE);
                    spotDiscountCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Changing the receipt flag can change every total, so all visible
                            // figures are rewritten after recalculating.
                            cart.setReceiptRequired(!isChecked);
                            cart.recalculateTotals();
                            subTotalTextView.setText(AppUtils.formatCurrency(cart.getSubtotal(), appContext));
                            discountTextView.setText(AppUtils.formatCurrency(cart.getDiscountTotal(), appContext));
                            taxTextView.setText(AppUtils.formatCurrency(cart.getTaxTotal(), appContext));
                            // Rounding is shown as the difference to the whole-unit total. 99.60
                            // becomes 100, shown as +0.40; 99.40 becomes 99, shown as -0.40.
                            roundTextView.setText(AppUtils.formatCurrency(Math.round(cart.getGrandTotal()) - cart.getGrandTotal(), appContext));
                            totalTextView.setText(AppUtils.formatCurrency(Double.valueOf(Math.round(cart.getGrandTotal())), appContext));
                            appliedCouponDiscount.setText(AppUtils.formatCurrency(cart.getDiscountAmount(), appContext));
                            Double discountAmount = cart.getDiscountAmount();
                            ((View) popupView.findViewById(R.id.apply_as_coupon_container)).setVisibility(discountAmount > 0 ? View.VISIBLE : View.GONE);
                            ((View) popupView.findViewById(R.id.user_message)).setVisibility(discountAmount > 0 ? View.VISIBLE : View.GONE);
                        }
                    });
                }
                // The net is the new total minus the returned order's total. New 750.40 against
                // returned 500 shows 250, payable. New 300 against returned 500 shows 200, refund.
                // A net that rounds to 0 is labelled as a refund.
                if (cart.getReturnedOrder() != null && cart.getReturnMode().equals("RETURN")) {
                    returnLayout.setVisibility(View.VISIBLE);
                    finalTotalLayout.setVisibility(View.VISIBLE);
                    returnTextView.setText("-" + AppUtils.formatCurrency(cart.getReturnedOrder().getGrandTotal(), appContext));
                    double finalDifference = cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal();
                    finalTotalTextView.setText(AppUtils.formatCurrency(Double.valueOf(Math.round(Math.abs(finalDifference))), appContext));
                    long finalDifferenceInt = Math.round(finalDifference);
                    finalTotalLabelTextView.setText(getResources().getString(finalDifferenceInt > 0 ? R.string.payable_amt_txt : R.string.refund_amt_txt));
                }

                subTotalTextView.setText(AppUtils.formatCurrency(cart.getSubtotal(), appContext));
                discountTextView.setText(AppUtils.formatCurrency(cart.getDiscountTotal(), appContext));
                taxTextView.setText(AppUtils.formatCurrency(cart.getTaxTotal(), appContext));
                totalTextView.setText(AppUtils.formatCurrency(Double.valueOf(Math.round(cart.getGrandTotal())), appContext));

                final LinearLayout addDiscountTotalTextViewLayout = (LinearLayout) popupView.findViewById(R.id.add_disc_text_view_layout);
                if (Double.compare(cart.getAdditionalDiscount(), 0.0) > 0) {
                    addDiscountTotalTextViewLayout.setVisibility(View.VISIBLE);
                    addDiscountTotalTextView.setText(AppUtils.formatCurrency(Double.valueOf(Math.round(cart.getAdditionalDiscount())), appContext));
                } else {
                    addDiscountTotalTextViewLayout.setVisibility(View.GONE);
                }

                final TextView deliveryChargesTotalTextView = (TextView) popupView.findViewById(R.id.dl_charges_text_view);
                final LinearLayout deliveryChargesTotalTextViewLayout = (LinearLayout) popupView.findViewById(R.id.dl_charges_text_view_layout);
                if (Double.compare(cart.getDeliveryCharges(), 0.0) > 0) {
                    deliveryChargesTotalTextViewLayout.setVisibility(View.VISIBLE);
                    deliveryChargesTotalTextView.setText(AppUtils.formatCurrency(Double.valueOf(Math.round(cart.getDeliveryCharges())), appContext));
                } else {
                    deliveryChargesTotalTextViewLayout.setVisibility(View.GONE);
                }
                final LinearLayout roundTextViewLayout = (LinearLayout) popupView.findViewById(R.id.round_text_view_layout);
                // The rounding row appears only when the total was rounded up. For 99.40 the
                // difference is negative and the row stays hidden.
                if (Double.compare(Math.round(cart.getGrandTotal()) - cart.getGrandTotal(), 0.0) > 0) {
                    roundTextViewLayout.setVisibility(View.VISIBLE);
                    roundTextView.setText(AppUtils.formatCurrency(Math.round(cart.getGrandTotal()) - cart.getGrandTotal(), appContext));
                } else {
                    roundTextViewLayout.setVisibility(View.GONE);
                }
                final LinearLayout discountTextViewLayout = (LinearLayout) popupView.findViewById(R.id.disc_text_view_layout);
                if (Double.compare(cart.getDiscountTotal(), 0.0) > 0) {
                    discountTextViewLayout.setVisibility(View.VISIBLE);
                    discountTextView.setText(AppUtils.formatCurrency(cart.getDiscountTotal(), appContext));
                } else {
                    discountTextViewLayout.setVisibility(View.GONE);
                }

                // Full screen and focusable, so taps outside the summary do not reach the fragment
                // underneath.
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The static references are cleared on close, so later null checks see
                        // that no popup is open.
                        popupWindow.dismiss();
                        popupWindow = null;
                        popupView = null;
                    }
                });
            }
        } else {
            AppUtils.showErrorToast(appContext, getResources().getString(R.string.empty_cart_msg));
        }
    }
}
