/*
 * Robolectric test of BarcodeDao, which keeps counted stock barcodes on the device. Scanning the
 * same barcode again adds one to its count, while an explicit quantity replaces the count. Rows
 * are marked as synced, and a new scan after that starts a fresh unsynced count.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.StockItem;

@RunWith(RobolectricTestRunner.class)
public class StockCountTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetDatabase() throws Exception {
        new LocalCatalogueTest().forgetDatabase();
    }

    private static StockItem scan(String barcode, Integer qty) {
        StockItem item = new StockItem();
        item.setBarcode(barcode);
        item.setQuantity(qty);
        return item;
    }

    @Test
    public void countedBarcodesAreSavedUpdatedListedAndDeleted() {
        BarcodeDao.saveBarcode(context, scan("111", null));
        // Two scans of "111" without a quantity give it a count of 2.
        BarcodeDao.saveBarcode(context, scan("111", null));
        BarcodeDao.saveBarcode(context, scan("222", 5));

        List<StockItem> rows = BarcodeDao.listBarcodes(context, null);
        assertEquals(2, rows.size());
        // "222" is expected first in the list, ahead of "111", which was scanned earlier.
        assertEquals("222", rows.get(0).getBarcode());
        assertEquals(Integer.valueOf(2), rows.get(1).getQuantity());

        // An explicit quantity replaces the count: "222" goes to 7, not 5 + 7 = 12.
        BarcodeDao.saveBarcode(context, scan("222", 7));
        assertEquals(Integer.valueOf(7), BarcodeDao.listBarcodes(context, null).get(0).getQuantity());

        BarcodeDao.markSynced(context, BarcodeDao.listUnsynced(context));
        assertTrue(BarcodeDao.listUnsynced(context).isEmpty());
        BarcodeDao.saveBarcode(context, scan("111", null));
        // Once its row is synced, a new scan of "111" starts from 1 rather than continuing from 2.
        assertEquals(Integer.valueOf(1), BarcodeDao.listUnsynced(context).get(0).getQuantity());

        // Deleting is done by barcode, so only "222" remains.
        BarcodeDao.deleteBarcode(context, scan("111", null));
        assertEquals(1, BarcodeDao.listBarcodes(context, null).size());
        BarcodeDao.deleteAll(context);
        assertTrue(BarcodeDao.listBarcodes(context, null).isEmpty());
    }
}
