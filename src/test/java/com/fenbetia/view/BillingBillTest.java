/*
 * Tests what follows a cart holding one scanned Tea line at the billing screen. Billing by cash
 * saves the sale, prints on a saved printer, empties the cart and requests one sync; with no saved
 * printer the printer settings open instead. Speak-out announces the bill, mailing needs a
 * customer, an empty cart is refused, and a held cart can be continued and billed. Till drives the
 * screen, the popups are read through the static BillingFragment.popupView, and
 * qa.PrinterServiceManager.printed collects the printed text.
 */
package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.fenbetia.Activity.ActivityPrinterConfig;
import com.fenbetia.Activity.Shop;
import com.galla.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import app.database.SaleDao;
import app.util.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class BillingBillTest {

    private Shop shop;
    private Till till;

    @Before
    public void open() throws Exception {
        shop = new Shop();
        till = new Till(shop);
        // printed is static, so it is emptied before each test to keep earlier prints out of the
        // check.
        qa.PrinterServiceManager.printed.setLength(0);
        till.scan(Till.TEA);
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    private int syncsAsked() {
        // The account type and authority come from the app's string resources, so the count is
        // read for the same pair the billing code asks to sync.
        return ShadowContentResolver.getStatus(new Account("POS", shop.context.getString(R.string.sync_account_type)),
                shop.context.getString(R.string.sync_authority)).syncRequests;
    }

    /** Cash at the billing screen's shortcut, up to the bill popup. */
    private View bill() {
        // pay_by_cash opens the cash popup, and its generate button replaces it with the bill
        // popup, which is returned.
        Till.click(till.screen(), R.id.pay_by_cash);
        Till.click(BillingFragment.popupView, R.id.btn_bill_generate_by_cash_text_view);
        return BillingFragment.popupView;
    }

    @Test
    public void theBillIsSavedPrintedOnTheSavedPrinterAndSynced() throws Exception {
        // A printer is saved first, so btn_print prints instead of opening the printer settings.
        PrefsStore.setPrinter(shop.context, new JSONObject().put("brand", "3").put("logicalName", "Acme Smart POS Inbuilt Printer"));
        // Earlier steps may already have requested syncs, so the count is taken before the bill,
        // and one bill must add exactly one.
        int asked = syncsAsked();
        Till.click(bill(), R.id.btn_print);

        // The printed text is also the failure message, so a failing check shows what was printed.
        assertTrue(qa.PrinterServiceManager.printed.toString(), qa.PrinterServiceManager.printed.toString().contains("Tea 250g"));
        assertEquals(1, SaleDao.getUnsyncedSales(shop.context).size());
        assertTrue(till.billing().cart.getCartItems().isEmpty());
        assertEquals(asked + 1, syncsAsked());

        till.sync();
        assertTrue(SaleDao.getUnsyncedSales(shop.context).isEmpty());
        JSONArray sales = till.ask("api/sales/fetchorders", new JSONObject().put("location", "1")).getJSONArray("data");
        assertEquals(1, sales.length());
        // The server holds one sale, paid at the single Tea line's 110.
        assertEquals(110.0, sales.getJSONObject(0).getDouble("payment_amount"), 0.01);
    }

    @Test
    public void withNoPrinterSavedThePrinterSettingsOpen() {
        Till.click(bill(), R.id.btn_print);

        Intent next = shadowOf(till.main).getNextStartedActivity();
        assertEquals(ActivityPrinterConfig.class.getName(), next.getComponent().getClassName());
        // The print extra tells the settings screen that it was opened for a print.
        assertTrue(next.getBooleanExtra("print", false));
    }

    @Test
    public void withSpeakOutOnTheBillIsAnnounced() throws Exception {
        PrefsStore.setSpeakOutValue(shop.context, "soundOn");
        bill();

        // speech is private, so reflection reads the fragment's TextToSpeech; the bill of 110 is
        // spoken with Rupees directly after the number.
        Field speech = BillingFragment.class.getDeclaredField("speech");
        speech.setAccessible(true);
        assertEquals("Bill Generated of 110Rupees", shadowOf((TextToSpeech) speech.get(till.billing())).getLastSpokenText());
    }

    @Test
    public void theBillIsMailedToTheAddressTyped() throws Exception {
        // checkout with a phone number gives the bill a customer, and its cash button leads to the
        // same bill popup.
        Till.click(till.checkout("9822222222"), R.id.pay_by_cash_btn);
        Till.click(BillingFragment.popupView, R.id.btn_bill_generate_by_cash_text_view);
        View bill = BillingFragment.popupView;
        till.sync();
        PrintStream console = System.out;
        ByteArrayOutputStream mailed = new ByteArrayOutputStream();
        // The mail is checked on the console, so System.out is captured and restored in finally
        // even when an assertion fails.
        System.setOut(new PrintStream(mailed, true));
        try {
            Till.click(bill, R.id.btn_send_email_sms);
            // With no address typed, sending is refused with the invalid email or number message.
            assertEquals(shop.context.getString(R.string.invalid_email_number_error_msg), Shop.toast());

            Till.type(bill, R.id.generate_bill_customer_email, "farhan@mail.test");
            Till.click(bill, R.id.btn_send_email_sms);
            Shop.idleUntil(() -> shop.context.getString(R.string.email_sent_msg).equals(Shop.toast()));
        } finally {
            System.setOut(console);
        }
        assertEquals(shop.context.getString(R.string.email_sent_msg), Shop.toast());
        // The console line names both the customer's phone number and the typed address.
        assertTrue(mailed.toString(), mailed.toString().contains("sent to 9822222222, farhan@mail.test"));
        assertTrue(till.billing().cart.getCartItems().isEmpty());
    }

    @Test
    public void withoutACustomerTheBillCannotBeMailed() {
        View bill = bill();
        Till.type(bill, R.id.generate_bill_customer_email, "farhan@mail.test");
        Till.click(bill, R.id.btn_send_email_sms);

        assertEquals(shop.context.getString(R.string.invalid_email_number_error_msg), Shop.toast());
        // Without a customer, sending is refused and the cart keeps its line.
        assertFalse(till.billing().cart.getCartItems().isEmpty());
    }

    @Test
    public void anEmptyCartIsNotBilled() {
        // Removes the only line, so both pay_by_cash and checkout meet an empty cart.
        till.billing().cart.removeItem(0);
        Till.click(till.screen(), R.id.pay_by_cash);
        assertEquals(shop.context.getString(R.string.empty_cart_msg), Shop.toast());
        Till.click(till.screen(), R.id.order_checkout_btn);
        assertEquals(shop.context.getString(R.string.empty_cart_msg), Shop.toast());

        assertTrue(SaleDao.getUnsyncedSales(shop.context).isEmpty());
        // Neither click opened a popup, so no bill popup is set.
        assertEquals(null, BillingFragment.popupView);
    }

    @Test
    public void aHeldCartIsContinuedAndBilled() {
        // Holding saves the cart as one held sale and empties the cart.
        Till.click(till.screen(), R.id.hold_cart_btn_image_view);
        assertEquals(shop.context.getString(R.string.on_hold_cart_sucess_msg), Shop.toast());
        assertTrue(till.billing().cart.getCartItems().isEmpty());
        assertEquals(1, SaleDao.getHoldSales(shop.context).size());

        android.os.Bundle args = new android.os.Bundle();
        // TYPE CONTINUE with the held order opens the billing screen on that order and refills the
        // cart.
        args.putString("TYPE", "CONTINUE");
        args.putSerializable("order", SaleDao.getHoldSales(shop.context).get(0));
        till.open(args);
        assertEquals("Tea 250g", till.billing().cart.getCartItems().get(0).getSlug());
        bill();

        // Billing the continued cart removes it from the held sales and saves it as one unsynced
        // sale.
        assertTrue(SaleDao.getHoldSales(shop.context).isEmpty());
        assertEquals(1, SaleDao.getUnsyncedSales(shop.context).size());
    }
}
