/*
 * Exposes a beep call to JavaScript in a WebView and delegates it to the RfConfig singleton.
 * Constructing it also copies the RfConfig version into ComService's shared spVersion field.
 */
package app.device;

import android.content.Context;
import android.webkit.JavascriptInterface;

import logging.Logger;
import hardware.RfConfig;
import beldelio.ComService;

public class BeeperBinder {
    private RfConfig beeperService;

    public BeeperBinder(Context context) {
        Logger.info(BeeperBinder.class, "获取BeeperBinder");
        beeperService = RfConfig.getInstance();
        ComService.getInstance().spVersion = RfConfig.getInstance().getVersion();
        String spVersion = ComService.getInstance().spVersion;
        Logger.info(BeeperBinder.class, "spVersion = " + spVersion);
    }

    @JavascriptInterface
    public void beep(int count, int interval, int duration) {
        Logger.info(BeeperBinder.class, "beep");
        // The arguments go to the hardware in the order interval, then count, after a flag fixed
        // to true.
        this.beeperService.beep(true, interval, count);
    }
}
