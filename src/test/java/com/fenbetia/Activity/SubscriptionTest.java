/*
 * Tests the plans that PaymentActivity shows when the licence gate is closed, and the payment
 * screens of the drawer on a licensed main screen. A successful purchase follows one order:
 * payNextOrder, the click, payOnTheServer marking the server's newest order paid, then a wait for
 * the success fragment or dialog. Without payNextOrder the same click ends in a failure toast.
 * Waits go through Shop.idleUntil, and waitFor asserts the condition again so a wait that runs out
 * fails at that point.
 */
package com.fenbetia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;
import com.paytm.pgsdk.PaytmPGService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

/** The plans behind the licence gate, and the payment screens of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private Shop shop;

    @Before
    public void open() throws Exception {
        shop = new Shop();
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    /** The plan screen as the closed gate opens it. */
    private PaymentActivity plansFromTheGate() throws Exception {
        // A signed-in but unlicensed user makes ActivityContent start PaymentActivity during
        // setup, and that very intent builds the plan screen; waiting for a holder at position 1
        // ensures at least two plans are loaded and laid out before buy is called.
        shop.signedIn();
        ActivityContent main = Robolectric.buildActivity(ActivityContent.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
        PaymentActivity plans = Robolectric.buildActivity(PaymentActivity.class, next).setup().get();
        RecyclerView list = plans.findViewById(R.id.plan_recycler_view);
        Shop.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        return plans;
    }

    private static void buy(PaymentActivity plans, int position) {
        RecyclerView list = plans.findViewById(R.id.plan_recycler_view);
        // The holder is null when its row is not laid out, so callers wait for the list before
        // clicking its Buy Now button.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.buyNow).performClick();
    }

    /** Waits, the app's looper held, until the stand-in has made the order; the test then sets it paid. */
    private String payOnTheServer() throws Exception {
        // Polls for at most 500 sleeps of 10 ms, about five seconds; sleeping instead of idling
        // means no main-looper work runs meanwhile, so the app reacts only after markPaid has run.
        for (int i = 0; i < 500 && shop.server.lastOrder() == null; i++) {
            Thread.sleep(10);
        }
        String order = shop.server.lastOrder();
        shop.server.markPaid(order);
        return order;
    }

    private ActivityContent mainScreen() throws Exception {
        // Licensed, so the gate lets ActivityContent stay; one idle runs the tasks already posted
        // by setup.
        shop.signedIn().licensed();
        ActivityContent main = Robolectric.buildActivity(ActivityContent.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void waitFor(BooleanSupplier condition) {
        Shop.idleUntil(condition);
        // The condition is checked once more after the wait, so the test fails here if it never
        // became true.
        assertTrue(condition.getAsBoolean());
    }

    /** Presses View on the payment history and waits until its answer is shown (the loader is down). */
    private static void view(ActivityContent main) {
        main.findViewById(R.id.view_payment_history_btn).performClick();
        // The loader is the application's latest popup window, and the answer counts as shown once
        // that popup is no longer showing.
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** Picks a day in the date field's picker. */
    private static void pick(ActivityContent main, int field, int year, int month, int day) {
        main.findViewById(field).performClick();
        // The field's click opens a DatePickerDialog, taken as the latest dialog; months are
        // zero-based, so month 11, day 31 is the last day of the year.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling runs the work that the positive button posts, so the field holds the date
        // before the next step.
        Shop.settle();
    }

    @Test
    public void aPaidPlanShowsOnTheSuccessPage() throws Exception {
        PaymentActivity plans = plansFromTheGate();
        // Position 0 holds the Basic plan, so buying position 1 gives the Pro plan checked below.
        assertEquals("Basic", ((TextView) ((RecyclerView) plans.findViewById(R.id.plan_recycler_view))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
        // Without this call the purchase ends in the Txn Failure toast, as
        // anUnpaidPaymentLeavesTheGateClosed shows.
        PaytmPGService.payNextOrder();
        buy(plans, 1);
        String order = payOnTheServer();
        waitFor(() -> plans.getSupportFragmentManager().findFragmentByTag("PaymentSuccess") != null);

        // Each field shows a label before its value, so only the endings are compared.
        assertTrue(((TextView) plans.findViewById(R.id.order_id)).getText().toString().endsWith(order));
        assertTrue(((TextView) plans.findViewById(R.id.order_plan_type)).getText().toString().endsWith("Pro"));
        assertTrue(((TextView) plans.findViewById(R.id.order_days)).getText().toString().endsWith("30"));
        // The success page's button starts ActivityContent again.
        plans.findViewById(R.id.go_to_login_page).performClick();
        assertEquals(ActivityContent.class.getName(), shadowOf(plans).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aYearlyPlanPaysForAYear() throws Exception {
        PaymentActivity plans = plansFromTheGate();
        ((RecyclerView) plans.findViewById(R.id.plan_recycler_view)).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.planSwitch).performClick();
        PaytmPGService.payNextOrder();
        buy(plans, 1);
        payOnTheServer();
        waitFor(() -> plans.getSupportFragmentManager().findFragmentByTag("PaymentSuccess") != null);

        assertTrue(((TextView) plans.findViewById(R.id.order_days)).getText().toString().endsWith("365"));
        assertTrue(((TextView) plans.findViewById(R.id.order_end_date)).getText().toString()
                .endsWith(LocalDate.now().plusDays(365).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
    }

    @Test
    public void anUnpaidPaymentLeavesTheGateClosed() throws Exception {
        PaymentActivity plans = plansFromTheGate();
        // payNextOrder is not called here, so the payment fails and the order stays unpaid.
        buy(plans, 0);
        waitFor(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Txn Failure", Shop.toast());
        assertNull(plans.getSupportFragmentManager().findFragmentByTag("PaymentSuccess"));
        assertFalse(plans.isFinishing());
        // A fresh main screen still redirects to the plans, which shows that the failed payment
        // granted no licence.
        ActivityContent main = Robolectric.buildActivity(ActivityContent.class).setup().get();
        assertEquals(PaymentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDuesArePaidFromThePaymentHistory() throws Exception {
        ActivityContent main = mainScreen();
        // The drawer's handler is called directly with a null view; the pay button exists and is
        // enabled only after the dues have loaded.
        main.onMenuPaymentPressed(null);
        Shop.idleUntil(() -> main.findViewById(R.id.pay_btn) != null && main.findViewById(R.id.pay_btn).isEnabled());
        Button pay = main.findViewById(R.id.pay_btn);
        // The label shows the dues as a double, so 999 reads 999.0.
        assertEquals("Pay 999.0", pay.getText().toString());
        PaytmPGService.payNextOrder();
        pay.performClick();
        String order = payOnTheServer();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the order the server created, so the same id is expected.
        assertEquals("Payment for order " + order + " received.", shadowOf(thanks).getMessage().toString());

        TableLayout history = main.findViewById(R.id.payment_history_list_table_layout);
        main.findViewById(R.id.view_payment_history_btn).performClick();
        // The history table fills asynchronously, and its first row is the order just paid, with
        // status Success.
        waitFor(() -> history.getChildCount() > 0);
        assertEquals(order, ((TextView) history.getChildAt(0).findViewById(R.id.transaction_history_id)).getText().toString());
        assertEquals("Success", ((TextView) history.getChildAt(0).findViewById(R.id.transaction_history_status)).getText().toString());
    }

    @Test
    public void eachRangeShowsItsOwnPayments() throws Exception {
        ActivityContent main = mainScreen();
        main.onMenuPaymentPressed(null);
        Shop.idleUntil(() -> main.findViewById(R.id.pay_btn) != null && main.findViewById(R.id.pay_btn).isEnabled());
        main.findViewById(R.id.pay_btn).performClick();
        // Without payNextOrder the pay click fails with a toast, leaving one failed payment in the
        // history.
        waitFor(() -> "Transaction failed!".equals(Shop.toast()));
        TableLayout history = main.findViewById(R.id.payment_history_list_table_layout);
        view(main);
        // Pressing View twice must still give one row, so a repeated query replaces the rows
        // rather than adding to them.
        view(main);
        assertEquals(1, history.getChildCount());

        // A range over 2023 leaves out today's failed payment, so the table empties and the
        // no-record message shows.
        pick(main, R.id.payment_history_start_date_edit_text, 2023, 0, 1);
        pick(main, R.id.payment_history_end_date_edit_text, 2023, 11, 31);
        view(main);
        assertEquals(0, history.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_record_message).getVisibility());
    }

    @Test
    public void thePaymentListShowsTheOrdersAndMakesAPayment() throws Exception {
        ActivityContent main = mainScreen();
        JSONObject[] made = new JSONObject[1];
        // The app's own ApiRequest, with the main screen as context, creates a pending order on
        // the server; the one-element array carries the answer out of the callback.
        new app.network.ApiRequest(main, "api/paymentapi/pretransaction", "POST", new JSONObject().put("unqstorecode", "CM1001"),
                new app.network.JsonCallback() {
                    @Override
                    public void onResponse(JSONObject result) {
                        made[0] = result;
                    }
                });
        waitFor(() -> made[0] != null);
        main.onPaymentHistoryPressed(null);
        waitFor(() -> main.findViewById(R.id.orderId) != null);

        // The row joins the order_id string, two spaces and a hash with the ORDER_ID the server
        // returned.
        assertEquals(main.getString(R.string.order_id) + "  #" + made[0].getString("ORDER_ID"),
                ((TextView) main.findViewById(R.id.orderId)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.orderStatus)).getText().toString().endsWith("PENDING"));
        // make_payment starts PaymentActivity and finishes the main screen.
        main.findViewById(R.id.make_payment).performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
