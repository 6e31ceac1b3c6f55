package app.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UsbEscPosTest {

    private static UsbDevice printer(int direction) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01 | direction, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[]{usbInterface});
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Test
    public void printerManagerOpensPrintsFeedsAndCuts() throws Exception {
        new PrinterManager(RuntimeEnvironment.getApplication(), "TP801");
        assertEquals(-1, PrinterManager.openDevice(printer(UsbConstants.USB_DIR_IN)));
        assertEquals(0, PrinterManager.openDevice(printer(UsbConstants.USB_DIR_OUT)));
        assertTrue(PrinterManager.isConnected());

        PrinterManager.printText("Total 283.50", 1, 0x01, 0);
        PrinterManager.feedAndCut(1, 50);

        UsbDeviceConnection connection = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(PrinterManager.class, "driver"), "connection");
        InputStream out = shadowOf(connection).getOutgoingDataStream();
        String sent = new String(out.readNBytes(out.available()), StandardCharsets.ISO_8859_1);
        assertTrue(sent.startsWith("\u001b\u0061\u0001\u001b\u0021\u0001"));
        assertTrue(sent.contains("Total 283.50\r\n\u001b\u0040"));
        assertTrue(sent.endsWith("\u001d\u0056\u0042\u0032"));
        assertEquals(-1, PrinterManager.openDevice(null));
    }
}
