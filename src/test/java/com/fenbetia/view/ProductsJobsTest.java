/*
 * Robolectric tests for the products screen, which open() reaches through the drawer. They cover
 * listing and a delayed search, adding a product with a generated barcode, refusing a barcode
 * already in the catalogue, editing, and handing counted lines to billing. Add and edit forms are
 * read from the application's latest popup window. syncRequests() counts sync requests for the POS
 * account, and tests compare it before and after a save to show exactly one sync was asked.
 */
package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.Shop;
import com.galla.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;

import app.database.ProductStore;
import app.model.Order;
import app.model.SalesOrder;

@RunWith(RobolectricTestRunner.class)
public class ProductsJobsTest {

    private Shop shop;
    private ActivityContent main;
    /**
     * The products fragment's view captured in open(); every list and button lookup goes through
     * it.
     */
    private View screen;

    @Before
    public void open() throws Exception {
        shop = new Shop().signedIn().licensed();
        main = Drawer.catalogue();
        main.onProductButtonPressed(null);
        Shop.settle();
        screen = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout).getView();
    }

    /** The screen keeps its popup in a static field: one left open would outlive this test's window. */
    @After
    public void close() throws Exception {
        if (popupWindow() != null) {
            popupWindow().dismiss();
        }
        shop.close();
    }

    /**
     * Measures and lays out on each call, so holders are bound for whatever the adapter holds
     * right then.
     */
    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private int syncRequests() {
        // The status is null while no sync has been asked for, which is counted as 0.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(new Account("POS", shop.context.getString(R.string.sync_account_type)),
                shop.context.getString(R.string.sync_authority));
        return status == null ? 0 : status.syncRequests;
    }

    private static android.widget.PopupWindow popupWindow() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static View popup() {
        return popupWindow().getContentView();
    }

    private static void type(View popup, int id, String text) {
        ((EditText) popup.findViewById(id)).setText(text);
    }

    @Test
    public void theListShowsTheCatalogueAndASearchFiltersItAfterThePause() {
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Tea 250g", ((TextView) row(0).findViewById(R.id.name)).getText().toString());

        ((EditText) screen.findViewById(R.id.searchBar)).setText("chips");
        // The search waits for a pause. At 200 ms after typing the list still has 5 items; at 400
        // ms it is filtered to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(5, list().getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Salted Chips 90g", ((TextView) row(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aNewProductGetsAFreeBarcodeIsSavedAndASyncIsAsked() {
        int asked = syncRequests();
        screen.findViewById(R.id.addInventory).performClick();
        View popup = popup();
        popup.findViewById(R.id.barcodeGenerateIcon).performClick();
        // The generated barcode arrives with a toast, so the test waits for that message before
        // reading the 8-character field.
        Shop.idleUntil(() -> shop.context.getString(R.string.barcode_generated_msg).equals(toastOrNull()));
        String barcode = ((EditText) popup.findViewById(R.id.prdBarcode)).getText().toString();
        assertEquals(8, barcode.length());

        type(popup, R.id.prdName, "Green Tea 100g");
        type(popup, R.id.prdCostPrice, "80");
        type(popup, R.id.prdMrp, "112");
        type(popup, R.id.prdHsnCode, "0902");
        type(popup, R.id.prdInventory, "12");
        ((Spinner) popup.findViewById(R.id.toolbar_tax_spinner_prdct_add)).setSelection(1);
        ((Spinner) popup.findViewById(R.id.toolbar_category_spinner_prdct_add)).setSelection(1);
        ((Spinner) popup.findViewById(R.id.prdUnit)).setSelection(4);
        popup.findViewById(R.id.save_new_product).performClick();

        assertEquals(100.0, ProductStore.getProductByBarcode(shop.context, barcode).getSubtotal(), 0.001);
        // Field names on the pending record stand for other values. getEmail holds the name,
        // getNote the barcode and getGrandTotal the inventory 12. Tax and category at spinner
        // position 1 store 2, and unit position 4 stores Pack.
        Order pending = ProductStore.getPendingProducts(shop.context).get(0);
        assertEquals("Green Tea 100g", pending.getEmail());
        assertEquals(barcode, pending.getNote());
        assertEquals(12.0, pending.getGrandTotal(), 0.001);
        assertEquals(Integer.valueOf(2), pending.getCount());
        assertEquals(Integer.valueOf(2), pending.getStatusCode());
        assertEquals("Pack", pending.getChannel());
        // Saving asks for exactly one sync and adds the product to the list, which now has 6
        // items.
        assertEquals(asked + 1, syncRequests());
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void aBarcodeTheCatalogueHoldsIsRefused() {
        screen.findViewById(R.id.addInventory).performClick();
        View popup = popup();
        type(popup, R.id.prdName, "Tea again");
        type(popup, R.id.prdBarcode, "8901000000017");
        type(popup, R.id.prdCostPrice, "80");
        type(popup, R.id.prdMrp, "120");
        type(popup, R.id.prdInventory, "1");
        popup.findViewById(R.id.save_new_product).performClick();

        // The refusal toast names the duplicate barcode. The existing tea product and the count of
        // 5 are left as they were.
        assertTrue(Shop.toast().contains("8901000000017"));
        assertEquals("Tea 250g", ProductStore.getProductByBarcode(shop.context, "8901000000017").getEmail());
        assertEquals(5, ProductStore.getProducts(shop.context).size());
    }

    @Test
    public void anEditKeepsItsTaxCategoryAndUnitAndAsksForASync() {
        int asked = syncRequests();
        // Row 3 is the chips product. The form opens prefilled, with tax and category spinners at
        // position 1.
        row(3).findViewById(R.id.editProduct).performClick();
        View popup = popup();
        Spinner tax = popup.findViewById(R.id.toolbar_tax_spinner_prdct_add);
        Spinner category = popup.findViewById(R.id.toolbar_category_spinner_prdct_add);
        assertEquals("Salted Chips 90g", ((EditText) popup.findViewById(R.id.prdName)).getText().toString());
        assertEquals("22.0", ((EditText) popup.findViewById(R.id.prdCostPrice)).getText().toString());
        assertEquals(1, tax.getSelectedItemPosition());
        assertEquals(1, category.getSelectedItemPosition());
        type(popup, R.id.prdName, "Salted Chips 100g");
        type(popup, R.id.prdCostPrice, "25");
        type(popup, R.id.prdMrp, "31.5");
        // Position 0 on tax and category stores 1, as the count and status code checks below show.
        // Unit position 1 stores KG.
        tax.setSelection(0);
        category.setSelection(0);
        ((Spinner) popup.findViewById(R.id.prdUnit)).setSelection(1);
        popup.findViewById(R.id.save_new_product).performClick();

        assertEquals(30.0, ProductStore.getProductByBarcode(shop.context, "8901000000048").getSubtotal(), 0.001);
        Order saved = ProductStore.getPendingProducts(shop.context).get(0);
        assertEquals("Salted Chips 100g", saved.getEmail());
        // getTax holds the new MRP 31.5. The inventory, not typed here, comes out as 5.0, and the
        // HSN 2005 kept from the prefilled form is stored as getCustomerName.
        assertEquals(31.5, saved.getTax(), 0.001);
        assertEquals(5.0, saved.getGrandTotal(), 0.001);
        assertEquals(Integer.valueOf(1), saved.getCount());
        assertEquals(Integer.valueOf(1), saved.getStatusCode());
        assertEquals("KG", saved.getChannel());
        assertEquals("2005", saved.getCustomerName());
        assertEquals(asked + 1, syncRequests());
        // The row shows the new name, and reopening the edit form shows the saved HSN, cost and
        // unit.
        assertEquals("Salted Chips 100g", ((TextView) row(3).findViewById(R.id.name)).getText().toString());
        row(3).findViewById(R.id.editProduct).performClick();
        assertEquals("2005", ((EditText) popup().findViewById(R.id.prdHsnCode)).getText().toString());
        assertEquals("25.0", ((EditText) popup().findViewById(R.id.prdCostPrice)).getText().toString());
        assertEquals("KG", ((Spinner) popup().findViewById(R.id.prdUnit)).getSelectedItem());
    }

    @Test
    public void aQuickBillHandsTheCountedLinesToBilling() {
        // Row 0 is added and raised to 2 and row 3 is added once. Billing then receives TYPE
        // Add_TO_CART with 2 lines and a total quantity of 3.
        row(0).findViewById(R.id.add_item_to_cart).performClick();
        row(0).findViewById(R.id.cart_add_product_qty_btn_image_view).performClick();
        row(3).findViewById(R.id.add_item_to_cart).performClick();
        assertEquals("2", ((TextView) row(0).findViewById(R.id.cart_product_qty_text_view)).getText().toString());
        screen.findViewById(R.id.addToBill).performClick();
        Shop.settle();

        BillingFragment billing = (BillingFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals("Add_TO_CART", billing.getArguments().getString("TYPE"));
        SalesOrder order = (SalesOrder) billing.getArguments().getSerializable("order");
        assertEquals(2, order.getCartItems().size());
        assertEquals(3.0, order.getTotalQuantity(), 0.001);
    }

    /**
     * Returns null while no toast exists, so a wait predicate can poll without calling Shop.toast
     * too early.
     */
    private static String toastOrNull() {
        return org.robolectric.shadows.ShadowToast.getLatestToast() == null ? null : Shop.toast();
    }
}
