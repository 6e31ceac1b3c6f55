/*
 * Driver contract that PrinterManager uses to open a USB printer, send bytes and check readiness.
 */
package app.printer2;

import android.hardware.usb.UsbDevice;

public interface UsbPrinter {

    boolean openDevice(UsbDevice usbDevice);

    int sendData(byte[] cmd, int length);

    int sendCommand(byte[] command);

    boolean isReady();

}
