package usbprinter;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Stand-in for the USB receipt printer SDK's static facade. It keeps the connection state and
 * records every text it is asked to print in {@link #printed}, so that a run can read the receipt.
 */
public class PrinterService {

    public static final StringBuilder printed = new StringBuilder();
    private static UsbDevice device;

    /** Returns 0 when the device is taken, -1 without one. */
    public static int connect(Context context, UsbDevice usbDevice) {
        device = usbDevice;
        return usbDevice == null ? -1 : 0;
    }

    public static void close() {
        device = null;
    }

    public static boolean isConnected() {
        return device != null;
    }

    /** 0 while connected, -1 otherwise. */
    public static int checkStatus(int type, int timeout) {
        return isConnected() ? 0 : -1;
    }

    public static int print(String text, int align, int style, int size) {
        if (!isConnected()) {
            return -1;
        }
        printed.append(text);
        return 0;
    }
}
