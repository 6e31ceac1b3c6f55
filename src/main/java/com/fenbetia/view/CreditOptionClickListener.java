/*
 * Handles a tap on the credit payment option: it shows only the sixth card inside the credit
 * options, marks the tapped view as the selected payment type and sets the fragment's payment mode
 * to Credit. For a normal sale it fills the popup's total and balance labels and attaches a
 * CreditAmountWatcher to the paid field, and that watcher reads this listener's fragment and
 * creditAmountInput. For a return it writes the rounded difference between the sale and return
 * totals instead. In both cases the credit amount field ends up disabled.
 */
package com.fenbetia.view;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.galla.app.R;

import app.util.AppUtils;

class CreditOptionClickListener implements View.OnClickListener {


    final BillingFragment fragment;
    final LinearLayout creditOptions;
    final CardView card1;
    final CardView card2;
    final CardView card3;
    final CardView card4;
    final CardView card5;
    final CardView card6;
    /**
     * Read by CreditAmountWatcher, which rewrites it with the rounded grand total on each edit of
     * the paid field.
     */
    final EditText creditAmountInput;
    private CreditAmountWatcher creditAmountWatcher;

    CreditOptionClickListener(BillingFragment fragment, LinearLayout creditOptions, CardView card1, CardView card2, CardView card3, CardView card4, CardView card5, CardView card6, EditText creditAmountInput)
    {
        this.fragment = fragment;
        this.creditOptions = creditOptions;
        this.card1 = card1;
        this.card2 = card2;
        this.card3 = card3;
        this.card4 = card4;
        this.card5 = card5;
        this.card6 = card6;
        this.creditAmountInput = creditAmountInput;

    }

    @Override
    public void onClick(View v) {

        this.creditOptions.setVisibility(View.VISIBLE);
        card1.setVisibility(View.GONE);
        card2.setVisibility(View.GONE);
        card3.setVisibility(View.GONE);
        card4.setVisibility(View.GONE);
        card5.setVisibility(View.GONE);
        card6.setVisibility(View.VISIBLE);

        // set active
        this.fragment.selectPaymentType(v);
        this.fragment.paymentMode = "Credit";

        double balCredAmount;
        // The else branch runs only when a return order exists and the mode is exactly "RETURN";
        // getReturnMode is consulted only when getReturnOrder is non-null.
        if(this.fragment.cart.getReturnOrder() == null || !this.fragment.cart.getReturnMode().equals("RETURN")) {
            // BillingFragment.popupView must already hold the credit views, or findViewById
            // returns null here.
            TextView credTotalAmoutText = BillingFragment.popupView.findViewById(R.id.totalCredAmount);
            TextView credBalanceAmoutText = BillingFragment.popupView.findViewById(R.id.balanceCredAmount);
            EditText credPaidAmountTextInput = BillingFragment.popupView.findViewById(R.id.paidCredAmount);

            credTotalAmoutText.setText(String.format(AppUtils.getLocale(),"Total: %s",AppUtils.formatRoundedAmount(Math.round(this.fragment.cart.getGrandTotal()))));
            credBalanceAmoutText.setText(String.format(AppUtils.getLocale(),"Balance: %s",AppUtils.formatRoundedAmount(Math.round(this.fragment.cart.getGrandTotal()))));
            // Each click replaces the previously registered watcher, so only one runs on each edit.
            if (this.creditAmountWatcher != null) {
                credPaidAmountTextInput.removeTextChangedListener(this.creditAmountWatcher);
            }
            this.creditAmountWatcher = new CreditAmountWatcher(this,credBalanceAmoutText, credPaidAmountTextInput);
            credPaidAmountTextInput.addTextChangedListener(this.creditAmountWatcher);
        } else {
            // Rounded difference: a sale of 120.4 and a return of 50.0 give 70, which is shown as
            // the amount, while a return of 130 gives -10, which shows "0.0".
            balCredAmount = Math.round(this.fragment.cart.getGrandTotal() - this.fragment.cart.getReturnOrder().getGrandTotal());
            this.creditAmountInput.setText(balCredAmount > 0 ? AppUtils.formatRoundedAmount(Double.valueOf(balCredAmount)) : "0.0");
        }
        this.creditAmountInput.setEnabled(false);

    }
}
