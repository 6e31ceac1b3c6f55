/*
 * Receives a one-shot broadcast carrying a scanned code, unregisters itself from the context given
 * at construction, and forwards the result to a ScanCallback. A non-empty "code" extra goes to
 * onScanned, and a missing or empty one goes to onFinish; every delivery then ends with
 * RefCounter.decrement().
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import callback.ScanCallback;
import logging.Logger;

public class BarcodeResultReceiver extends BroadcastReceiver {
    private ScanCallback callback = null;
    private Context context;

    public BarcodeResultReceiver(ScanCallback callback, Context ctx) {
        this.callback = callback;
        this.context = ctx;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(BarcodeResultReceiver.class, "进入BarcodeBroadcastReceiver");
        Logger.info(BarcodeResultReceiver.class, "接收广播BarcodeResultAction");
        String barcode = intent.getStringExtra("code");
        Logger.info(BarcodeResultReceiver.class, barcode);
        // This unregisters through the constructor's context, not the one passed to onReceive, so
        // the receiver must have been registered on that same context, and it handles one
        // broadcast per registration.
        this.context.unregisterReceiver(this);
        try {
            if (barcode == null || barcode.equals("")) {
                Logger.info(BarcodeResultReceiver.class, "onFinish");
                this.callback.onFinish();
            } else {
                Logger.info(BarcodeResultReceiver.class, "回调扫描结果给上层");
                this.callback.onScanned(barcode);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // This runs after either callback path, even when the callback throws RemoteException,
        // because that exception is caught above.
        RefCounter.decrement();
    }
}
