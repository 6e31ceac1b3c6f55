/*
 * Bridges a separate location service to JavaScript through broadcasts. Construction starts the
 * service with an explicit intent and registers locationReceiver. startGPS stores a
 * LocationCallback, re-registers the receiver if closeGPS removed it, and broadcasts a start
 * request. Each "bd.request.location" broadcast fills one shared LocationInfo from its string
 * extras and hands it to the current listener. closeGPS broadcasts a stop request and unregisters,
 * and receiverRegistered keeps registration and unregistration paired.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import callbacks.LocationCallback;
import model.LocationInfo;
import logging.Logger;

public class GpsLocationBridge {
    private Context context;
    private LocationInfo location = null;
    /**
     * This is cleared only if starting the service throws in initGPS, in which case the
     * constructor itself fails.
     */
    private boolean gpsAvailable = true;
    private LocationCallback listener = null;
    /**
     * Tracks whether locationReceiver is currently registered, because Android throws
     * IllegalArgumentException when an unregistered receiver is unregistered.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(getClass(), "获取GPS定位广播");
            if (action.equals("bd.request.location")) {
                Logger.info(getClass(), intent.getStringExtra("latitude"));
                Logger.info(getClass(), intent.getStringExtra("lontitude"));
                Logger.info(getClass(), intent.getStringExtra("time"));
                Logger.info(getClass(), intent.getStringExtra("radius"));
                Logger.info(getClass(), intent.getStringExtra("msg"));
                // The LocationInfo is created on the first broadcast and then reused, so the
                // listener receives the same object each time with its fields overwritten.
                if (GpsLocationBridge.this.location == null) {
                    GpsLocationBridge.this.location = new LocationInfo();
                }
                GpsLocationBridge.this.location.setLatitude(intent.getStringExtra("latitude"));
                // Longitude is read from the extra key "lontitude" exactly as spelled here, so the
                // sender must use that key.
                GpsLocationBridge.this.location.setLongitude(intent.getStringExtra("lontitude"));
                GpsLocationBridge.this.location.setTime(intent.getStringExtra("time"));
                GpsLocationBridge.this.location.setRadius(intent.getStringExtra("radius"));
                GpsLocationBridge.this.location.setMessage(intent.getStringExtra("msg"));
                if (GpsLocationBridge.this.listener != null) {
                    GpsLocationBridge.this.listener.onLocation(GpsLocationBridge.this.location);
                }
            }
        }
    };

    public GpsLocationBridge(Context context) throws Exception {
        Logger.info(GpsLocationBridge.class, "创建GPS句柄");
        this.context = context;
        initGPS();
    }

    @JavascriptInterface
    private void initGPS() throws Exception {
        Logger.info(GpsLocationBridge.class, "初始化GPS服务");
        try {
            Intent intent = new Intent();
            intent.setAction("com.mdm.location.service");
            intent.setPackage("com.mdm.location");
            // The explicit package makes the intent resolve only to the location service package;
            // any exception here becomes a checked Exception thrown out of the constructor.
            this.context.startService(intent);
        } catch (Exception e) {
            this.gpsAvailable = false;
            throw new Exception("请确保GPS服务apk存在于系统当中！");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("bd.request.location");
        this.context.registerReceiver(this.locationReceiver, filter);
        this.receiverRegistered = true;
    }

    @JavascriptInterface
    public void closeGPS() {
        Logger.info(GpsLocationBridge.class, "关闭GPS服务");
        Intent intent = new Intent();
        intent.setAction("bd.stop.location");
        this.context.sendBroadcast(intent);
        // The flag check lets closeGPS be called repeatedly without unregistering twice.
        if (this.receiverRegistered) {
            this.context.unregisterReceiver(this.locationReceiver);
            this.receiverRegistered = false;
        }
    }

    @JavascriptInterface
    public void startGPS(LocationCallback listener) {
        Logger.info(GpsLocationBridge.class, "启动GPS服务请求");
        if (!this.gpsAvailable) {
            listener.onError("GPS服务未安装，不能提供服务");
        }
        // This replaces any earlier listener, so only the most recent callback receives location
        // updates.
        this.listener = listener;
        // The receiver is registered again after a prior closeGPS, before the start broadcast goes
        // out, so updates sent in reply are caught.
        if (!this.receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("bd.request.location");
            this.context.registerReceiver(this.locationReceiver, filter);
            this.receiverRegistered = true;
        }
        Intent intent = new Intent();
        intent.setAction("bd.start.location");
        this.context.sendBroadcast(intent);
    }
}
