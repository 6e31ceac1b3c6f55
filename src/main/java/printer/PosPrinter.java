/*
 * Client-side wrapper around a printer system service found through the Android ServiceManager.
 * Static methods query status or send requests without an instance. An instance opens a device
 * session and forwards print, layout and mode calls to the returned IPosPrinter, turning
 * RemoteException into -1, null or a logged no-op. Service events arrive on a binder thread in
 * CallbackStub, which posts them as messages to EventHandler on a Looper picked at construction.
 * EventHandler then calls whichever PrinterCallback is set when each message is handled, and
 * PrintStyle carries named attributes read by getPrintStyle and written by printStyled.
 */
package printer;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import logging.BuildConfig;
import common.AttributeBuilder;
import common.PrinterUtils;

import java.util.Objects;

/**
 * Instances come only from openDefault or openPrinter, since the constructor is private.
 */
public class PosPrinter {
    static {
        // Forces initialization of the shared configuration
        boolean debug = BuildConfig.DEBUG;
    }

    /**
     * Remote session returned by open; once the constructor completes it is non-null and it is
     * never reassigned afterwards.
     */
    private IPosPrinter mPosPrinter;

    /**
     * A new local Binder handed to open together with the device id and held for the life of the
     * instance.
     */
    private IBinder mClientBinder;

    private EventHandler mEventHandler;

    /**
     * Kept in a field after registration, so the stub registered with the service stays referenced
     * by this instance.
     */
    private CallbackStub mCallbackStub = null;
    /**
     * Read on the handler thread when a message is handled, not when the event arrives, so a
     * callback set after an event is posted but before it is handled still receives it; while
     * null, events are dropped.
     */
    private PrinterCallback mCallback;

    private PosPrinter(int deviceName) {
        try {
            mClientBinder = new Binder();
            // The device id goes straight to the service; openDefault always passes 0.
            mPosPrinter = getPrinterService().open(deviceName, mClientBinder);

            // Prefers the calling thread's Looper so callbacks run on the thread that opened the
            // printer, falling back to the main Looper; with neither, CallbackStub drops every
            // service event.
            Looper looper = Looper.myLooper();
            if (looper != null) {
                mEventHandler = new EventHandler(this, looper);
            } else {
                looper = Looper.getMainLooper();
                if (looper != null) {
                    mEventHandler = new EventHandler(this, looper);
                } else {
                    mEventHandler = null;
                }
            }

            mCallbackStub = new CallbackStub();
            mPosPrinter.registerCallback(mCallbackStub);
        } catch (RemoteException ex) {
            mPosPrinter = null;
        }
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        PrinterUtils.logInstance("PosPrinter");
    }

    /**
     * Needs no open session; a RemoteException is printed and reported as 0, which openDefault
     * handles like any non-positive status.
     */
    public static final int getPrinterStatus() {
        try {
            return getPrinterService().getPrinterStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Failures are only printed, so the caller cannot tell whether the request reached the
     * service.
     */
    public static void sendRequest(int request, PrintRequest printRequest) {
        try {
            getPrinterService().sendRequest(request, printRequest);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks the service up by name on every call rather than caching it.
     */
    private static PrinterService getPrinterService() {
        return PrinterService.Stub.asInterface(ServiceManager.getService("com.pos.service.printer"));
    }

    public static PosPrinter openDefault() {
        // Opens device 0 only for a positive status; for example, status 0 or a failed status
        // query gives null instead of an exception.
        return getPrinterStatus() > 0 ? new PosPrinter(0) : null;
    }

    public static PosPrinter openPrinter(int deviceName) {
        // No status check here, so a failed open surfaces as NullPointerException from the
        // constructor.
        return new PosPrinter(deviceName);
    }

    /**
     * The int-returning session methods share one pattern: the service's result is passed through
     * unchanged and -1 is returned when the call throws RemoteException.
     */
    public int printLine(String text) {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            return mPosPrinter.printLine(text);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int printRaw(String bytes) {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            return mPosPrinter.printRaw(bytes);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int getDeviceState() {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            return mPosPrinter.getDeviceState();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public PrintStyle getPrintStyle() {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            // PrintStyle has a private constructor, so styles are built here, filled from the
            // service's current parameters; null is returned if fetching them fails.
            PrintStyle style = new PrintStyle();
            style.setValues(mPosPrinter.getParameters());
            return style;
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setSettings(PrinterSettings settings) {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            mPosPrinter.setSettings(settings);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getPaperState() {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            return mPosPrinter.getPaperState();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int measureText(String text) {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            return mPosPrinter.measureText(text);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Fills state with the printer's status: 1 printed, 4 out of paper, 5 overheated, 6 other.
     */
    public int queryState(PrinterState state) {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            return mPosPrinter.queryState(state);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Adds the picture file at path to the job.
     */
    public int addBitmap(String path) {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            return mPosPrinter.addBitmap(path);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Prints the job built so far; the outcome arrives through the callback.
     */
    public int startPrint() {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            return mPosPrinter.startPrint();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setCallback(PrinterCallback callback) {
        mCallback = callback;
    }


    /**
     * Only sends the style's values to setParameters; nothing is printed by this call, and a
     * RemoteException is printed and otherwise ignored.
     */
    public void printStyled(PrintStyle style) {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            mPosPrinter.setParameters(style.getValues());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * setMode and setModeWithArg fill the missing data arguments with 0; for example,
     * setModeWithArg(m, 5) calls setModeFull(m, 5, 0).
     */
    public int setMode(int mode) {
        return setModeFull(mode, 0, 0);
    }

    public int setModeWithArg(int mode, int data) {
        return setModeFull(mode, data, 0);
    }

    public int setModeFull(int mode, int data1, int data2) {
        Objects.requireNonNull(mPosPrinter, "mPosPrinter is null!!");
        try {
            return mPosPrinter.setMode(mode, data1, data2);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Runs on a binder thread and never calls the user callback directly; it posts messages whose
     * what codes 1, 2 and 3 match the cases in EventHandler.handleMessage.
     */
    private class CallbackStub extends IPrinterCallback.Stub {
        @Override
        public void onStatusChanged(int status, int extra) {
            if (mEventHandler != null) {
                Message msg = mEventHandler.obtainMessage(1, status, extra);
                mEventHandler.sendMessage(msg);
            }
        }

        @Override
        public void onError(int error, int extra) {
            if (mEventHandler != null) {
                Message msg = mEventHandler.obtainMessage(2, error, extra);
                mEventHandler.sendMessage(msg);
            }
        }

        @Override
        public void onResult(int what, int extra, int param, int value) {
            if (mEventHandler != null) {
                // Packs the four values into one buffer for the handler thread
                byte[] data = new byte[16];
                // A Message carries only two int args, so the four ints travel through obj at byte
                // offsets 0, 4, 8 and 12, which handleMessage reads back at the same offsets; the
                // round trip relies on intToBytes and bytesToInt using the same layout.
                System.arraycopy(PrinterUtils.intToBytes(what), 0, data, 0, 4);
                System.arraycopy(PrinterUtils.intToBytes(extra), 0, data, 4, 4);
                System.arraycopy(PrinterUtils.intToBytes(param), 0, data, 8, 4);
                System.arraycopy(PrinterUtils.intToBytes(value), 0, data, 12, 4);
                Message msg = mEventHandler.obtainMessage(3, data);
                mEventHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Inner class reading the enclosing instance's mCallback; mPosPrinterRef is the instance
     * passed as the first argument of each callback.
     */
    private class EventHandler extends Handler {

        private PosPrinter mPosPrinterRef;

        public EventHandler(PosPrinter omxRef, Looper looper) {
            super(looper);
            mPosPrinterRef = omxRef;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    if (mCallback != null) {
                        mCallback.onStatusChanged(mPosPrinterRef, msg.arg1, msg.arg2);
                    }
                    break;
                }
                case 2: {
                    if (mCallback != null) {
                        mCallback.onError(mPosPrinterRef, msg.arg1, msg.arg2);
                    }
                    break;
                }
                case 3: {
                    if (mCallback != null) {
                        byte[] data = (byte[]) msg.obj;
                        int what = PrinterUtils.bytesToInt(data, 0, 4);
                        int extra = PrinterUtils.bytesToInt(data, 4, 4);
                        int param = PrinterUtils.bytesToInt(data, 8, 4);
                        int value = PrinterUtils.bytesToInt(data, 12, 4);
                        mCallback.onResult(mPosPrinterRef, what, extra, param, value);
                    }
                    break;
                }
                // Codes other than 1, 2 and 3 are ignored.
                default:
                    break;
            }
        }
    }


    /**
     * Invoked on the Looper thread chosen in the constructor, never on the binder thread that
     * received the event.
     */
    public interface PrinterCallback {
        void onStatusChanged(PosPrinter posPrinter, int status, int extra);

        void onResult(PosPrinter posPrinter, int what, int extra, int param, int value);

        void onError(PosPrinter posPrinter, int error, int extra);
    }

    /**
     * Each setter stores one value under a fixed string key; changes reach the service only when
     * the style is passed to printStyled.
     */
    public class PrintStyle extends AttributeBuilder {

        private PrintStyle() {
        }

        public void setFontName(String name) {
            putString("font-name", name);
        }

        public void setFontSize(int size) {
            putInt("font-size", size);
        }

        public void setFontEffect(int effect) {
            putInt("font-effect", effect);
        }

        public void setPrintAlign(int align) {
            putInt("print-align", align);
        }

        public void setLineSpace(int space) {
            putInt("line-space", space);
        }

        public void setPrintStepByKeystroke(int printStepByKeystroke) {
            putInt("print-step-by-keystoke", printStepByKeystroke);
        }

        public void setPrintGray(int gray) {
            putInt("print-gray", gray);
        }
    }
}
