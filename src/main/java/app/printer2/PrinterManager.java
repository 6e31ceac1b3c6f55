/*
 * Static front end for a USB printer that sends ESC (0x1B) and GS (0x1D) command sequences through
 * a UsbPrinter driver. The constructor stores the context and a normalized model name in static
 * fields, and openDevice then builds the driver from them. feedAndCut and printText use the driver
 * without a null check, so openDevice must have succeeded first; sendBytes and checkStatus handle
 * a missing driver. printText sends alignment, style, size and reverse settings, then the encoded
 * text, then a reset.
 */
package app.printer2;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import printservice.PrinterInitializer;
import printservice.PrinterService;

public class PrinterManager implements Serializable {
    private static Context context;
    private static UsbPrinter driver;
    private static boolean connected;
    private static String model;

    static {
        // Runs PrinterInitializer's constructor once, when this class is first loaded.
        new PrinterInitializer();
    }

    /**
     * printText uses this charset to turn text into bytes; "UnicodeBigUnmarked" also switches
     * PrinterService into Unicode mode for that send.
     */
    public static String encoding = "GBK";
    public static boolean debugEnabled = false;

    public static boolean verboseEnabled = false;

    public static boolean traceEnabled = false;


    public PrinterManager(Context context, String printerModel) {
        this.context = context;
        model = printerModel;
        initModel();
    }

    /**
     * Builds GS V 0x41 n, and mode 1 swaps the third byte to 0x42. The feed value is cast to a
     * byte, so 256 sends 0.
     */
    public static int feedAndCut(int mode, int feed) {
        byte[] cmd = new byte[]{0x1D, 0x56, 0x41, (byte) feed};
        if (mode == 1) {
            cmd[2] = (byte) 0x42;
        }
        return driver.sendCommand(cmd);
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * No driver counts as ready. connected is set to readiness of an existing driver.
     */
    public static boolean checkStatus() {
        boolean isReady = true;
        if (driver != null) {
            isReady = driver.isReady();
        }
        connected = driver != null && isReady;
        return isReady;
    }

    /**
     * A null device returns -1 and leaves the old driver in place. Otherwise every call replaces
     * the driver, and connected records whether the open worked.
     */
    public static int openDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return -1;
        }
        driver = new UsbPrinterDriver(context, model);
        connected = driver.openDevice(usbDevice);
        return connected ? 0 : -1;
    }

    public static int printText(String text, int align, int style, int size) throws UnsupportedEncodingException {
        int result = -1;
        text = text + "\r\n";
        byte[] start = new byte[3];
        driver.sendCommand(new byte[]{0x1b, 0x61, (byte) align});
        // Maps the caller's style bits to the ESC ! byte: 0x01 to 0x01, 0x02 to 0x08, 0x04 to
        // 0x80, with 0x10 and 0x20 passed through. For example, style 0x03 gives 0x09.
        int realStyle = 0x00;
        if ((style & 0x01) == 0x01) {
            realStyle = realStyle | 0x01;
        }
        if ((style & 0x02) == 0x02) {
            realStyle = realStyle | 0x08;
        }
        if ((style & 0x04) == 0x04) {
            realStyle = realStyle | 0x80;
        }
        if ((style & 0x10) == 0x10) {
            realStyle = realStyle | 0x10;
        }
        if ((style & 0x20) == 0x20) {
            realStyle = realStyle | 0x20;
        }
        driver.sendCommand(new byte[]{0x1b, 0x21, (byte) realStyle});
        String hexStr = "";
        for (int i = 0; i < 3; i++) {
            int temp = start[i];
            hexStr = hexStr + temp + " ";
        }

        // The size byte goes to GS ! unchanged.
        driver.sendCommand(new byte[]{0x1D, 0x21, (byte) size});
        int showRev = 0;
        // Style bit 0x08 is not part of ESC !; it turns on reverse printing through GS B 1
        // instead.
        if ((style & 0x08) == 0x08) {
            showRev = 0x01;
        }

        driver.sendCommand(new byte[]{0x1D, 0x42, (byte) showRev});
        if ("UnicodeBigUnmarked".equals(encoding)) {
            PrinterService.setUnicode(true);
            PrinterService.startUnicode();
        }

        final byte[] by = text.getBytes(encoding);
        Log.d("TAG", "LanguageEncode: " + encoding);
        // Only the data send's return value reaches the caller; the results of the setting
        // commands are ignored.
        result = driver.sendData(by, by.length);

        if ("UnicodeBigUnmarked".equals(encoding)) {
            PrinterService.stopUnicode();
            PrinterService.setUnicode(false);
        }
        //恢复默认的字符格式
        byte[] restart = new byte[]{0x1B, 0x40};
        driver.sendCommand(restart);
        return result;
    }

    public static int sendBytes(byte[] bs) {
        if (driver == null) {
            return -1;
        }
        return driver.sendCommand(bs);
    }

    private void initModel() {
        model = normalizeModel(model);
    }

    private String normalizeModel(String model) {
        // Tests whether the model text occurs inside the listed string, so each listed name maps
        // to the shared model.
        if ("TP808".contains(model)) {  // TP808 == TP801
            return "TP801";
        } else if ("HM-E200,HM-E300,MPT8E".contains(model)) {
            return "MPT-II";
        }
        return model;
    }

    /**
     * 调试日志函数
     */

    public static String toHexString(byte[] command) {
        // Each byte becomes two hex digits plus a space, so {0x1B, 0x40} gives "1B 40 " with a
        // trailing space.
        StringBuilder sb = new StringBuilder(command.length);
        for (byte b : command) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    public static void debugLog(String text) {
        if (debugEnabled) {
            System.out.println(text);
        }
    }

}
