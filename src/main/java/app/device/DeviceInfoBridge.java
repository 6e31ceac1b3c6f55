/*
 * Answers device queries from JavaScript. Identifiers and the system version come from
 * RfConfig.getInfo with fixed selectors, the manufacturer from Build, and the app version from the
 * PackageManager. Clock bytes pass unchanged to and from RfConfig. The capability checks return
 * fixed values instead of probing hardware, and the SDK version is a literal string.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import logging.Logger;
import hardware.RfConfig;

public class DeviceInfoBridge {
    private Context context;

    public DeviceInfoBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getKSN() {
        return RfConfig.getInstance().getInfo(8);
    }

    @JavascriptInterface
    public String getSDKVersion() {
        return "2.0.19";
    }

    @JavascriptInterface
    public String getSN() {
        String sn = RfConfig.getInstance().getInfo(7);
        Logger.info(DeviceInfoBridge.class, "getSN :" + sn);
        // The returned value is read again from the same selector instead of reusing the logged
        // one, so RfConfig is queried twice.
        return RfConfig.getInstance().getInfo(7);
    }

    @JavascriptInterface
    public byte[] getSpTime() {
        return RfConfig.getInstance().getTime();
    }

    @JavascriptInterface
    public String getSystemVersion() {
        return RfConfig.getInstance().getInfo(3);
    }

    @JavascriptInterface
    public String getVID() {
        return null;
    }

    @JavascriptInterface
    public String getVName() {
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public String getVersion() {
        try {
            // This looks up this app's own package name; if the package is not found, the stack
            // trace is printed and null is returned.
            return this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 1).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every isSupport method returns true unconditionally, so callers get the same answer on any
     * device.
     */
    @JavascriptInterface
    public boolean isSupportBeep() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportIcCard() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportLed() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportMagCard() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportOffLine() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportPrint() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportRFCard() {
        return true;
    }

    @JavascriptInterface
    public void setSpTime(byte[] timeFromFPGA) {
        // The byte array is forwarded as is; its layout is whatever RfConfig.setTime expects.
        RfConfig.getInstance().setTime(timeFromFPGA);
    }
}
