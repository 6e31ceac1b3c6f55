package app.printer2;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the USB printer driver: it opens any device it is given and records every byte
 * sent to it in {@link #sent}, so that a run can read what was printed.
 */
public class UsbPrinterDriver implements UsbPrinter {

    public static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private UsbDevice device;

    public UsbPrinterDriver(Context context, String model) {
    }

    @Override
    public boolean openDevice(UsbDevice usbDevice) {
        device = usbDevice;
        return device != null;
    }

    @Override
    public int sendData(byte[] cmd, int length) {
        if (device == null) {
            return -1;
        }
        sent.write(cmd, 0, length);
        return length;
    }

    @Override
    public int sendCommand(byte[] command) {
        return sendData(command, command.length);
    }

    @Override
    public boolean isReady() {
        return device != null;
    }
}
