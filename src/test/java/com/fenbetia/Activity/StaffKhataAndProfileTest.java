/*
 * Robolectric tests of three drawer screens opened from the main screen through Drawer.open: the
 * sales person list with its add popup, the khata ledger that finds a customer's credit sales by
 * mobile, exports them as CSV and records a payment, and the store profile that saves the return
 * policy and offers the store URL. Each test signs in, passes the licence check and gets the main
 * screen from Drawer.catalogue; Drawer's helpers supply popups, waits and confirmations.
 */
package com.fenbetia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbetia.view.Drawer;
import com.galla.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.model.SalesOrder;
import app.util.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class StaffKhataAndProfileTest {

    private Shop shop;
    private ActivityContent main;

    @Before
    public void open() throws Exception {
        shop = new Shop().signedIn().licensed();
        main = Drawer.catalogue();
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Scrolls first because a RecyclerView only creates holders for rows it shows; the wait ends
     * once the holder for that position exists.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Drawer.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void salesPersonsAreListedAndAdded() {
        SalesPersonFragment persons = Drawer.open(main, m -> m.onSalesPersonPressed(null));
        RecyclerView list = persons.getView().findViewById(R.id.sales_person_recycler_view);
        // The server starts with two sales persons, ravi second.
        Drawer.until(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(text(row(list, 1), R.id.name).endsWith("ravi"));

        persons.getView().findViewById(R.id.create_sales_person).performClick();
        View popup = Drawer.popup();
        ((EditText) popup.findViewById(R.id.userName)).setText("meera");
        ((EditText) popup.findViewById(R.id.userPwd)).setText("meera123");
        popup.findViewById(R.id.create_sales_person).performClick();
        // The list grows to three once the server accepts the new person, who gets the Market Road
        // location.
        Drawer.until(() -> list.getAdapter().getItemCount() == 3);

        assertEquals("Sales person meera added.", Shop.toast());
        assertTrue(text(row(list, 2), R.id.name).endsWith("meera"));
        assertTrue(text(row(list, 2), R.id.location).endsWith("Market Road"));
    }

    @Test
    public void theKhataShowsACustomersLedgerExportsItAndTakesAPayment() throws Exception {
        // A cash bill for two teas becomes a credit sale of 200 for mobile 9822222222 before it is
        // sold.
        SalesOrder onCredit = Drawer.bill(shop.context, "CASH", "8901000000017", 2.0);
        onCredit.setCustomerPhone("9822222222");
        onCredit.setCreditAmount(200.0);
        Drawer.sell(shop.context, onCredit);
        PendingSalesFragment khata = Drawer.open(main, m -> m.onKhataPressed(null));
        RecyclerView list = khata.getView().findViewById(R.id.pending_sales_recycler_view);
        ((EditText) khata.getView().findViewById(R.id.customerMobileNumber)).setText("9822222222");
        khata.getView().findViewById(R.id.btnSearch).performClick();
        // The wait checks both the count and the first row's invoice, CM00001, so it does not pass
        // on a stale list.
        Drawer.until(() -> list.getAdapter().getItemCount() == 1 && text(row(list, 0), R.id.invoice_num).contains("Invoice CM00001"));
        assertTrue(text(khata.getView(), R.id.totalCreditAmount), text(khata.getView(), R.id.totalCreditAmount).endsWith("200.00"));

        // Storage permissions are granted up front so the export skips the request and only needs
        // its confirmation.
        shadowOf((Application) shop.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        khata.getView().findViewById(R.id.csv_converter).performClick();
        Shop.settle();
        Drawer.confirm();
        String saved = Shop.toast();
        // The file path is whatever follows " at " in the toast; a toast without it would yield a
        // path taken from index 3.
        List<String> csv = Files.readAllLines(new File(saved.substring(saved.indexOf(" at ") + 4)).toPath());
        // Three lines, the last one the credit sale with its mobile, invoice and amount.
        assertEquals(3, csv.size());
        assertTrue(csv.get(2), csv.get(2).contains("9822222222") && csv.get(2).contains("CM00001") && csv.get(2).contains("200"));

        khata.getView().findViewById(R.id.updatePaymentButton).performClick();
        // Saving with no amount entered is refused and leaves the total at 200.00; the wait is for
        // any toast other than the export one.
        Drawer.popup().findViewById(R.id.updatePaymentButton).performClick();
        Drawer.until(() -> !saved.equals(Shop.toast()));
        assertTrue(Shop.toast(), Shop.toast().startsWith("Enter an amount"));
        assertTrue(text(khata.getView(), R.id.totalCreditAmount), text(khata.getView(), R.id.totalCreditAmount).endsWith("200.00"));

        khata.getView().findViewById(R.id.updatePaymentButton).performClick();
        View popup = Drawer.popup();
        ((EditText) popup.findViewById(R.id.paidCredAmount)).setText("50");
        popup.findViewById(R.id.updatePaymentButton).performClick();
        // Paying 50 adds the payment as a second ledger entry and brings the total to 150.00, that
        // is 200 − 50.
        Drawer.until(() -> list.getAdapter().getItemCount() == 2);

        assertEquals("Payment updated", Shop.toast());
        assertTrue(text(khata.getView(), R.id.totalCreditAmount), text(khata.getView(), R.id.totalCreditAmount).endsWith("150.00"));
    }

    @Test
    public void theStoreProfileSavesASettingAndOffersTheStoreUrl() throws Exception {
        // The app's own drawable is copied into the cache to serve as the logo file; the profile
        // image counts as loaded once its drawable is set.
        File logo = new File(shop.context.getCacheDir(), "logo.png");
        Files.write(logo.toPath(), Files.readAllBytes(new File("src/main/res/drawable/fete_logo_v6.png").toPath()));
        // The path is put into the configs of the user object returned by getUser, without a
        // setUser call.
        PrefsStore.getUser(shop.context).getJSONObject("configs").put("company_logo", logo.getPath());
        UserProfileFragment profile = Drawer.open(main, m -> m.onUserSettingButtonPressed(null));
        Drawer.until(() -> ((ImageView) profile.getView().findViewById(R.id.store_image)).getDrawable() != null);
        assertNotNull(((ImageView) profile.getView().findViewById(R.id.store_image)).getDrawable());

        profile.getView().findViewById(R.id.editReturnPolicyButton).performClick();
        View popup = Drawer.popup();
        ((EditText) popup.findViewById(R.id.editPopUpBox)).setText("Exchange within 3 days.");
        // Saving the popup updates the shown policy and the user's configs.return_policy, and
        // announces it with a toast.
        popup.findViewById(R.id.saveButton).performClick();
        Drawer.until(() -> "Profile updated".equals(Shop.toast()));
        assertEquals("Profile updated", Shop.toast());
        assertEquals("Exchange within 3 days.", text(profile.getView(), R.id.editReturnPolicy));
        assertEquals("Exchange within 3 days.", PrefsStore.getUser(shop.context).getJSONObject("configs").getString("return_policy"));

        profile.getView().findViewById(R.id.online_url).performClick();
        // Item 0 of the URL dialog copies the server URL to the clipboard.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) shop.context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shop.server.url(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        profile.getView().findViewById(R.id.online_url).performClick();
        // Item 1 starts an ACTION_VIEW intent on the same URL, recorded as main's next started
        // activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(shop.server.url(), browser.getDataString());
    }
}
