/*
 * Robolectric tests of the sales report screen, run over three sales made before each test: two
 * billed through the till and one only saved on the device. Each test opens the report from the
 * menu, waits on the shown total, then drives the list, its filters, the CSV export and invoice
 * reprinting through the fragment's views. The helpers rows, text, pick and row read the report
 * fragment's view, so they work only after open has shown it.
 */
package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.view.View;

import android.widget.Spinner;
import android.widget.Switch;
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
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import java.util.Calendar;

import app.database.ProductStore;
import app.database.SaleDao;

@RunWith(RobolectricTestRunner.class)
public class SalesReportTest {

    private Shop shop;
    private ActivityContent main;
    private SalesReportFragment report;

    @Before
    public void open() throws Exception {
        shop = new Shop().signedIn().licensed();
        main = Drawer.catalogue();
        // Two sales through the till: two units of 8901000000017 by cash and three of
        // 8901000000031 by card; the report shows them as ₹220 and ₹1197, so a unit costs 110 and
        // 399.
        Drawer.sell(shop.context, Drawer.bill(shop.context, "CASH", "8901000000017", 2.0));
        Drawer.sell(shop.context, Drawer.bill(shop.context, "CARD", "8901000000031", 3.0));
        // Saved straight to the device's sale store instead of sold, so the default list leaves it
        // out and only the fetchSalesSwitch view shows it, at ₹399.
        SaleDao.saveSale(shop.context, Drawer.bill(shop.context, "CARD", "8901000000031", 1.0));
        report = Drawer.open(main, m -> m.onMenuSalesRecordPressed(null));
        // Waits until both billed sales are totalled, 220 + 1197 = 1417, since every test reads
        // views this load fills.
        Drawer.until(() -> text(R.id.total_sale_price).contains("1417"));
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    private int rows() {
        return ((RecyclerView) report.getView().findViewById(R.id.sales_record_recycler_view)).getAdapter().getItemCount();
    }

    private String text(int id) {
        return ((TextView) report.getView().findViewById(id)).getText().toString();
    }

    /**
     * Stands in for choosing day in the picker that field opens: the dialog fragment found by tag
     * gets onDateSet directly, with the month zero-based as Calendar counts it.
     */
    private void pick(int field, String tag, Calendar day) {
        report.getView().findViewById(field).performClick();
        // Lets the dialog fragment that the click shows be added before it is looked up by tag.
        Shop.settle();
        ((DatePickerFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).onDateSet(null,
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Scrolls first because the RecyclerView binds holders only for positions it has laid out, and
     * waits because that binding happens later.
     */
    private View row(int position) {
        RecyclerView list = report.getView().findViewById(R.id.sales_record_recycler_view);
        list.scrollToPosition(position);
        Drawer.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theListedSalesAreExportedToCsv() throws Exception {
        // The export writes a file to storage, so both storage permissions are granted up front.
        shadowOf((Application) shop.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        report.getView().findViewById(R.id.csv_converter).performClick();
        Shop.settle();
        Drawer.confirm();

        String saved = Shop.toast();
        // The toast names the written file after " at "; adding 4 skips those four characters to
        // leave the path.
        File csv = new File(saved.substring(saved.indexOf(" at ") + 4));
        List<String> lines = Files.readAllLines(csv.toPath());
        // A header plus one line per listed sale, newest first: CM00002 (card, 1197) before
        // CM00001 (cash, 220); the device-only sale is not listed, so it is not exported.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("Invoice"));
        assertTrue(lines.get(1), lines.get(1).contains("CM00002") && lines.get(1).contains("1197") && lines.get(1).contains("CARD"));
        assertTrue(lines.get(2), lines.get(2).contains("CM00001") && lines.get(2).contains("220") && lines.get(2).contains("CASH"));
    }

    @Test
    public void anInvoiceIsReprintedOnTheSavedPrinter() throws Exception {
        // Saves the USB printer as the shop's printer and connects its service to a
        // Robolectric-made device, so the reprint lands in PrinterService's printed buffer.
        Drawer.printer(shop.context, "usb");
        usbprinter.PrinterService.connect(shop.context, Shadow.newInstanceOf(UsbDevice.class));
        // Row 1 is the older cash sale, CM00001, whose item is Tea 250g.
        row(1).findViewById(R.id.printInvoice).performClick();
        Drawer.confirm();
        Drawer.until(() -> usbprinter.PrinterService.printed.length() > 0);
        assertTrue(usbprinter.PrinterService.printed.toString(), usbprinter.PrinterService.printed.toString().contains("Tea 250g"));

        // Saving printer type 3 sends the next reprint to PrinterServiceManager instead.
        Drawer.printer(shop.context, "3");
        row(1).findViewById(R.id.printInvoice).performClick();
        Drawer.confirm();
        Drawer.until(() -> qa.PrinterServiceManager.printed.length() > 0);
        assertTrue(qa.PrinterServiceManager.printed.toString(), qa.PrinterServiceManager.printed.toString().contains("Tea 250g"));
        // Emptied so the next check sees only the device-only sale's invoice.
        qa.PrinterServiceManager.printed.setLength(0);
        ((Switch) report.getView().findViewById(R.id.fetchSalesSwitch)).setChecked(true);
        // With the switch on, row 0 is the device-only sale of one Rice 5kg; its reprint is
        // checked without waiting.
        row(0).findViewById(R.id.printInvoice).performClick();
        Drawer.confirm();
        assertTrue(qa.PrinterServiceManager.printed.toString(), qa.PrinterServiceManager.printed.toString().contains("Rice 5kg"));
        assertEquals("Bill generated", Shop.toast());
    }

    @Test
    public void anInvoiceWhoseProductsAreNoLongerOnTheDeviceIsNotReprinted() throws Exception {
        Drawer.printer(shop.context, "usb");
        usbprinter.PrinterService.connect(shop.context, Shadow.newInstanceOf(UsbDevice.class));
        // With the catalogue gone, the invoice's products can't be found on the device, so the
        // reprint is refused.
        ProductStore.clearAll(shop.context);
        row(1).findViewById(R.id.printInvoice).performClick();
        Drawer.confirm();
        Drawer.until(() -> "Invalid invoice number".equals(Shop.toast()));

        assertEquals("Invalid invoice number", Shop.toast());
        assertEquals(0, usbprinter.PrinterService.printed.length());
    }

    @Test
    public void theNextPageOfSalesIsLoadedAtTheEndOfTheList() {
        // Nine more cash sales of one Tea 250g at 110 each, eleven sales in all.
        for (int i = 0; i < 9; i++) {
            Drawer.sell(shop.context, Drawer.bill(shop.context, "CASH", "8901000000017", 1.0));
        }
        report.onRefresh();
        Drawer.until(() -> rows() == 11);
        // Reaching the last row loads the next page, after which the totals cover every sale: 1417
        // + 9 × 110 = 2407, and cash 220 + 990 = 1210.
        row(10);
        Drawer.until(() -> text(R.id.total_sale_price).equals("Total: ₹ 2407.00"));

        assertEquals(11, rows());
        assertEquals("Cash: ₹ 1210.00", text(R.id.total_sale_cash_price));
    }

    @Test
    public void anInvoicesItemsAreShown() {
        // Row 1 is CM00001, two units of Tea 250g; its info button opens a popup listing them.
        row(1).findViewById(R.id.product_info_btn_image_view).performClick();
        Drawer.until(() -> Drawer.popup() != null && Drawer.popup().findViewById(R.id.product_name_text_view) != null);
        View items = Drawer.popup();
        assertEquals("Tea 250g", ((TextView) items.findViewById(R.id.product_name_text_view)).getText().toString());
        assertEquals("Qty: 2", ((TextView) items.findViewById(R.id.product_qty_text_view)).getText().toString());
    }

    @Test
    public void theReportListsTheSalesByDatesAndPaymentTypeAndTheOfflineOnes() {
        assertEquals(2, rows());
        assertEquals("Cash: ₹ 220.00", text(R.id.total_sale_cash_price));
        assertEquals("Card: ₹ 1197.00", text(R.id.total_sale_card_price));

        ((Spinner) report.getView().findViewById(R.id.transaction_type_spinner)).setSelection(2);
        // Spinner position 2 keeps only card sales, here the ₹1197 one.
        Drawer.until(() -> text(R.id.total_sale_price).equals("Total: ₹ 1197.00"));
        assertEquals(1, rows());

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        pick(R.id.startDate, "datePicker", yesterday);
        // A start date of yesterday still takes in today's card sale, so the total stays at 1197.
        Drawer.until(() -> !text(R.id.total_sale_price).equals("Total: ₹ .00"));
        assertEquals("Total: ₹ 1197.00", text(R.id.total_sale_price));
        assertEquals(1, rows());
        // An end date of yesterday puts today's sales outside the range: no rows, and the zero
        // total shows as ".00".
        pick(R.id.endDate, "endDatePicker", yesterday);
        Drawer.until(() -> rows() == 0);
        assertEquals("Total: ₹ .00", text(R.id.total_sale_price));

        ((Switch) report.getView().findViewById(R.id.fetchSalesSwitch)).setChecked(true);
        // The switch lists the device-only sale instead: one row of ₹399 whose status ends in
        // SUCCESS.
        assertEquals(1, rows());
        assertEquals("Total: ₹ 399.00", text(R.id.total_sale_price));
        assertTrue(((TextView) row(0).findViewById(R.id.invoiceStatus)).getText().toString().endsWith("SUCCESS"));
    }
}
