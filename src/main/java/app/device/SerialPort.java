/*
 * Wraps one TtyDevice serial node so a WebView's JavaScript can call it. The constructor picks the
 * device path from Build.MODEL. Callers then open, init, exchange data with readData and sendData,
 * and close. Each I/O method first checks device.isOpened(). Failures are logged and returned as
 * false or null, not thrown, so the return value is the caller's only signal.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.odm.tty.TtyDevice;

import logging.Logger;
import beldelio.HexUtil;

public class SerialPort {

    private TtyDevice device;

    public SerialPort(Context ctx) {
        // Models whose name contains P2000L or W9110 use /dev/ttyGS0; any other model falls
        // through to /dev/ttyGS1.
        if (Build.MODEL.contains("P2000L")) {
        	Logger.debug(SerialPort.class, "P2000L /dev/ttyGS0串口");
        	device = new TtyDevice("/dev/ttyGS0");
        } else if (Build.MODEL.contains("W9110")) {
        	Logger.debug(SerialPort.class, "W9110 /dev/ttyGS0串口");
        	device = new TtyDevice("/dev/ttyGS0");
        } else {
        	Logger.debug(SerialPort.class, "/dev/ttyGS1串口");
        	device = new TtyDevice("/dev/ttyGS1");
        }
    }

	/**
	 * A negative timeout never expires. Otherwise the limit gets 20 ms of slack, so with timeout
	 * 1000 this turns true only once more than 1020 ms have passed since beginTime.
	 */
	private boolean isTimeout(long beginTime, int timeout) {
        Logger.log(SerialPort.class, "isTimeout: beginTime = " + beginTime + " timeout = " + timeout);
        if (timeout < 0)
            return false;
        if ((System.currentTimeMillis() - beginTime) > (timeout + 20))
            return true;
        return false;
    }

	@JavascriptInterface
    public boolean close() {
        Logger.log(SerialPort.class, "close");
        // Closing a device that was never opened counts as success.
        if (!device.isOpened()) {
            Logger.log(SerialPort.class, "not opened");
            return true;
        }

        int result = device.ttyClose();
        if (result != 0) {
            Logger.log(SerialPort.class, "init error: " + result);
        }

        // Returns true even when ttyClose gives a nonzero result; that result is only logged.
        return true;
    }

	@JavascriptInterface
    public boolean init(int speed, byte parity, byte stopBits, byte bitWidth, boolean usb) {
    	Logger.log(SerialPort.class, "init");
    	String error = null;
    	if (device.isOpened()) {
    	    // With usb set, speed, parity, stopBits and bitWidth are ignored and only ttyUsbInit
    	    // runs.
    	    if (usb) {
                int result = device.ttyUsbInit(true);
                if (result == 0) {
                    return true;
                } else {
                    error = "open2 error: " + result;
                }
            } else {
                // The arguments go on with bitWidth before stopBits, unlike the order of this
                // method's own parameters.
                int result = device.ttyInit(speed, parity, bitWidth, stopBits);
                if (result == 0) {
                    return true;
                } else {
                    error = "init error: " + result;
                }
            }
    	} else {
    		error = "init error, not opened";
    	}
    	Logger.log(SerialPort.class, error);
    	return false;
    }

	@JavascriptInterface
    public boolean open() {
        // Must succeed before init, readData or sendData, since each of them refuses a device that
        // is not opened.
        int result = device.ttyOpen(0x402);
        if (result != 0) {
            Logger.log(SerialPort.class, "open1 error: " + result);
            return false;
        }
        return true;
    }
	
	@JavascriptInterface
    public byte[] readData(int timeout) {
		Logger.log(SerialPort.class, "readData ");
		String error = null;
    	if (!device.isOpened()) {
    		error = "readData error, not opened";
        } else if (timeout > 0) {
            // The buffer is reused across loop passes, so at most 1024 bytes come back from one
            // call.
            byte[] buf = new byte[1024];
            Logger.log(SerialPort.class, "timeout:" + timeout);
            long beginTime = System.currentTimeMillis();
            do {
                if (isTimeout(beginTime, timeout)) {
                    return null;
                }
                // A read of 0 loops again until data arrives or the deadline passes; -1 ends at
                // once with null.
                int readLen = device.ttyReadBlock(buf);
                if (readLen > 0) {
                    Logger.log(SerialPort.class, "read ok:" + readLen);
                    // Copied out so the caller gets an array exactly readLen long.
                    byte[] readData = new byte[readLen];
                    System.arraycopy(buf, 0, readData, 0, readLen);
                    return readData;
                } else if (readLen == -1) {
                    return null;
                }
            } while (true);
    	} else {
    		error = "timeout <= 0:" + timeout;
    	}
    	Logger.log(SerialPort.class, error);
    	return null;
    }
	
	@JavascriptInterface
    public boolean sendData(byte[] sendData) {
		Logger.log(SerialPort.class, "sendData");
		String error = null;
    	if (!device.isOpened()) {
    		error = "readData error, not opened";
    	} else if (device.isOpened() && sendData != null) {
           int writeLen = device.ttyWrite(sendData);
           // A partial write counts as failure and returns false; the hex dump is logged only
           // after a full write.
           if (writeLen == sendData.length) {
               String logSend = HexUtil.bytesToHex(sendData, 0, sendData.length);
               Logger.log(SerialPort.class, "sendData:" + logSend);
               return true;
           } else {
               error = "sendData error:" + writeLen;
           }
       } else {
           // Reached only when the device is open but sendData is null.
           error = "not opened or data null";
       }
       Logger.log(SerialPort.class, error);
    	return false;
    }
}
