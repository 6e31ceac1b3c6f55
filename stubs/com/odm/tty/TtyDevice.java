// Stand-in for the vendor's serial-port driver: the line loops back, so what is written is read
// back.
package com.odm.tty;

import java.io.ByteArrayOutputStream;

public class TtyDevice {
    private final String path;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private boolean opened;

    public TtyDevice(String path) {
        this.path = path;
    }

    public int ttyOpen(int flags) {
        opened = true;
        return 0;
    }

    public boolean isOpened() {
        return opened;
    }

    public int ttyInit(int speed, byte parity, byte bitWidth, byte stopBits) {
        return opened && speed > 0 ? 0 : -1;
    }

    public int ttyUsbInit(boolean usb) {
        return opened ? 0 : -1;
    }

    public synchronized int ttyWrite(byte[] data) {
        if (!opened) {
            return -1;
        }
        line.write(data, 0, data.length);
        return data.length;
    }

    /** The bytes waiting on the line, at most buffer.length; 0 when none, -1 when closed. */
    public synchronized int ttyReadBlock(byte[] buffer) {
        if (!opened) {
            return -1;
        }
        byte[] waiting = line.toByteArray();
        int n = Math.min(waiting.length, buffer.length);
        System.arraycopy(waiting, 0, buffer, 0, n);
        line.reset();
        line.write(waiting, n, waiting.length - n);
        return n;
    }

    public int ttyClose() {
        opened = false;
        return 0;
    }
}
