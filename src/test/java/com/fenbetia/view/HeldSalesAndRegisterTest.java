/*
 * Robolectric tests drive the held-sales screen and the cash register screen from the catalogue
 * activity. Each test opens a signed-in, licensed Shop and closes it afterwards. Held sales are
 * saved straight to the database with status HOLD, then listed, printed, removed and continued
 * into billing. The register tests type counts into denomination rows, read the till totals the
 * screen computes, and save through an alert dialog whose message `saved` returns and dismisses.
 */
package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.Shop;
import com.galla.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Consumer;

import app.database.SaleDao;
import app.model.SalesOrder;

@RunWith(RobolectricTestRunner.class)
public class HeldSalesAndRegisterTest {

    /**
     * Opened in open() and closed in close(); its context is the one every DAO call and bill
     * helper uses.
     */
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

    /**
     * Builds a bill from alternating barcode and quantity arguments, marks it HOLD under the
     * customer name SALE and saves it so the held-sales list loads it; the returned order gives
     * tests its order number.
     */
    private SalesOrder hold(Object... barcodeAndQty) {
        SalesOrder sale = Drawer.bill(shop.context, "CASH", barcodeAndQty);
        sale.setCustomerName("SALE");
        sale.setStatus("HOLD");
        SaleDao.saveSale(shop.context, sale);
        return sale;
    }

    /**
     * findViewHolderForAdapterPosition stays null until the recycler has bound that position, so
     * this waits for the holder before returning its item view.
     */
    private static View row(RecyclerView list, int position) {
        Drawer.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void heldSalesAreListedPrintedDeletedAndContinued() throws Exception {
        SalesOrder tea = hold("8901000000017", 2.0);
        SalesOrder chips = hold("8901000000031", 3.0, "8901000000017", 1.0);
        Drawer.printer(shop.context, "3");
        SuspendedSalesFragment held = Drawer.open(main, m -> m.onMenuSuspendedSalesPressed(null));
        RecyclerView list = held.getView().findViewById(R.id.suspended_sales_recycler_view);
        // Two held sales give two adapter items and also two child rows in the table container.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, ((ViewGroup) held.getView().findViewById(R.id.table_content_container)).getChildCount());
        assertEquals("Tea 250g", ((TextView) row(list, 0).findViewById(R.id.totalItems)).getText().toString());

        row(list, 0).findViewById(R.id.printSale).performClick();
        // Printing asks for confirmation first, so the printed text is only checked after
        // confirming.
        Drawer.confirm();
        // The printed text doubles as the failure message, so a mismatch shows what was actually
        // printed.
        assertTrue(qa.PrinterServiceManager.printed.toString(), qa.PrinterServiceManager.printed.toString().contains("Tea 250g"));

        // Removing the first row deletes the tea sale from the database and leaves only the chips
        // sale in the adapter.
        row(list, 0).findViewById(R.id.removeSale).performClick();
        assertNull(SaleDao.getSaleById(shop.context, tea.getOrderNumber()));
        assertEquals(1, list.getAdapter().getItemCount());

        // Continuing the last held sale opens BillingFragment in frameLayout. Its cart gets the
        // chips sale's two lines and keeps that sale's order number as the hold order id.
        row(list, 0).findViewById(R.id.continueSale).performClick();
        Shop.settle();
        BillingFragment billing = (BillingFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals(2, billing.cart.getCartItems().size());
        assertEquals(chips.getOrderNumber(), billing.cart.getHoldOrderId());
    }

    /**
     * Opens the register through the given menu action, then waits until the denomination
     * container exists, since `count` reads its rows.
     */
    private OpenCloseRegisterFragment register(Consumer<ActivityContent> entry) {
        OpenCloseRegisterFragment register = Drawer.open(main, entry);
        Drawer.until(() -> main.findViewById(R.id.denomination_container) != null);
        return register;
    }

    /**
     * Returns the quantity field of one denomination row, indexed by its position in the
     * container.
     */
    private static EditText count(OpenCloseRegisterFragment register, int row) {
        return (EditText) ((ViewGroup) register.getView().findViewById(R.id.denomination_container)).getChildAt(row).findViewById(R.id.denomination_qty);
    }

    /**
     * Clicks save, waits until an alert dialog is showing, reads its message and dismisses it so
     * the next call sees a fresh dialog.
     */
    private static String saved(OpenCloseRegisterFragment register) {
        register.getView().findViewById(R.id.btn_save).performClick();
        Drawer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    @Test
    public void theRegisterIsOpenedAndClosedWithTheCountedCash() {
        OpenCloseRegisterFragment register = register(m -> m.onMenuOpenRegister(null));
        // 2 in row 3 and 1 in row 4 give 250. Row 4 alone counts 50 in the next test, so row 3
        // counts 100: 2×100 + 1×50 = 250.
        count(register, 3).setText("2");
        count(register, 4).setText("1");
        assertEquals("250", ((TextView) register.getView().findViewById(R.id.opening_till_total_view)).getText().toString());
        assertEquals("Opening till of 250 saved.", saved(register));

        register = register(m -> m.onMenuCloseRegister(null));
        // A single count in row 0 makes the closing total 2000.
        count(register, 0).setText("1");
        assertEquals("2000", ((TextView) register.getView().findViewById(R.id.closing_till_total_view)).getText().toString());
        assertEquals("Closing till of 2000 saved.", saved(register));

        // On reopening, the saved counts and both totals come back. The wait covers counts that
        // are filled in after the screen appears.
        OpenCloseRegisterFragment reopened = register(m -> m.onMenuOpenRegister(null));
        Drawer.until(() -> count(reopened, 3).getText().toString().equals("2"));
        assertEquals("1", count(reopened, 4).getText().toString());
        assertEquals("250", ((TextView) reopened.getView().findViewById(R.id.opening_till_total_view)).getText().toString());
        assertEquals("2000", ((TextView) reopened.getView().findViewById(R.id.closing_till_total_view)).getText().toString());
    }

    /**
     * Waits until the Drawer popup is no longer attached before reading the opening total, so the
     * value read is the settled one.
     */
    private static String opening(OpenCloseRegisterFragment register) {
        Drawer.until(() -> !Drawer.popup().isAttachedToWindow());
        return ((TextView) register.getView().findViewById(R.id.opening_till_total_view)).getText().toString();
    }

    @Test
    public void theRegisterCountsFromZeroWhenItComesBack() {
        OpenCloseRegisterFragment register = register(m -> m.onMenuOpenRegister(null));
        // 3 is typed into row 6 and then the screen is left. After coming back, only 1 in row 4
        // counts, so the total is 50: the earlier entry is not carried over.
        opening(register);
        count(register, 6).setText("3");
        // The replacement is added to the back stack so popBackStack can bring the register back;
        // settle runs each transaction.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, new Fragment()).addToBackStack(null).commit();
        Shop.settle();
        main.getSupportFragmentManager().popBackStack();
        Shop.settle();
        opening(register);
        count(register, 4).setText("1");
        assertEquals("50", opening(register));
    }

    @Test
    public void theRegisterIsSavedWhenTheScreenIsLeftBeforeTheAnswer() {
        OpenCloseRegisterFragment register = register(m -> m.onMenuOpenRegister(null));
        opening(register);
        count(register, 3).setText("2");
        // The screen is replaced with commitNow right after save, before any dialog appears. The
        // save still completes and reports 2×100 = 200.
        register.getView().findViewById(R.id.btn_save).performClick();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, new Fragment()).commitNow();
        Drawer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Opening till of 200 saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
