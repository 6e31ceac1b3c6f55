package app.paytm;

import android.util.Log;

/**
 * Class that can be used to obey the debugging flag.
 */
public class DebugLog {
    /**
     * This is false until setEnabled is called, so nothing is logged before then.
     */
    private static boolean enabled;

    public static void setEnabled(boolean isDebugBuild) {
        enabled = isDebugBuild;
    }

    /**
     * If logging is not enabled, then do nothing.
     */
    public static void logVerbose(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }
}
