package com.fenbetia.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.ActivityPrinterConfig;
import com.fenbetia.Activity.Shop;
import com.galla.app.R;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import app.network.ApiRequest;
import app.network.JsonCallback;

/**
 * The billing screen as ActivityContent opens it behind a passed licence check, over the
 * catalogue a download leaves on the device (the stand-in's Tea, Sugar and Chips).
 */
final class Till {

    static final String TEA = "8901000000017", SUGAR = "8901000000024", CHIPS = "8901000000048";

    final Shop shop;
    final ActivityContent main;

    Till(Shop shop) throws Exception {
        this.shop = shop.signedIn().licensed();
        for (String name : new String[]{"printerConfig", "printerConnection"}) {
            Field field = ActivityPrinterConfig.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The billing screen keeps these in statics, which outlive a test's application.
        BillingFragment.creditBalance = 0.0;
        BillingFragment.popupView = null;
        for (String name : new String[]{"flatDiscount", "popupWindow"}) {
            Field field = BillingFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("flatDiscount") ? false : null);
        }
        main = Drawer.catalogue();
    }

    /** The billing screen opened with these arguments, as the screens that hand it a sale do. */
    void open(Bundle args) {
        BillingFragment billing = new BillingFragment();
        billing.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, billing).commit();
        Shop.settle();
    }

    BillingFragment billing() {
        return (BillingFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    View screen() {
        return billing().getView();
    }

    /** A barcode typed (or sent by a scanner wedge) into the scan field, ended with Enter. */
    void scan(String code) {
        enter(screen(), R.id.text_input_barcode_scanner, code);
    }

    /** The customer (and coupon) dialog that the checkout button opens. */
    View customerDialog() {
        click(screen(), R.id.order_checkout_btn);
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /** Checkout with the customer's phone ("" for none), up to the payment popup. */
    View checkout(String phone) {
        View dialog = customerDialog();
        type(dialog, R.id.customer_mobile, phone);
        click(dialog, R.id.sales_person_continue_btn);
        Shop.idleUntil(() -> BillingFragment.popupView != null && BillingFragment.popupView.findViewById(R.id.pay_by_cash_btn) != null);
        return BillingFragment.popupView;
    }

    /** What the system does with a sync the app asks for: one pass of the app's sync adapter. */
    void sync() throws Exception {
        Constructor<?> adapter = Class.forName("com.fenbetia.sync.SyncAdapter").getDeclaredConstructor(Context.class, boolean.class);
        adapter.setAccessible(true);
        ((AbstractThreadedSyncAdapter) adapter.newInstance(shop.context, false)).onPerformSync(null, new Bundle(), null, null, new SyncResult());
    }

    /** The stand-in's answer to a call made as the signed-in user. */
    JSONObject ask(String path, JSONObject body) {
        JSONObject[] answer = new JSONObject[1];
        new ApiRequest(shop.context, path, "POST", body, new JsonCallback() {
            @Override
            public void onResponse(JSONObject result) {
                answer[0] = result;
            }
        });
        Shop.idleUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** Text typed into a field and ended with Enter, as the invoice and barcode fields take it. */
    static void enter(View root, int id, String text) {
        EditText field = root.findViewById(id);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Shop.settle();
    }

    /** The popup shown last (the billing screen keeps one at a time). */
    static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window == null ? null : window.getContentView();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        Shop.settle();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

}
