/*
 * Shows a full-screen list of coupons for a cart, lets the user apply or remove one, and reports
 * the result to the hosting activity. onCreateView reads the coupon list, cart and total from its
 * arguments into static fields and builds the CouponAdapter and the three amount texts. The public
 * static applyCoupon and removeCoupon work on those same static fields and views, so they need
 * onCreateView to have run and always act on the most recently created dialog. Pressing
 * make_payment passes the final amount, discount, coupon and cart to the activity's
 * OnCouponPaymentListener and dismisses.
 */
package com.fenbetia.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;

import app.adapter.CouponAdapter;
import app.model.Cart;
import app.model.Coupon;
import app.util.AppUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class CouponDialogFragment extends androidx.appcompat.app.AppCompatDialogFragment implements CouponAdapter.OnCouponsFilteredListener {
    /**
     * Static so the static applyCoupon and removeCoupon can mark the selected row; holds the
     * adapter of the last view created.
     */
    private static CouponAdapter couponAdapter;
    private static List<Coupon> couponList;
    private static RecyclerView couponRecyclerView;
    private static TextView couponDiscountText;
    /**
     * Total minus couponDiscount; equals totalAmount whenever no coupon is applied.
     */
    private static Double finalAmount;
    private static TextView finalAmountText;
    private static Cart couponPackage;
    /**
     * An empty Coupon stands for no coupon; removeCoupon and the argument load reset it this way.
     */
    private static Coupon selectedCoupon = new Coupon();
    private static Double couponDiscount = Double.valueOf(0.0d);
    private static Double totalAmount;
    private static TextView totalAmountText;
    public Context appContext;
    /**
     * The hosting activity when it implements OnCouponPaymentListener; otherwise it stays null,
     * since the ClassCastException is caught and ignored.
     */
    OnCouponPaymentListener paymentListener;
    private View dialogView;

    public interface OnCouponPaymentListener {
        void onPaymentRequested(Double paidAmount, Double discountAmount, Coupon coupon, Cart couponPackage);
    }

    // Creates the dialog without a title bar
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Override
    public void onCouponsFiltered(List<Coupon> filteredCoupons) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.appContext = activity.getApplicationContext();
        try {
            this.paymentListener = (OnCouponPaymentListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 2 is DialogFragment.STYLE_NO_FRAME, used together with the FullScreenDialog theme.
        setStyle(2, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.dialogView = inflater.inflate(R.layout.select_coupon, container, false);
        // Data is loaded only when TYPE is "COUPONLIST" and a list is present; otherwise the
        // static fields keep whatever an earlier dialog left in them.
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("COUPONLIST") && getArguments().containsKey("list") && getArguments().getParcelableArrayList("list") != null) {
            couponList = (List) getArguments().getSerializable("list");
            couponPackage = (Cart) getArguments().getSerializable("package");
            // total_amt arrives as a string, and parseDouble throws when it is missing or not
            // numeric. Both totalAmount and finalAmount start from it, with zero discount and no
            // coupon.
            Double totalAmt = Double.valueOf(Double.parseDouble(getArguments().getString("total_amt")));
            totalAmount = totalAmt;
            finalAmount = totalAmt;
            selectedCoupon = new Coupon();
            couponDiscount = Double.valueOf(0.0d);
        }
        ((ImageView) this.dialogView.findViewById(R.id.popup_cancel_btn_image_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CouponDialogFragment.this.dismiss();
            }
        });
        couponRecyclerView = (RecyclerView) this.dialogView.findViewById(R.id.coupons_recycler_view);
        couponRecyclerView.setHasFixedSize(true);
        couponRecyclerView.setLayoutManager(new LinearLayoutManager(this.appContext));
        CouponAdapter adapter = new CouponAdapter(this.appContext, couponList, this);
        couponAdapter = adapter;
        couponRecyclerView.setAdapter(adapter);
        ((Button) this.dialogView.findViewById(R.id.make_payment)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the static values current at click time, so any coupon applied since the
                // dialog opened is included.
                CouponDialogFragment.this.paymentListener.onPaymentRequested(CouponDialogFragment.finalAmount, CouponDialogFragment.couponDiscount, CouponDialogFragment.selectedCoupon, CouponDialogFragment.couponPackage);
                CouponDialogFragment.this.dismiss();
            }
        });
        totalAmountText = (TextView) this.dialogView.findViewById(R.id.amt_to_paid);
        couponDiscountText = (TextView) this.dialogView.findViewById(R.id.coupon_discount_txt_view);
        finalAmountText = (TextView) this.dialogView.findViewById(R.id.total_amt_txt_view);
        // Amounts are appended through Double.toString, so a total of 250 shows as 250.0 rather
        // than with two decimals.
        totalAmountText.setText(this.appContext.getResources().getString(R.string.total_amount_to_pay) + " : " + AppUtils.getCurrencySymbol(this.appContext) + "  " + totalAmount);
        couponDiscountText.setText(this.appContext.getResources().getString(R.string.coupon_discount) + " : " + AppUtils.getCurrencySymbol(this.appContext) + "  " + couponDiscount);
        finalAmountText.setText(this.appContext.getResources().getString(R.string.final_amt_pay) + " : " + AppUtils.getCurrencySymbol(this.appContext) + "  " + finalAmount);
        return this.dialogView;
    }

    /**
     * Computes the discount against the static totalAmount, rounds it to two decimals, and
     * refreshes the texts. Example: PERCENT with discount 10 on a total of 249.99 gives 24.999,
     * formatted as 25.00, so the final amount is 224.99. position is the adapter row to mark as
     * selected. A null coupon only sets selectedCoupon to null and leaves the amounts unchanged.
     */
    public static void applyCoupon(Coupon coupon, Context ctx, int position) {
        selectedCoupon = coupon;
        DecimalFormat f = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
        if (coupon != null) {
            String couponFinalAmount;
            if (coupon.getDiscountType().equals("PERCENT")) {
                couponFinalAmount = f.format((coupon.getDiscount().doubleValue() / 100.0d) * totalAmount.doubleValue());
            } else if (coupon.getDiscountType().equals("FLAT")) {
                // A FLAT discount is used as is, capped at the total.
                couponFinalAmount = f.format(Math.min(coupon.getDiscount().doubleValue(), totalAmount.doubleValue()));
            } else {
                // An unknown discount type clears any applied coupon and shows a failure toast,
                // leaving the final amount equal to the total.
                removeCoupon(ctx);
                AppUtils.showStyledToast(ctx, ctx.getResources().getString(R.string.failed_to_apply_coupon));
                return;
            }
            // couponFinalAmount holds the discount, not the final amount, already rounded to
            // cents. Example: FLAT 50 on a total of 30 gives "30.00", a discount of 30.0 and a
            // final amount of 0.0.
            couponDiscount = Double.valueOf(Double.parseDouble(couponFinalAmount));
            finalAmount = Double.valueOf(totalAmount.doubleValue() - couponDiscount.doubleValue());
            refreshAmountTexts(ctx);
            // couponAdapter is set in onCreateView, so this step needs the dialog's view to exist.
            couponAdapter.setSelectedPosition(position);
        }
    }

    /**
     * Resets to no coupon: an empty Coupon, zero discount, a final amount equal to the total, and
     * row -1 so that no row is marked.
     */
    public static void removeCoupon(Context ctx) {
        selectedCoupon = new Coupon();
        couponDiscount = Double.valueOf(0.0d);
        finalAmount = totalAmount;
        refreshAmountTexts(ctx);
        couponAdapter.setSelectedPosition(-1);
    }

    /**
     * Uses the same label format as onCreateView, so the initial and updated texts read alike.
     */
    private static void refreshAmountTexts(Context ctx) {
        totalAmountText.setText(ctx.getResources().getString(R.string.total_amount_to_pay) + " : " + AppUtils.getCurrencySymbol(ctx) + "  " + totalAmount);
        couponDiscountText.setText(ctx.getResources().getString(R.string.coupon_discount) + " : " + AppUtils.getCurrencySymbol(ctx) + "  " + couponDiscount);
        finalAmountText.setText(ctx.getResources().getString(R.string.final_amt_pay) + " : " + AppUtils.getCurrencySymbol(ctx) + "  " + finalAmount);
    }
}
