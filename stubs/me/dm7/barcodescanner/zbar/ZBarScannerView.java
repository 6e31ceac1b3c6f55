package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the me.dm7 ZBar camera scanner view (not served here). This build has no camera:
 * a code held in front of it is handed in through {@link #showCode}, and the view whose camera is
 * on gives it to its ResultHandler, as the decoder does with a code it reads.
 */
public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    /** The view whose camera is on; a device has one camera. */
    private static ZBarScannerView running;

    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void startCamera() {
        running = this;
    }

    public void stopCamera() {
        if (running == this) {
            running = null;
        }
    }

    /**
     * Holds a code in front of the camera: its text and its ZBar symbology name (EAN13, QRCODE ...).
     * Nothing reads it while no camera is on.
     */
    public static void showCode(String contents, String format) {
        if (running != null && running.resultHandler != null) {
            running.resultHandler.handleResult(new Result(contents, new BarcodeFormat(format)));
        }
    }
}
