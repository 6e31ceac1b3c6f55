package com.fenbetia.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.ActivityPrinterConfig;
import com.fenbetia.Activity.Shop;
import com.galla.app.R;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.database.ProductStore;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.PrefsStore;

/**
 * The main screen as a signed-in, licensed user finds it, a drawer entry's screen opened in it,
 * and the shop's state the screens start from: the store's products on the device, sales made.
 */
public final class Drawer {

    /** Presses a drawer entry and returns the screen it loads into the frame. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(ActivityContent main, Consumer<ActivityContent> entry) {
        entry.accept(main);
        Shop.settle();
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * Runs the main looper in steps of 10 ms of its clock, and lets the stand-in answer, until the
     * condition holds (10 s at most). Requests made from a screen go out only as the clock moves.
     */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Saves the printer (brand "3" the built-in text printer, "usb" the USB one) as a fresh start finds it. */
    public static void printer(Context context, String brand) throws Exception {
        PrefsStore.setPrinter(context, new JSONObject().put("logicalName", "Receipt printer").put("brand", brand));
        Field config = ActivityPrinterConfig.class.getDeclaredField("printerConfig");
        config.setAccessible(true);
        config.set(null, null);
        qa.PrinterServiceManager.printed.setLength(0);
        usbprinter.PrinterService.printed.setLength(0);
    }

    /** The content of the popup window shown last, or null. */
    public static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null ? null : popup.getContentView();
    }

    /** Presses the positive button of the dialog on screen. */
    public static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        Shop.settle();
    }

    /**
     * The main screen once POS settings' "sync products" has downloaded the store's catalogue
     * (store.json's products, categories and tax groups) from the stand-in, as a user does it, back
     * on a new sale.
     */
    public static ActivityContent catalogue() {
        ActivityContent main = Shop.openMain();
        PosSettingFragment settings = open(main, m -> m.onPosSettingButtonPressed(null));
        settings.getView().findViewById(R.id.syncProductsOnline).performClick();
        until(() -> "Products loaded".equals(Shop.toast()));
        ShadowToast.reset();
        open(main, m -> m.onMenuNewSalePressed(null));
        return main;
    }

    /** A bill of the given product quantities (by barcode), paid by the given type. */
    public static SalesOrder bill(Context context, String paymentType, Object... barcodeAndQty) {
        SalesOrder sale = new SalesOrder();
        for (int i = 0; i < barcodeAndQty.length; i += 2) {
            sale.addProduct(ProductStore.getProductByBarcode(context, (String) barcodeAndQty[i]), (Double) barcodeAndQty[i + 1]);
        }
        sale.setPaymentType(paymentType);
        sale.setCashAmount(sale.getGrandTotal());
        sale.setLocation("1");
        return sale;
    }

    /** Sends a bill to the store as the app's upload does (api/sales/create); returns the invoice number. */
    public static String sell(Context context, SalesOrder sale) {
        final JSONObject[] answer = new JSONObject[1];
        new ApiRequest(context, "api/sales/create", "POST", sale.toJson(), new JsonCallback() {
            @Override
            public void onResponse(JSONObject result) {
                answer[0] = result;
            }
        });
        Shop.idleUntil(() -> answer[0] != null);
        return answer[0].optString("invoice_num");
    }
}
