/*
 * Robolectric tests that print one saved sale through several printer paths: Bluetooth, USB, a
 * built-in text printer and a built-in thermal printer. Each test reads the text its printer stub
 * captured and checks for the shop name, the shop address, both items, the total and the payment
 * type. A final test checks that a long header still prints in full.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.pos.service.PrinterHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

import app.device.Devices;
import app.model.Order;
import app.model.SalesOrder;
import app.printer.PrinterController;
import app.util.PrefsStore;
import app.util.PrinterConnector;

@RunWith(RobolectricTestRunner.class)
public class PrintReceiptTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // The receipt header comes from the "configs" object, which holds the company, the address
        // and the phone number. quantity_decimals is "0".
        PrefsStore.setUser(context, new JSONObject("{\"language\":\"en\",\"data\":{\"apikey\":\"k1\",\"id\":\"42\",\"location_id\":\"3\",\"invprefix\":\"INV\"},"
                + "\"configs\":{\"company\":\"Corner Mart\",\"address\":\"12 Market Road\",\"phone\":\"9800000000\",\"gst\":\"29ABCDE1234F1Z5\","
                + "\"return_policy\":\"No returns after 7 days\",\"invtemplate\":\"default\",\"quantity_decimals\":\"0\"}}"));
        // The captured text lives in static buffers that persist between tests in one run.
        // Emptying them keeps one test's output from passing another test's checks.
        mc.f_2.printed.setLength(0);
        qa.PrinterServiceManager.printed.setLength(0);
        usbprinter.PrinterService.printed.setLength(0);
    }

    @After
    public void forgetDatabase() throws Exception {
        // This reuses the database reset from LocalCatalogueTest, so each test starts with an
        // empty database.
        new LocalCatalogueTest().forgetDatabase();
    }

    /** A saved sale with a customer, two taxed lines, 10% off, paid in cash. */
    private SalesOrder sale() {
        SalesOrder sale = new SalesOrder();
        for (Order product : Arrays.asList(LocalCatalogueTest.product(1, "Tea 250g", "8901000000017", 105.0),
                LocalCatalogueTest.product(2, "Sugar 1kg", "8901000000024", 52.5))) {
            // Each product gets two tax weights of 2.5, replacing the single 5.0 that product()
            // sets.
            product.setWeights(Arrays.asList(2.5, 2.5));
            // Worked example: (105.0 + 52.5) × 2 = 315.0, and 10% off gives 283.5, which the first
            // test asserts.
            sale.addProduct(product, 2.0);
        }
        sale.setCustomerName("Asha");
        sale.setCustomerPhone("9812345678");
        sale.setDiscountType("PERCENT");
        sale.setDiscountAmount(10.0);
        sale.refresh();
        sale.setPaymentType("CASH");
        // The cash amount equals the grand total, so no change is due.
        sale.setCashAmount(sale.getGrandTotal());
        // The sale is saved before any printing starts.
        SaleDao.saveSale(context, sale);
        return sale;
    }

    private static void assertReceipt(String receipt, String total) {
        // The whole receipt is passed as the failure message, so a failed check shows what was
        // printed.
        assertTrue(receipt, receipt.contains("Corner Mart"));
        assertTrue(receipt, receipt.contains("12 Market Road"));
        assertTrue(receipt, receipt.contains("Tea 250g"));
        assertTrue(receipt, receipt.contains("Sugar 1kg"));
        assertTrue(receipt, receipt.contains(total));
        assertTrue(receipt, receipt.contains("CASH"));
    }

    @Test
    public void bluetoothPrinterPrintsTheReceipt() throws Exception {
        SalesOrder sale = sale();
        assertEquals(283.5, sale.getGrandTotal(), 0.01);
        PrinterController printer = new PrinterController(context);
        // Printing must not start unless the connection reports success.
        assertTrue(printer.connectPrinter(0, "SPP-R200II", "00:11:22:33:44:55", true));

        assertTrue(ReceiptBuilder.printReceipt(printer, context, sale));
        // The Bluetooth path is expected to show the total with two decimals: 283.50.
        assertReceipt(mc.f_2.printed.toString(), "283.50");
    }

    @Test
    public void usbPrinterPrintsTheReceipt() {
        SalesOrder sale = sale();
        // Shadow.newInstanceOf builds a UsbDevice without any real hardware.
        usbprinter.PrinterService.connect(context, Shadow.newInstanceOf(UsbDevice.class));

        assertTrue(ReceiptPrinter.print(context, sale));
        assertReceipt(usbprinter.PrinterService.printed.toString(), "283.50");
    }

    @Test
    public void builtInTextPrinterPrintsTheReceipt() throws Exception {
        SalesOrder sale = sale();
        PrinterConnector.getInstance().connect(context);

        assertTrue(TextBillPrinter.printReceipt(context, sale));
        // The built-in text path is checked for 284, not 283.50.
        assertReceipt(qa.PrinterServiceManager.printed.toString(), "284");
    }

    @Test
    public void thermalBuiltInPrinterPrintsTheReceipt() throws Exception {
        Devices.start();
        // Earlier tests may have left entries in the host's list, so only entries added after this
        // count are checked.
        int before = PrinterHost.printed().size();

        assertTrue(ThermalBillPrinter.printReceipt(context, sale()));
        // The print finishes asynchronously. The loop waits up to 500 × 10 ms, that is 5 seconds,
        // for two new entries, and the checks run anyway after that.
        for (int i = 0; i < 500 && PrinterHost.printed().size() < before + 2; i++) {
            Thread.sleep(10);
        }
        assertReceipt(String.join("\n", PrinterHost.printed().subList(before, PrinterHost.printed().size())), "284");
    }

    @Test
    public void aHeaderLongerThanThePaperWraps() throws Exception {
        // This address is longer than one printed line.
        PrefsStore.getUser(context).getJSONObject("configs").put("address",
                "Shop 4, Ground Floor, Lakeview Commercial Complex, Old Airport Road, Bengaluru");
        PrinterConnector.getInstance().connect(context);

        assertTrue(TextBillPrinter.printReceipt(context, sale()));
        // The check needs the tail of the address as one unbroken piece, so the line must wrap
        // before "Old Airport Road, Bengaluru" and not inside it.
        assertTrue(qa.PrinterServiceManager.printed.toString().contains("Old Airport Road, Bengaluru"));
    }
}
