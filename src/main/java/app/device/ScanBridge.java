/*
 * Starts a barcode scan for WebView JavaScript and routes the result back to the caller's
 * ScanCallback. Each start call stores the timeout in ComService and registers a fresh
 * BarcodeResultReceiver for "BarcodeResultAction". It then either broadcasts a request to a system
 * scan service, when ro.scan.ifscanservicesupport is "true", or launches a local scan activity.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import callback.ScanCallback;
import logging.Logger;
import beldelio.CommandBuilder;
import beldelio.ComService;
import app.scan.CaptureActivity;

public class ScanBridge {

    private ScanCallback callback = null;
    private Context context;

    private BarcodeResultReceiver scanReceiver = null;

    /**
     * JS 扫码
     */
    public ScanBridge(Context context) {
        Logger.info(ScanBridge.class, "创建扫码句柄");
        this.context = context;
    }

    @JavascriptInterface
    public void startScan(long time, ScanCallback l) {
        Logger.info(ScanBridge.class, "跳转到扫码界面");
        // When RefCounter reports unavailable, the call returns before any receiver is set, and
        // the caller gets no result.
        if (!RefCounter.isAvailable()) {
            return;
        }
        callback = l;

        ComService.getInstance().scanTimeout = time;
        scanReceiver = new BarcodeResultReceiver(
                callback, context);
        IntentFilter localIntentFilter = new IntentFilter(
                "BarcodeResultAction");
        if (scanReceiver == null) {
            Logger.info(ScanBridge.class, "receiver为空");
        }
        if (context == null) {
            Logger.info(ScanBridge.class, "mContext为空");
        }
        // The receiver is registered before the scan is triggered, so a result broadcast sent
        // right after the trigger still reaches it.
        context.registerReceiver(scanReceiver, localIntentFilter);
        String scanServiceSupport = CommandBuilder.getSystemProperty(
                "ro.scan.ifscanservicesupport", null);
        // The property must equal "true" exactly; a missing property reads as null and takes the
        // local-activity path.
        if (scanServiceSupport != null && scanServiceSupport.equals("true")) {
            Logger.info(ScanBridge.class, "存在扫码服务，不使用本地资源");

            String ifUseSpecialScan = CommandBuilder.getSystemProperty("ro.scan.ifusespecialscan", null);
            if (ifUseSpecialScan != null && ifUseSpecialScan.equals("true")) {
                Logger.info(ScanBridge.class, "系统配置使用特殊扫码！");
                // The special scan type defaults to "1" when unset and is passed on as an extra
                // under the property's own name.
                String scanType = CommandBuilder.getSystemProperty("ro.scan.specialscantype", "1");
                Logger.info(ScanBridge.class, "扫码编码" + scanType);
                Intent scanBroadcastIntent = new Intent("android.intent.action.SPECIAL_SCAN");
                scanBroadcastIntent.putExtra("ro.scan.specialscantype", scanType);
                context.sendBroadcast(scanBroadcastIntent);
            } else {
                Intent scanBroadcastIntent = new Intent("android.intent.action.ZXING_SCAN");
                context.sendBroadcast(scanBroadcastIntent);
            }
        } else {
            Intent localIntent = new Intent();
            // A context that is not an Activity can start an activity only with
            // FLAG_ACTIVITY_NEW_TASK.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setClass(context, CaptureActivity.class);
            context.startActivity(localIntent);
        }
    }

    @JavascriptInterface
    public void startScanZbar(long time, ScanCallback l) {
        Logger.info(ScanBridge.class, "跳转到扫码界面");
        if (!RefCounter.isAvailable()) {
            return;
        }
        callback = l;
        ComService.getInstance().scanTimeout = time;
        scanReceiver = new BarcodeResultReceiver(
                callback, context);
        IntentFilter localIntentFilter = new IntentFilter(
                "BarcodeResultAction");
        context.registerReceiver(scanReceiver, localIntentFilter);
        String scanServiceSupport = CommandBuilder.getSystemProperty(
                "ro.scan.ifscanservicesupport", null);
        // Uses the same service check as startScan but has no special-scan branch; without the
        // service, the Zbar activity is launched instead of CaptureActivity.
        if (scanServiceSupport != null && scanServiceSupport.equals("true")) {
            Logger.info(ScanBridge.class, "存在扫码服务，不使用本地资源");
            Intent scanBroadcastIntent = new Intent("android.intent.action.ZXING_SCAN");
            context.sendBroadcast(scanBroadcastIntent);
        } else {
            Intent localIntent = new Intent();
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setClass(context, com.basewin.zbar.ZbarScanActivity.class);
            context.startActivity(localIntent);
        }
    }

}
