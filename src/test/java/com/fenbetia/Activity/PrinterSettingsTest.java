/*
 * Opens ActivityPrinterConfig through the shell's drawer, saves a USB, Bluetooth or built-in
 * printer, and prints a saved one-item sale through ActivityPrinterConfig.printOrder. The saved
 * choice is read back through PrefsStore. The printed text is looked for in the printed buffer of
 * each printer path or in PrinterHost's list. The static printer state and print buffers are reset
 * before each test.
 */
package com.fenbetia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galla.app.R;
import com.pos.service.PrinterHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;

import app.database.SaleDao;
import app.model.Order;
import app.model.SalesOrder;
import app.util.PrefsStore;

/** Printer settings, reached from the drawer, and the test print that goes to the chosen printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {

    private Shop shop;

    @Before
    public void open() throws Exception {
        shop = new Shop();
        // The printer config, the connection and the connected flag are static fields of
        // ActivityPrinterConfig, so each test clears them and empties every printed buffer before
        // it starts.
        for (String name : new String[]{"printerConfig", "printerConnection"}) {
            ReflectionHelpers.setStaticField(ActivityPrinterConfig.class, name, null);
        }
        ReflectionHelpers.setStaticField(ActivityPrinterConfig.class, "printerConnected", false);
        usbprinter.PrinterService.close();
        usbprinter.PrinterService.printed.setLength(0);
        mc.f_2.printed.setLength(0);
        qa.PrinterServiceManager.printed.setLength(0);
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    private ActivityPrinterConfig settings() throws Exception {
        // Signs in, builds the shell, then opens the settings screen through the drawer's handler
        // and follows the intent it starts.
        shop.signedIn().licensed();
        ActivityContent main = Robolectric.buildActivity(ActivityContent.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.onMenuPrinterSetting(null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPrinterConfig.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityPrinterConfig.class, next).setup().get();
    }

    /** A saved one-line cash sale of tea. */
    private SalesOrder sale() {
        Order tea = new Order();
        tea.setOrderId(1);
        // "Tea 250g" is the text every print check looks for in the printer output.
        tea.setEmail("Tea 250g");
        tea.setNote("8901000000017");
        tea.setTax(105.0);
        tea.setSubtotal(100.0);
        tea.setShippingCost(105.0);
        tea.setGrandTotal(5.0);
        tea.setWeights(Arrays.asList(2.5, 2.5));
        tea.setLabels(Collections.singletonList("GST"));
        tea.setStatusCode(3);
        tea.setAmountPaid(0.0);
        tea.setAttachments(Arrays.asList("10", "12"));
        tea.setLineItems(Collections.emptyList());
        SalesOrder sale = new SalesOrder();
        // One unit is added and refresh runs before payment is set. The cash amount equals the
        // sale's grand total, so the sale is fully paid when SaleDao stores it.
        sale.addProduct(tea, 1.0);
        sale.refresh();
        sale.setPaymentType("CASH");
        sale.setCashAmount(sale.getGrandTotal());
        SaleDao.saveSale(shop.context, sale);
        return sale;
    }

    private static void save(ActivityPrinterConfig settings, int brand) {
        ((Spinner) settings.findViewById(R.id.printer_name_list_spinner)).setSelection(brand);
        settings.findViewById(R.id.save_printer_btn).performClick();
    }

    @Test
    public void aUsbPrinterIsConnectedSavedAndPrints() throws Exception {
        // Robolectric creates the UsbDevice, and its name and single interface are set by
        // reflection.
        UsbDevice printer = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(printer, "mName", "/dev/bus/usb/001/002");
        // The interface's fourth argument, 7, is the standard USB printer class code, so the
        // device presents itself as a printer.
        ReflectionHelpers.setField(printer, "mInterfaces", new UsbInterface[]{ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "printer"),
                ClassParameter.from(int.class, 7), ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 2))});
        Context app = shop.context;
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, false);
        ActivityPrinterConfig settings = settings();
        settings.findViewById(R.id.btnUSB).performClick();
        // The broadcast carries the device and a granted permission, as the answer to the USB
        // button's permission request. Idling runs its receiver before the save.
        app.sendBroadcast(new Intent("com.PRINTSDKSample").putExtra(UsbManager.EXTRA_DEVICE, printer)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.save_printer_btn).performClick();

        // Saving stores "usb" as the brand, and the print lands in usbprinter.PrinterService's
        // buffer.
        assertEquals("usb", PrefsStore.getPrinter(app).getString("brand"));
        assertTrue(ActivityPrinterConfig.printOrder(settings, sale()));
        assertTrue(usbprinter.PrinterService.printed.toString().contains("Tea 250g"));
    }

    @Test
    public void aUsbScanFindsNoPrinterOnceTheEarlierOneIsGone() throws Exception {
        // The flag claims an earlier connection while no USB device is registered. The scan then
        // shows the connect tip and saves no printer.
        ReflectionHelpers.setStaticField(ActivityPrinterConfig.class, "printerConnected", true);
        ActivityPrinterConfig settings = settings();
        settings.findViewById(R.id.btnUSB).performClick();

        assertEquals("Please connect printer", ((TextView) settings.findViewById(R.id.txtTips)).getText().toString());
        assertNull(PrefsStore.getPrinter(shop.context));
    }

    @Test
    public void aPairedBluetoothPrinterIsSavedAndPrints() throws Exception {
        // The adapter reports one bonded device with this address and name. The list fills later,
        // hence the wait for one row before it is checked.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("SPP-R200II");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ActivityPrinterConfig settings = settings();
        ListView paired = settings.findViewById(R.id.paired_device_list_list_view);
        Shop.idleUntil(() -> paired.getCount() == 1);
        paired.setItemChecked(0, true);
        save(settings, 2);
        // The save also completes later, so the address is read only once a printer is stored.
        Shop.idleUntil(() -> PrefsStore.getPrinter(shop.context) != null);

        assertEquals("00:11:22:33:44:55", PrefsStore.getPrinter(shop.context).getString("address"));
        assertTrue(ActivityPrinterConfig.printOrder(settings, sale()));
        assertTrue(mc.f_2.printed.toString().contains("Tea 250g"));
    }

    @Test
    public void theBuiltInPrintersTakeThePrintsWhenChosen() throws Exception {
        ActivityPrinterConfig settings = settings();
        save(settings, 3);
        // Position 3 prints into qa.PrinterServiceManager's buffer at once. Position 4 prints
        // through PrinterHost asynchronously, so its list is polled every 10 ms, up to 500 times
        // or about five seconds, for a new entry.
        assertTrue(ActivityPrinterConfig.printOrder(settings, sale()));
        assertTrue(qa.PrinterServiceManager.printed.toString().contains("Tea 250g"));

        int before = PrinterHost.printed().size();
        save(settings, 4);
        assertTrue(ActivityPrinterConfig.printOrder(settings, sale()));
        for (int i = 0; i < 500 && PrinterHost.printed().size() == before; i++) {
            Thread.sleep(10);
        }
        assertTrue(String.join("\n", PrinterHost.printed()).contains("Tea 250g"));
    }

    @Test
    public void withoutAPrinterPrintingOpensTheSettings() throws Exception {
        ActivityPrinterConfig settings = settings();
        // With no printer saved, printOrder returns false and starts the settings screen again
        // with "print" set to true.
        assertFalse(ActivityPrinterConfig.printOrder(settings, sale()));

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityPrinterConfig.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("print", false));
    }
}
