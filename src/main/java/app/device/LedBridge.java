/*
 * Lets JavaScript switch LEDs through the RfConfig singleton, either with an on value and a color
 * or with a boolean.
 */
package app.device;

import android.content.Context;
import android.webkit.JavascriptInterface;

import logging.Logger;
import hardware.RfConfig;

public class LedBridge {
    private RfConfig ledController = RfConfig.getInstance();

    public LedBridge(Context context) {
    }

    @JavascriptInterface
    public boolean enableLedIndex(int index, int on, int color) {
        Logger.info(LedBridge.class, "led");
        this.ledController.setLed(index, on, color);
        // Always returns true; the outcome of setLed is not inspected.
        return true;
    }

    @JavascriptInterface
    public boolean enableLedIndex(int index, boolean on) {
        Logger.info(LedBridge.class, "led");
        this.ledController.setLed(index, on);
        return true;
    }
}
