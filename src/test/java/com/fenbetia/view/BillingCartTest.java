/*
 * Tests the ways a product reaches the billing cart through Till: scanned barcodes with an
 * optional Q quantity suffix, search suggestions, the camera scanner, a category's product list, a
 * popup for a product with two prices, and a swipe that removes a line. Each test checks the
 * cart's lines, their names and quantities, and its totals. A Shop is opened before each test and
 * closed after it.
 */
package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbetia.Activity.Shop;
import com.galla.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.model.SalesOrder;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

@RunWith(RobolectricTestRunner.class)
public class BillingCartTest {

    private Shop shop;
    private Till till;

    @Before
    public void open() throws Exception {
        shop = new Shop();
        till = new Till(shop);
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    private SalesOrder cart() {
        return till.billing().cart;
    }

    @Test
    public void aScannedBarcodeAddsTheProductAndItsQuantity() {
        till.scan(Till.TEA);
        // The Q2 suffix adds two to the Tea line already in the cart; getDiscount holds the line's
        // quantity here, so 1 scanned plus 2 gives 3.
        till.scan(Till.TEA + "Q2");
        till.scan(Till.CHIPS);

        assertEquals(2, cart().getCartItems().size());
        assertEquals(3.0, cart().getCartItems().get(1).getDiscount(), 0.001);
        // 3 x 110 at 5% and 30 at 12% less the Snacks rule's 10%, tax included in the prices
        assertEquals(357.0, cart().getGrandTotal(), 0.01);
        // Prices include tax, so 110 / 1.05 gives 104.76 and 30 / 1.12 gives 26.79; the subtotal
        // uses the chips before the 10% rule, while the tax uses it after, 26.79 × 0.9 × 0.12 =
        // 2.89, and the grand total is 330 + 27.
        assertEquals(3 * 104.76 + 26.79, cart().getSubtotal(), 0.01);
        assertEquals(3 * 104.76 * 0.05 + 26.79 * 0.9 * 0.12, cart().getTaxTotal(), 0.01);
    }

    @Test
    public void anUnknownBarcodeAddsNothing() {
        till.scan("4000000000000");

        assertTrue(cart().getCartItems().isEmpty());
        // The barcode field is cleared even when no product matches.
        assertEquals("", ((TextView) till.screen().findViewById(R.id.text_input_barcode_scanner)).getText().toString());
    }

    @Test
    public void aBareQCountsOneAndAWordAfterQAddsNothing() {
        // A word after Q adds nothing, and a bare Q counts as one, leaving one line of quantity 1.
        till.scan(Till.TEA + "Qx");
        till.scan(Till.TEA + "Q");

        assertEquals(1, cart().getCartItems().size());
        assertEquals(1.0, cart().getCartItems().get(0).getDiscount(), 0.001);
    }

    @Test
    public void aProductChosenFromTheSearchIsAdded() {
        AutoCompleteTextView search = till.main.findViewById(R.id.toolbar_product_search_suggestion);
        search.setText("Tea");
        // The adapter filters asynchronously, so the drop-down is opened only once it holds a
        // suggestion.
        Shop.idleUntil(() -> search.getAdapter().getCount() > 0);
        search.showDropDown();
        ListPopupWindow suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        // The popup's list has no item views until it is measured and laid out, so item 0 could
        // not be clicked before this.
        suggestions.getListView().measure(1000, 1000);
        suggestions.getListView().layout(0, 0, 1000, 1000);
        suggestions.performItemClick(0);
        Shop.settle();

        assertEquals(1, cart().getCartItems().size());
        assertEquals("Tea 250g", cart().getCartItems().get(0).getSlug());
    }

    @Test
    public void aCodeTheCameraReadsIsAdded() {
        // CAMERA is granted before the click so the scanner opens without a permission request;
        // showCode then passes it the chips barcode as EAN13.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Till.click(till.screen(), R.id.ic_baseline_keyboard_voice_24);
        ZBarScannerView.showCode(Till.CHIPS, "EAN13");
        Shop.settle();

        assertEquals(1, cart().getCartItems().size());
        assertEquals("Salted Chips 90g", cart().getCartItems().get(0).getSlug());
    }

    @Test
    public void aProductPickedFromItsCategoryIsAdded() {
        RecyclerView categories = till.screen().findViewById(R.id.all_categories_recycler_view);
        layout(categories);
        // The second category holds a single product, the chips, as the count below checks.
        categories.getChildAt(1).performClick();
        Shop.settle();
        RecyclerView products = till.screen().findViewById(R.id.product_recycler_view);
        layout(products);
        assertEquals(1, products.getAdapter().getItemCount());
        products.getChildAt(0).findViewById(R.id.product_container).performClick();
        Shop.settle();

        assertEquals("Salted Chips 90g", cart().getCartItems().get(0).getSlug());
    }

    @Test
    public void aProductWithTwoPricesIsAddedAtThePriceChosen() {
        till.scan(Till.SUGAR);
        // The sugar barcode has two prices, so a popup asks which to use; checking the second adds
        // the line at 48.
        RadioGroup prices = Till.popup().findViewById(R.id.radiog_multiprices);
        assertEquals(2, prices.getChildCount());
        ((RadioButton) prices.getChildAt(1)).setChecked(true);
        Shop.settle();

        assertEquals(48.0, cart().getGrandTotal(), 0.01);
        assertEquals(48.0, cart().getCartItems().get(0).getPrice(), 0.01);
    }

    @Test
    public void aLineSwipedAwayLeavesTheCart() throws Exception {
        till.scan(Till.TEA);
        till.scan(Till.CHIPS);
        RecyclerView lines = till.screen().findViewById(R.id.cart_recycler_view);
        layout(lines);
        // The swipe helper is the cart list's first item decoration and its callback is private,
        // so reflection calls onSwiped on position 0, the chips line, leaving Tea at 110.
        ItemTouchHelper swipe = (ItemTouchHelper) lines.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(swipe)).onSwiped(lines.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        Shop.settle();

        assertEquals(1, cart().getCartItems().size());
        assertEquals("Tea 250g", cart().getCartItems().get(0).getSlug());
        assertEquals(110.0, cart().getGrandTotal(), 0.01);
    }

    private static void layout(RecyclerView list) {
        // A RecyclerView creates child views only when laid out, so each list is measured and laid
        // out at 1000 by 1000 before its children are read.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
    }
}
