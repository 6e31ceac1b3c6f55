package app.printer2;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Drives a USB printer through Android's USB host API: the device's printer-class interface is
 * claimed and the bytes go to its bulk OUT endpoint. The model does not change the transport.
 */
public class UsbPrinterDriver implements UsbPrinter {

    private static final int TIMEOUT = 3000;

    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public UsbPrinterDriver(Context context, String model) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns false when the device has no printer-class interface with a bulk OUT endpoint, or
     * when it cannot be opened or the interface claimed.
     */
    @Override
    public boolean openDevice(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                continue;
            }
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint out = usbInterface.getEndpoint(j);
                if (out.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && out.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpoint = out;
                    connection = usbManager.openDevice(usbDevice);
                    if (connection != null && !connection.claimInterface(usbInterface, true)) {
                        connection.close();
                        connection = null;
                    }
                    return connection != null;
                }
            }
        }
        return false;
    }

    /**
     * Returns the bytes sent, or -1 on failure, as bulkTransfer does.
     */
    @Override
    public int sendData(byte[] cmd, int length) {
        return connection.bulkTransfer(endpoint, cmd, length, TIMEOUT);
    }

    @Override
    public int sendCommand(byte[] command) {
        return sendData(command, command.length);
    }

    @Override
    public boolean isReady() {
        return connection != null;
    }
}
