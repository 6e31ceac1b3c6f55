package com.fenbetia.view;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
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

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.galla.app.R;
import app.adapter.CategoryAdapter;
import app.adapter.SimpleTextWatcher;
import app.model.SalesOrder;
import app.util.AppUtils;
import app.util.PrefsStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout screen of the billing flow: builds the payment popup, shows the bill summary and
 * records the chosen payment on the cart before it is submitted.
 */
public class BillingFragment extends Fragment implements View.OnClickListener, TextToSpeech.OnInitListener, CategoryAdapter.CategoryListener {
    public static Context appContext;

    private TextToSpeech speech;
    private EditText couponApplyEdit;
    private TextView discountText;
    /**
     * Static, so every instance of this fragment shares it and the popup views below.
     */
    private static View rootView;
    static View popupView;
    private static PopupWindow popupWindow;
    private static View auxView;

    private static LinearLayout membershipCardView;

    private CardView cardContainer;
    private static Button btnReturnTwo;
    private static Button couponBoxBtnTwo;
    private LinearLayout couponContainer;
    private LinearLayout bottomBarLayout;
    private Button checkoutButton2;
    private TextView emptyText;
    public AppCompatAutoCompleteTextView barcodeInput;

    private static String cachedText;

    private TextView addressText;
    private TextView totalText;

    SalesOrder cart;
    String paymentMode;
    boolean active = true;

    private RecyclerView cartRecyclerView;
    private EditText searchEdit;
    private LayoutInflater inflater;
    private RecyclerView bestSellingProductRecyclerView;


    /**
     * Static and shared; the credit payment reads it when recording the credit amount.
     */
    static Double creditBalance = (0.0);

    /**
     * Opens the checkout popup. btnClicked is the customer JSON; when it is null or lacks
     * data.membcard_no, data.total or data.pkgName, the add-membership layout is shown instead. A
     * non-null autoStuff preselects a payment method once all listeners are attached.
     */
    public void processPayment(View view, JSONObject btnClicked, String autoStuff) {
        // popupWindow is static and is replaced below, so any popup still open is dismissed first
        // rather than left on screen.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (btnClicked != null) {
            Log.d("custinfo", "custinfo: " + btnClicked.toString());
        }

        // No parent is passed because the view belongs to a PopupWindow, not to this fragment's
        // hierarchy.
        popupView = inflater.inflate(R.layout.popup_checkout, null);

        // Focusable, so the popup takes key and touch input away from the screen behind it.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        boolean tabFlag = AppUtils.isTablet(appContext);
        LinearLayout salesLayout = popupView.findViewById(R.id.checkout_sales_layout);
        ViewGroup.LayoutParams params = salesLayout.getLayoutParams();

        final float scale = C().getResources().getDisplayMetrics().density;

        // Converts 600dp to pixels, rounding to the nearest pixel; density 2.0 gives 1200 px and
        // density 1.5 gives 900 px. Only tablets get this fixed width; phones fill the screen.
        int dp_2 = (int) (600 * scale + 0.5f);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = tabFlag ? dp_2 : ViewGroup.LayoutParams.MATCH_PARENT;
        salesLayout.setLayoutParams(params);

        LinearLayout addMembershipLayout = popupView.findViewById(R.id.addMembershipLayout);
        LinearLayout applyMembershipCouponLayout = popupView.findViewById(R.id.applyMembershipCouponLayout);
        membershipCardView = popupView.findViewById(R.id.membership_card_view);
        JSONObject user1 = PrefsStore.getUser(appContext);
        boolean isCustomerRewardEnable = false;

        // A missing "configs" object or "customer_reward_enable" key lands in the catch and leaves
        // rewards off. Only the exact string "1" turns them on.
        try {
            String rewardsFlag = user1.getJSONObject("configs").getString("customer_reward_enable");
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
        // With no customer the membership card stays hidden even when rewards are enabled.
        if (btnClicked == null) {
            membershipCardView.setVisibility(View.GONE);
            addMembershipLayout.setVisibility(View.VISIBLE);
            applyMembershipCouponLayout.setVisibility(View.GONE);
            setupMembership(popupView);
        } else {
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
            // Any key that failed to parse leaves its value null, and the popup then treats it as
            // having no customer.
            if (membcard_no == null || points == null || tier == null) {
                addMembershipLayout.setVisibility(View.VISIBLE);
                applyMembershipCouponLayout.setVisibility(View.GONE);
                setupMembership(popupView);
            } else {

                addMembershipLayout.setVisibility(View.GONE);
                applyMembershipCouponLayout.setVisibility(View.VISIBLE);
                bindCustomerInfo(popupView, btnClicked);

            }


        }


        ImageView popUpCancelBtnImageView = popupView.findViewById(R.id.popup_cancel_btn_image_view);
        Button btnCash = popupView.findViewById(R.id.pay_by_cash_btn);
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

        // Return mode shows the returned order's total and the net amount. getReturnMode() must
        // not be null here, or equals throws.
        if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

            returnLayout.setVisibility(View.VISIBLE);
            finalLayout.setVisibility(View.VISIBLE);
            returnAmountSummaryTextView.setText("-" + AppUtils.formatPriceWithSymbol(cart.getReturnedOrder().getGrandTotal(), appContext));

            // A negative result means money goes back to the customer. Example: 1050.4 - 1200 =
            // -149.6, shown as 150 under "Refund".
            double finalTotal = cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal();

            finalTotalSummaryTextView.setText(AppUtils.formatPriceWithSymbol((double) Math.round(Math.abs(finalTotal)), appContext));
            // Math.round(-0.4) is 0, so a net amount under half a unit also shows the "Refund"
            // label.
            if (Math.round(finalTotal) > 0) {
                finalTotalSummaryLabel.setText("Payable amt");
            } else {
                finalTotalSummaryLabel.setText("Refund");
            }

        }
        final TextView addDiscSummaryTextView = popupView.findViewById(R.id.add_disc_text_view);
        final LinearLayout addDiscSummaryLayout = popupView.findViewById(R.id.add_disc_text_view_layout);
        // Only a strictly positive value shows the row; zero and negative values hide it.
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
        // The rounding row appears only when rounding goes up. 99.6 becomes 100 and shows 0.4;
        // 99.4 becomes 99, giving -0.4, and the row stays hidden.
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

        final LinearLayout generateBillContainer = popupView.findViewById(R.id.generate_bill_container_linear_layout);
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

        final CardView payThroughCredit = popupView.findViewById(R.id.pay_through_credit_container);

        // The credit panel toggling is delegated to its own listener, which gets every panel it
        // must show or hide plus the amount field.
        creditBtn.setOnClickListener(new CreditOptionClickListener(this, generateBillContainer, cashMessageCard, cardMessageCard, otherMessageCard, upiMessageCard, walletMessageCard, payThroughCredit, cashAmountInputField));

        TextView btnCredit = popupView.findViewById(R.id.btn_bill_generate_by_credit_method_text_view);
        btnCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Return mode bills the net of this order minus the returned order, rounded to
                    // a whole amount.
                    double grandTotal = Math.round(cart.getGrandTotal());
                    if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());
                    }
                    cart.setCardAmount(grandTotal);
                    cart.setPaymentType("Credit");
                    // The credit amount comes from the static creditBalance, 0.0 unless set
                    // elsewhere, rounded to a whole amount.
                    cart.setCreditAmount((double) Math.round(creditBalance));
                    Log.d("BalCredAmount", cart.getCreditAmount().toString());
                    cart.setOtherAmount(0.0);
                    cart.setCashAmount(0.0);



                    // The mode decides the reference: NONE makes a new sale, RETURN keeps the
                    // returned order, EDIT resubmits the invoice. A mode matching none of these
                    // submits nothing.
                    if (cart.getReturnedOrder() == null && (cart.getReturnMode()).equals("NONE")) {
                        cart.setReturnSaleId(null);
                        cart.setReferenceNumber("SALE");
                        syncAndFinish(view);

                    } else if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        cart.setReferenceNumber("RETURN");
                        syncAndFinish(view);

                    } else if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("EDIT")) {
                        cart.setReferenceNumber("SALE");
                        submitEditedInvoice();
                    }

                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "Somethings went wrong!");

                }
            }
        });

        btnCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each payment button shows only its own message card, so every listener sets all
                // six panels.
                generateBillContainer.setVisibility(View.VISIBLE);
                cashMessageCard.setVisibility(View.VISIBLE);
                cardMessageCard.setVisibility(View.GONE);
                otherMessageCard.setVisibility(View.GONE);
                upiMessageCard.setVisibility(View.GONE);
                walletMessageCard.setVisibility(View.GONE);
                payThroughCredit.setVisibility(View.GONE);
                selectPaymentType(view);
                paymentMode = "CASH";


                if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());

                    // When the net is a refund, the amount field shows "0.0" instead of a negative
                    // number.
                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }


                // Only cash lets the amount be edited, because the tendered sum may exceed the
                // total. Every other method locks the field to the computed amount.
                cashAmountInputField.setEnabled(true);
                hideKeyboard(v());

            }
        });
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


                if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }

                cashAmountInputField.setEnabled(false);
            }
        });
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


                if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }


                cashAmountInputField.setEnabled(false);
            }
        });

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


                if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }


                cashAmountInputField.setEnabled(false);
            }
        });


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
                // The amount due shown for split payment is the rounded grand total, without the
                // returned-order deduction.
                payByOtherAmountDueTextView.setText(AppUtils.formatCurrencyAmount(Math.round(cart.getGrandTotal())));

                paymentMode = "OTHER";

                if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }


                cashAmountInputField.setEnabled(false);
            }
        });

        setupKeypad(popupView);

        // "Cash" and "Upi" select those methods; any other non-null value selects card.
        // performClick runs the listeners set above, so this has to stay after them.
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

        ImageButton payTmWalletBtn = popupView.findViewById(R.id.pay_tm_wallet);
        ImageButton phonePeWalletBtn = popupView.findViewById(R.id.phone_pe_wallet);
        payTmWalletBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectWallet(view);
                paymentMode = "PAY_TM_WALLET";

                if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());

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

                if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {

                    double finalPayableAmount = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());

                    cashAmountInputField.setText(finalPayableAmount > 0 ? AppUtils.formatRoundedAmount(finalPayableAmount) : "0.0");
                } else {
                    cashAmountInputField.setText(AppUtils.formatRoundedAmount(Math.round(cart.getGrandTotal())));

                }
                cashAmountInputField.setEnabled(false);
            }
        });


        billGenerateByCashTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("btnClicked", "btnBillGenerateByCash");
                try {
                    double grandTotal = Math.round(cart.getGrandTotal());
                    if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());
                    }
                    // Empty or non-numeric text throws here and is reported as an invalid cash
                    // amount.
                    double cashPaid = Double.parseDouble(cashAmountInputField.getText().toString());
                    if (!(cashPaid >= grandTotal)) {
                        AppUtils.showStyledToast(rootView.getContext(), "Payment amount should be greater than or equal to total amount.");

                        return;
                    }
                    // The cart records the bill total, not the sum tendered. Example: total 480
                    // with 500 paid stores 480 as the cash amount.
                    cart.setCashAmount(grandTotal);
                    cart.setPaymentType("CASH");
                    cart.setOtherAmount(0.0);
                    cart.setTransactionId(null);
                    cart.setCardAmount(0.0);
                    if (cart.getReturnedOrder() == null && (cart.getReturnMode()).equals("NONE")) {
                        cart.setReturnSaleId(null);
                        cart.setReferenceNumber("SALE");
                        syncAndFinish(view);
                    } else if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        cart.setReferenceNumber("RETURN");
                        syncAndFinish(view);

                    } else if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("EDIT")) {
                        cart.setReferenceNumber("SALE");
                        submitEditedInvoice();
                    } else {
                        // Cash is the only method that reports a return mode matching none of the
                        // three cases.
                        AppUtils.showStyledToast(rootView.getContext(), "Something went wrong!");
                    }

                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "invalid cash amount");

                }
            }
        });

        billGenerateByCardTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EditText cardNumberEditText = popupView.findViewById(R.id.pay_by_card_card_number_edit_text);
                    // parseShort accepts -32768 to 32767; larger numbers or non-digits throw and
                    // fall to the catch below.
                    final Short cardNumber = Short.parseShort(cardNumberEditText.getText().toString());

                    double grandTotal = Math.round(cart.getGrandTotal());


                    if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());
                    }


                    // Only four-digit numbers pass. "0123" parses to 123 and is rejected.
                    if (cardNumber > 999 && cardNumber < 10000) {
                        cart.setCardAmount(grandTotal);
                        cart.setPaymentType("CARD");
                        cart.setOtherAmount(0.0);
                        cart.setTransactionId(cardNumber);
                        cart.setCashAmount(0.0);
                        if (cart.getReturnedOrder() == null && (cart.getReturnMode()).equals("NONE")) {
                            cart.setReturnSaleId(null);
                            cart.setReferenceNumber("SALE");
                            syncAndFinish(view);
                        } else if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                            cart.setReferenceNumber("RETURN");
                            syncAndFinish(view);

                        } else if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("EDIT")) {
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
        btnUpiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    double grandTotal = Math.round(cart.getGrandTotal());
                    if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());
                    }
                    cart.setCardAmount(grandTotal);
                    cart.setPaymentType("UPI");
                    cart.setOtherAmount(0.0);
                    cart.setCashAmount(0.0);
                    if (cart.getReturnedOrder() == null && (cart.getReturnMode()).equals("NONE")) {
                        cart.setReturnSaleId(null);
                        cart.setReferenceNumber("SALE");
                        syncAndFinish(view);
                    } else if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        cart.setReferenceNumber("RETURN");
                        syncAndFinish(view);

                    } else if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("EDIT")) {
                        cart.setReferenceNumber("SALE");
                        submitEditedInvoice();
                    }


                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "Somethings went wrong!");

                }
            }
        });

        TextView btnWalletTextView = popupView.findViewById(R.id.btn_bill_generate_by_wallet_text_view);
        btnWalletTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    double grandTotal = Math.round(cart.getGrandTotal());
                    if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());
                    }
                    cart.setCardAmount(grandTotal);
                    cart.setPaymentType("WALLET");
                    // This compares references. It matches because paymentMode is only assigned
                    // these same literals, and Java interns string literals.
                    if (paymentMode == "PAY_TM_WALLET") {
                        cart.setPaymentType("PAYTM");
                    }

                    if (paymentMode == "PHONE_PE_WALLET") {
                        cart.setPaymentType("PHONEPE");
                    }
                    cart.setOtherAmount(0.0);
                    cart.setCashAmount(0.0);
                    if (cart.getReturnedOrder() == null && (cart.getReturnMode()).equals("NONE")) {
                        cart.setReturnSaleId(null);
                        cart.setReferenceNumber("SALE");
                        syncAndFinish(view);

                    } else if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        cart.setReferenceNumber("RETURN");
                        syncAndFinish(view);


                    } else if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("EDIT")) {
                        cart.setReferenceNumber("SALE");
                        submitEditedInvoice();
                    }


                } catch (Exception e) {
                    AppUtils.showStyledToast(rootView.getContext(), "Somethings went wrong!");


                }
            }
        });


        billGenerateByOtherTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EditText cashAmount = popupView.findViewById(R.id.pay_by_other_cash_amount_edit_text);
                    EditText cardAmount = popupView.findViewById(R.id.pay_by_other_card_amount_edit_text);
                    EditText transactionNumber = popupView.findViewById(R.id.pay_by_other_card_number_edit_text);
                    EditText otherAmount = popupView.findViewById(R.id.pay_by_other_other_amount_edit_text);
                    // All amounts and the transaction id are reset first, so values from an
                    // earlier attempt in this popup don't count.
                    cart.setCashAmount(0.0);
                    cart.setCardAmount(0.0);
                    cart.setOtherAmount(0.0);
                    cart.setTransactionId(null);
                    if (cashAmount.getText().toString().trim().length() > 0) {
                        cart.setCashAmount(Double.parseDouble(cashAmount.getText().toString()));
                    }
                    // A card share needs a four-digit transaction number. The id is stored on the
                    // cart before the range check, and the reset above clears it on the next
                    // attempt.
                    if (cardAmount.getText().toString().trim().length() > 0) {
                        cart.setCardAmount(Double.parseDouble(cardAmount.getText().toString()));
                        Short tIdNumber = Short.parseShort(transactionNumber.getText().toString());
                        cart.setTransactionId(tIdNumber);
                        if (tIdNumber < 1000 || tIdNumber > 9999) {
                            throw new Exception("Invalid card number");
                        }

                    }
                    if (otherAmount.getText().toString().length() > 0) {
                        cart.setOtherAmount(Double.parseDouble(otherAmount.getText().toString()));
                    }
                    cart.setPaymentType("OTHER");
                    // Edit mode is recorded as a sale here; any mode other than NONE or EDIT is
                    // recorded as a return.
                    if (cart.getReturnMode().equals("NONE") || cart.getReturnMode().equals("EDIT")) {
                        cart.setReturnSaleId(null);
                        cart.setReferenceNumber("SALE");
                    } else {
                        cart.setReferenceNumber("RETURN");
                    }
                    double grandTotal = Math.round(cart.getGrandTotal());
                    if (cart.getReturnedOrder() != null && (cart.getReturnMode()).equals("RETURN")) {
                        grandTotal = Math.round(cart.getGrandTotal() - cart.getReturnedOrder().getGrandTotal());
                    }


                    // The split shares must together cover the total. Example: total 1000 with
                    // cash 400, card 500 and other 100 passes, but 999 in all is rejected.
                    if (!(cart.getCashAmount() + cart.getCardAmount() + cart.getOtherAmount() >= grandTotal)) {
                        AppUtils.showStyledToast(rootView.getContext(), "Please check Amount");
                        return;
                    }

                    // An edited invoice is resubmitted; every other mode goes through the normal
                    // sync.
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

        cashAmountInputField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (s.toString().trim().length() > 0) {
                        // Change is measured against the rounded grand total only, with no
                        // returned-order deduction. Example: total 249.6 rounds to 250, so 500
                        // entered shows 250 change.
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
                    // Clearing the field calls this watcher again, but empty text takes the branch
                    // that only sets "0", so it does not loop.
                    cashAmountInputField.setText("");
                }
            }
        });

    }

    @Override
    public void t0() {
        // Speech is only stopped and shut down when an engine was created.
        if (BillingFragment.this.speech != null) {
            BillingFragment.this.speech.stop();
            BillingFragment.this.speech.shutdown();
        }

        super.t0();
    }

    public void toggleCouponContainer(View view) {
        // The coupon box toggles only when the cart has items. The bottom bar is hidden on every
        // toggle and is never shown again here.
        if (cart.getItems().size() > 0) {
            bottomBarLayout.setVisibility(View.GONE);
            if (couponContainer.getVisibility() == View.GONE) {
                couponContainer.setVisibility(View.VISIBLE);
            } else {
                couponContainer.setVisibility(View.GONE);
            }
            return;
        }
        AppUtils.showStyledToast(appContext, P().getString(R.string.empty_cart_msg));
    }

    public void refreshCart(View view) {
        cart.refresh();
    }

    @Override
    public void v0() {

        // The checkout popup is dismissed after the superclass call, since the static popupWindow
        // can outlive what it was shown over.
        super.v0();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
    @Override
    public void w0() {
        super.w0();

    }
}
