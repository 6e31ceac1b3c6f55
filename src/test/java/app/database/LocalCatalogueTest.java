/*
 * Robolectric tests that save products, discount rules and categories to the on-device database
 * and read them back through ProductStore and CategoryDao. product() builds a product inside an
 * Order, and rule() builds a discount rule inside a LineItem. The other database tests reuse both
 * of them. After each test, the database helper's static instance is cleared, so the next test
 * opens a fresh database.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.model.Attribute;
import app.model.LineItem;
import app.model.Order;

@RunWith(RobolectricTestRunner.class)
public class LocalCatalogueTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** PosDbHelper keeps the first context it is given; each test has a new one. */
    @After
    public void forgetDatabase() throws Exception {
        // If this field is renamed, getDeclaredField throws NoSuchFieldException, and every test
        // that uses this teardown fails.
        Field instance = PosDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting a static field takes a null target. Nulling it makes the helper build again with
        // the next context it is given.
        instance.set(null, null);
    }

    /**
     * The subtotal is set below the MRP: for an MRP of 105.0 it is 105.0 / 1.05 = 100.0. Status
     * code 3 is the category id that later tests query. With no rules passed, the line items
     * become an empty list.
     */
    static Order product(int id, String name, String barcode, double mrp, LineItem... rules) {
        Order order = new Order();
        order.setOrderId(id);
        order.setEmail(name);
        order.setNote(barcode);
        order.setTax(mrp);
        order.setSubtotal(mrp / 1.05);
        order.setShippingCost(mrp);
        order.setGrandTotal(5.0);
        order.setStatusCode(3);
        order.setWeights(Collections.singletonList(5.0));
        order.setLabels(Collections.singletonList("GST"));
        order.setAttachments(Arrays.asList("10", "12"));
        order.setLineItems(Arrays.asList(rules));
        return order;
    }

    /**
     * The percent off is stored in the quantity unit. The product name and status are fixed
     * strings.
     */
    static LineItem rule(String id, String percentOff) {
        LineItem rule = new LineItem();
        rule.setProductId(id);
        rule.setProductName("3");
        rule.setQuantityUnit(percentOff);
        rule.setStatus("1");
        return rule;
    }

    @Test
    public void productsAndCategoriesAreSavedAndFoundAgain() {
        // Both rules are saved before the products that refer to them, and the test expects two
        // rules back later.
        ProductStore.saveDiscountRules(context, Arrays.asList(rule("7", "10"), rule("8", "20")));
        Order teaRow = product(1, "Tea 250g", "8901000000017", 105.0, rule("7", "10"), rule("8", "20"));
        teaRow.setCount(2);
        teaRow.setChannel("pack");
        ProductStore.replaceProducts(context, Arrays.asList(teaRow,
                product(2, "Sugar 1kg", "8901000000024", 48.0)));
        Attribute drinks = new Attribute();
        drinks.setQuantity(3);
        drinks.setKey("Drinks");
        // The category's quantity is 3, matching the status code that product() sets on both
        // products.
        CategoryDao.replaceAll(context, Collections.singletonList(drinks));

        // The barcode is padded with spaces, so the lookup is expected to ignore surrounding
        // whitespace.
        Order tea = ProductStore.getProductByBarcode(context, " 8901000000017 ");
        assertEquals("Tea 250g", tea.getEmail());
        assertEquals(105.0, tea.getTax(), 0.001);
        // The attachment list, both line items, the count and the channel must all survive the
        // save and the read.
        assertEquals(Arrays.asList("10", "12"), tea.getAttachments());
        assertEquals(2, tea.getLineItems().size());
        assertEquals("20", tea.getLineItems().get(1).getQuantityUnit());
        assertEquals(Integer.valueOf(2), tea.getCount());
        assertEquals("pack", tea.getChannel());

        // The lower-case "sugar" must match "Sugar 1kg", so the search is expected to ignore case.
        // 10 is the result limit.
        List<Order> found = ProductStore.searchProducts(context, "sugar", 10);
        assertEquals(1, found.size());
        assertEquals("8901000000024", found.get(0).getNote());
        // The ids are passed as one comma-separated string.
        assertEquals(2, ProductStore.getProductsByIds(context, "1,2").size());
        assertEquals(2, ProductStore.getProductsByCategory(context, 3, null).size());
        assertEquals(2, ProductStore.getDiscountRules(context).size());

        // The partial text "dri" must find "Drinks", here with a limit of 5.
        List<Attribute> categories = CategoryDao.queryCategories(context, "dri", 5);
        assertEquals("Drinks", categories.get(0).getKey());
        assertEquals(Integer.valueOf(3), categories.get(0).getQuantity());

        // The misses are expected to give null for a single lookup and an empty list for a search.
        assertNull(ProductStore.getProductByBarcode(context, "0000"));
        assertTrue(ProductStore.searchProducts(context, "coffee", 10).isEmpty());
    }

    @Test
    public void anAddedProductIsPendingUntilItsFlagIsCleared() {
        // A product inserted on the device counts as pending upload until clearNewFlag runs for
        // its barcode.
        ProductStore.insertProduct(context, product(5, "Rice", "555", 60.0));
        assertEquals(1, ProductStore.getPendingProducts(context).size());
        ProductStore.clearNewFlag(context, "555");
        assertTrue(ProductStore.getPendingProducts(context).isEmpty());
        // Clearing the flag keeps the product row, so the count stays at 1.
        assertEquals(1, ProductStore.countProducts(context));
    }
}
