/*
 * Robolectric tests of the stock count screen, ActivityScanner, built from the intent the main
 * screen starts: codes entered by typing, through the scanner field or by camera become rows with
 * their stock in hand, a "Q" suffix sets a quantity, unknown barcodes are refused, rows are edited
 * and deleted, and the count is exported as CSV or synced to the server with a supplier. Counts
 * live in BarcodeDao, which count() seeds directly and which is closed after each test. Both the
 * rows and the stored list put the newest code first, so the first code entered ends up at the
 * bottom.
 */
package com.fenbetia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbetia.view.Drawer;
import com.galla.app.R;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.database.BarcodeDao;
import app.model.StockItem;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

@RunWith(RobolectricTestRunner.class)
public class ScannerJobsTest {

    private Shop shop;
    private ActivityScanner scanner;
    private ActivityContent main;

    @Before
    public void open() throws Exception {
        shop = new Shop().signedIn().licensed();
        main = Drawer.catalogue();
    }

    @After
    public void close() throws Exception {
        BarcodeDao.close();
        shop.close();
    }

    /** The stock count screen as the drawer opens it. */
    private void openScanner() {
        // The scanner is built from the intent main started, so it gets whatever extras main put
        // there; waiting for three supplier entries means the supplier list has arrived from the
        // server, and settle lets the rest of the start finish.
        main.onStockUpdateBtnPressed(null);
        scanner = Robolectric.buildActivity(ActivityScanner.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Shop.idleUntil(() -> ((Spinner) scanner.findViewById(R.id.suppliers_name_spinner)).getCount() == 3);
        Shop.settle();
    }

    private LinearLayout rows() {
        return scanner.findViewById(R.id.barcode_view_container);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only a key-down ENTER is dispatched; that is what submits the typed code.
     */
    private void enter(int field, String code) {
        EditText input = scanner.findViewById(field);
        input.setText(code);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Clicks a button of the latest AlertDialog, so a dialog must have been shown just before,
     * then settles for the work the click posts.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Shop.settle();
    }

    private static void count(String barcode, int qty) {
        StockItem item = new StockItem();
        item.setBarcode(barcode);
        item.setQuantity(qty);
        BarcodeDao.saveBarcode(RuntimeEnvironment.getApplication(), item);
    }

    /**
     * Asks the server for the stock at location 1 and returns the first entry's quantity.
     */
    private static double stock(String barcode) throws Exception {
        return Counter.call("api/items/stockcheck?bcode=" + barcode + "&locid=1", null).getJSONArray("stocks").getJSONObject(0).getDouble("quantity");
    }

    @Test
    public void typedScannedAndCameraCodesAreCountedWithTheirStockInHand() {
        // Camera permission is granted up front so the camera scan starts without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openScanner();
        enter(R.id.scanned_text_edit_text, "8901000000017");
        // Entering the same code twice gives one row with quantity 2, not two rows.
        enter(R.id.scanned_text_edit_text, "8901000000017");
        // A "Q3" suffix on the scanner field counts the chips with quantity 3.
        enter(R.id.text_input_barcode_scanner, "8901000000048Q3");
        scanner.onScanBtnByCameraPressed(null);
        Shop.settle();
        ZBarScannerView.showCode("8901000000055", "EAN13");
        Shop.settle();

        // Rows are newest first: the camera code at 0, chips at 1, tea at 2, with 40 of tea and 60
        // of chips in hand.
        assertEquals(3, rows().getChildCount());
        assertTrue(text(rows().getChildAt(2), R.id.qty_text_view).endsWith(" 2"));
        assertTrue(text(rows().getChildAt(2), R.id.quantity_in_hand).contains("40"));
        assertTrue(text(rows().getChildAt(1), R.id.quantity_in_hand).contains("60"));
        List<StockItem> counted = BarcodeDao.listBarcodes(shop.context, null);
        assertEquals("8901000000055", counted.get(0).getBarcode());
        assertEquals(Integer.valueOf(2), counted.get(2).getQuantity());
        assertEquals(Integer.valueOf(3), counted.get(1).getQuantity());
    }

    @Test
    public void aTypedQuantityAfterQAddsToTheCountAndABareOrWordOneCrashesNothing() {
        openScanner();
        // The three entries together leave one row totalling 3, so neither the bare "Q" nor the
        // word "x" throws or starts a second row.
        enter(R.id.text_input_barcode_scanner, "8901000000017Q");
        enter(R.id.text_input_barcode_scanner, "8901000000017Q2");
        enter(R.id.text_input_barcode_scanner, "8901000000017Qx");

        assertEquals(1, rows().getChildCount());
        assertEquals(Integer.valueOf(3), BarcodeDao.listBarcodes(shop.context, null).get(0).getQuantity());
    }

    @Test
    public void aBarcodeNotInTheCatalogueIsRefused() {
        openScanner();
        // A 13-digit code not in the catalogue only raises a toast; nothing is shown or stored.
        enter(R.id.scanned_text_edit_text, "4006381333931");

        assertEquals(shop.context.getString(R.string.barcode_not_exsists_msg), Shop.toast());
        assertEquals(0, rows().getChildCount());
        assertTrue(BarcodeDao.listBarcodes(shop.context, null).isEmpty());
    }

    @Test
    public void rowsAreEditedDeletedAndAllCleared() {
        count("8901000000017", 2);
        count("8901000000024", 1);
        count("8901000000031", 4);
        openScanner();
        assertEquals(3, rows().getChildCount());

        // Seeded oldest first, so tea sits at the bottom, index 2.
        View tea = rows().getChildAt(2);
        // Editing asks for confirmation first; the quantity popup opens only after the positive
        // answer.
        tea.findViewById(R.id.editqtyButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.editQty)).setText("");
        // Saving an empty quantity is tried first and must not crash or change the count before
        // "5" is saved.
        popup.findViewById(R.id.save_edited_qty).performClick();
        ((EditText) popup.findViewById(R.id.editQty)).setText("5");
        popup.findViewById(R.id.save_edited_qty).performClick();
        // The row shows the quantity as a decimal, 5.0, while the database keeps the integer 5.
        assertTrue(text(tea, R.id.qty_text_view).endsWith("5.0"));
        assertEquals(Integer.valueOf(5), BarcodeDao.listBarcodes(shop.context, null).get(2).getQuantity());

        // Deleting the top row removes the newest code, 8901000000031, after confirmation.
        rows().getChildAt(0).findViewById(R.id.del_barcode).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, rows().getChildCount());
        assertEquals(2, BarcodeDao.listBarcodes(shop.context, null).size());

        scanner.findViewById(R.id.delete_all_data).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows().getChildCount());
        assertTrue(BarcodeDao.listBarcodes(shop.context, null).isEmpty());
    }

    @Test
    public void theCountIsExportedAsCsvWithItsSupplierOnceStorageIsAllowed() throws Exception {
        count("8901000000017", 2);
        count("8901000000048", 6);
        openScanner();
        ((Spinner) scanner.findViewById(R.id.suppliers_name_spinner)).setSelection(1);
        Shop.settle();
        // Activity resolution checks are on only around the export click, which starts Dexter's
        // permission activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        scanner.findViewById(R.id.export_to_csv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, shadowOf(scanner).getNextStartedActivity()).setup().get();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Request code 42 and two results of 0, PERMISSION_GRANTED, answer the storage request;
        // after settling, the file-name dialog appears.
        asking.onRequestPermissionsResult(42, storage, new int[]{0, 0});
        Shop.settle();
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(naming).getView()).getChildAt(0)).setText("shelf_count");
        // The dialog's first child holds the name; "shelf_count" becomes shelf_count.csv in a
        // galla folder of external storage.
        answer(DialogInterface.BUTTON_POSITIVE);

        File csv = new File(new File(Environment.getExternalStorageDirectory(), "galla"), "shelf_count.csv");
        assertTrue(Shop.toast().endsWith(csv.getAbsolutePath()));
        List<String> lines = Files.readAllLines(csv.toPath());
        // Four lines: the supplier line, one line before the rows, then chips (6) and tea (2),
        // newest first, with fields split by " ,".
        assertEquals(4, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("Suppliers ,Fresh"));
        assertTrue(lines.get(2), lines.get(2).startsWith("8901000000048 ,6 ,N"));
        assertTrue(lines.get(3), lines.get(3).startsWith("8901000000017 ,2 ,N"));
    }

    @Test
    public void aSyncSendsTheCountInwardOrOutwardWithItsSupplier() throws Exception {
        count("8901000000017", 2);
        openScanner();
        ((Spinner) scanner.findViewById(R.id.suppliers_name_spinner)).setSelection(2);
        Shop.settle();
        // Position 2 is Snack Co.; the positive answer sends the count inward, raising tea from 40
        // to 42.
        scanner.findViewById(R.id.sync_stock).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Rows are cleared only when the sync reply comes back.
        Shop.idleUntil(() -> rows().getChildCount() == 0);

        assertEquals("1 items updated with Snack Co.", Shop.toast());
        assertEquals(42.0, stock("8901000000017"), 0.001);
        assertTrue(BarcodeDao.listBarcodes(shop.context, null).isEmpty());
        // The supplier choice is removed from the default preferences after a sync, so the next
        // sync names none.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(shop.context).contains("Suppliers"));

        enter(R.id.scanned_text_edit_text, "8901000000017");
        scanner.findViewById(R.id.sync_stock).performClick();
        // The negative answer sends one unit outward, taking stock from 42 to 41, and the toast no
        // longer names a supplier.
        answer(DialogInterface.BUTTON_NEGATIVE);
        Shop.idleUntil(() -> rows().getChildCount() == 0);
        assertEquals("1 items updated.", Shop.toast());
        assertEquals(41.0, stock("8901000000017"), 0.001);
    }
}
