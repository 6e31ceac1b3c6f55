package app.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UsbEscPosTest {

    @Test
    public void printerManagerOpensPrintsFeedsAndCuts() throws Exception {
        UsbPrinterDriver.sent.reset();
        new PrinterManager(RuntimeEnvironment.getApplication(), "TP801");
        assertEquals(0, PrinterManager.openDevice(Shadow.newInstanceOf(UsbDevice.class)));
        assertTrue(PrinterManager.isConnected());

        PrinterManager.printText("Total 283.50", 1, 0x01, 0);
        PrinterManager.feedAndCut(1, 50);

        String sent = new String(UsbPrinterDriver.sent.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(sent.startsWith("\u001b\u0061\u0001\u001b\u0021\u0001"));
        assertTrue(sent.contains("Total 283.50\r\n\u001b\u0040"));
        assertTrue(sent.endsWith("\u001d\u0056\u0042\u0032"));
        assertEquals(-1, PrinterManager.openDevice(null));
    }
}
