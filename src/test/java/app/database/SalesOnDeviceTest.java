/*
 * Robolectric tests of sales kept on the device through SaleDao. One test follows a sale through
 * saving, reading back, listing as unsynced, marking as synced and deleting as old. The other test
 * checks that a held sale is listed apart from unsynced sales and can be deleted. A user is signed
 * in before each test so that saved sales carry a user.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import app.model.SalesOrder;
import app.util.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class SalesOnDeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // The user's data.id, "42", is expected back as the sale's user name.
        PrefsStore.setUser(context, new JSONObject("{\"language\":\"en\",\"data\":{\"apikey\":\"k1\",\"id\":\"42\",\"location_id\":\"3\",\"invprefix\":\"INV\"}}"));
    }

    @After
    public void forgetDatabase() throws Exception {
        new LocalCatalogueTest().forgetDatabase();
    }

    private SalesOrder twoLineSale() {
        SalesOrder sale = new SalesOrder();
        sale.addProduct(LocalCatalogueTest.product(1, "Tea 250g", "8901000000017", 105.0), 2.0);
        // A null quantity counts as one: 105.0 × 2 + 48.0 × 1 = 258.0, the total the test asserts.
        sale.addProduct(LocalCatalogueTest.product(2, "Sugar 1kg", "8901000000024", 48.0), null);
        return sale;
    }

    @Test
    public void aSaleIsSavedReadBackSyncedAndCleared() {
        SalesOrder sale = twoLineSale();
        assertEquals(258.0, sale.getGrandTotal(), 0.01);
        // The order date is set 5 days in the past, so that deleteOldSyncedSales treats the sale
        // as old once it is synced.
        sale.setOrderDate(new Date(System.currentTimeMillis() - 5L * 24 * 3600 * 1000));
        assertTrue(SaleDao.saveSale(context, sale));

        SalesOrder read = SaleDao.getSaleById(context, sale.getOrderNumber());
        assertEquals(2, read.getCartItems().size());
        // The items come back in a different order from the one they were added in: Sugar, added
        // second, is at index 0.
        assertEquals("Sugar 1kg", read.getCartItems().get(0).getSlug());
        assertEquals(2.0, read.getCartItems().get(1).getDiscount(), 0.001);
        // For Tea, the discount reads 2.0, the quantity it was added with. The weight reads 100.0,
        // which equals the subtotal that product() set.
        assertEquals(100.0, read.getCartItems().get(1).getWeight(), 0.01);
        assertEquals("42", read.getUserName());

        List<SalesOrder> unsynced = SaleDao.getUnsyncedSales(context);
        assertEquals(1, unsynced.size());
        assertEquals(2, unsynced.get(0).getCartItems().size());

        // Marking the sale as synced stores the invoice number "INV-9" and removes the sale from
        // the unsynced list.
        SaleDao.markSaleSynced(context, sale.getOrderNumber(), "INV-9");
        assertTrue(SaleDao.getUnsyncedSales(context).isEmpty());
        SaleDao.deleteOldSyncedSales(context);
        assertNull(SaleDao.getSaleById(context, sale.getOrderNumber()));
    }

    @Test
    public void aHeldSaleIsListedAndDeleted() {
        SalesOrder sale = twoLineSale();
        // A sale with status "HOLD" is expected in the held list only, never in the unsynced list.
        sale.setStatus("HOLD");
        SaleDao.saveSale(context, sale);

        List<SalesOrder> held = SaleDao.getHoldSales(context);
        assertEquals(1, held.size());
        assertEquals(2, held.get(0).getCartItems().size());
        assertTrue(SaleDao.getUnsyncedSales(context).isEmpty());

        assertTrue(SaleDao.deleteSaleById(context, held.get(0).getOrderNumber()));
        // After the delete, the held list must be empty.
        assertFalse(SaleDao.getHoldSales(context).size() > 0);
    }
}
