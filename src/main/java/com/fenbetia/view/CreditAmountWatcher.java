package com.fenbetia.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AppUtils;

/**
 * Watches the paid amount in the credit popup. It updates the balance label and stores the balance
 * in BillingFragment.creditBalance.
 */
class CreditAmountWatcher implements TextWatcher {
    final CreditOptionClickListener listener;
    final TextView balanceTextView;
    final EditText paidAmountEditText;

    CreditAmountWatcher(CreditOptionClickListener listener, TextView balanceTextView, EditText paidAmountEditText) {
        this.listener =  listener;
        this.balanceTextView = balanceTextView;
        this.paidAmountEditText = paidAmountEditText;

    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Double balCredAmount;
        // With an empty field, the stored balance is the full total and the label shows it rounded.
        if (s.toString().matches("")) {
            balCredAmount = this.listener.fragment.cart.getGrandTotal();
            balanceTextView.setText(String.format(AppUtils.getLocale(), "Balance: %s", AppUtils.formatRoundedAmount(Math.round(this.listener.fragment.cart.getGrandTotal()))));
        } else {
            // Text that is not a number, such as a lone ".", counts as nothing paid.
            Double paidCredAmt;
            try {
                paidCredAmt = Double.parseDouble(s.toString());
            } catch (NumberFormatException e) {
                paidCredAmt = 0d;
            }
            Double credAmountToDeduct;
            // paid amount is capped at the rounded cart total
            if (Double.compare(Math.round(this.listener.fragment.cart.getGrandTotal()), paidCredAmt) < 0) {
                Log.d("cred", "credGreater");
                credAmountToDeduct = (double)Math.round(this.listener.fragment.cart.getGrandTotal());
                // Calling setText here fires this watcher again with the capped text.
                this.paidAmountEditText.setText(AppUtils.formatRoundedAmount(Math.round(this.listener.fragment.cart.getGrandTotal())));
            } else {
                credAmountToDeduct = paidCredAmt;
            }

            // The balance subtracts from the unrounded total, and only the displayed value is
            // rounded.
            balCredAmount = this.listener.fragment.cart.getGrandTotal() - credAmountToDeduct;
            balanceTextView.setText(String.format(AppUtils.getLocale(), "Balance: %s", AppUtils.formatRoundedAmount(Math.round(balCredAmount))));

        }
        BillingFragment.creditBalance = balCredAmount;
        // The credit amount field is reset to the rounded total on every edit.
        this.listener.creditAmountInput.setText(AppUtils.formatRoundedAmount(Math.round(this.listener.fragment.cart.getGrandTotal())));
    }

    @Override
    public void afterTextChanged(Editable editable) {}
}
