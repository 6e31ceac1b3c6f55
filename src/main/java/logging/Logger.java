package logging;

import android.util.Log;

/**
 * Log of the device layer, written to the Android log: by class (info, debug, warn, log, d,
 * error) or by tag (the service clients).
 */
public class Logger {
    private static final String TAG = "PosSdk";

    /**
     * Nothing is kept between lines, so there is nothing to set up before the first one.
     */
    public static void init() {
        Log.i(TAG, "logger ready");
    }

    private static String line(Class<?> cls, String msg) {
        return cls.getSimpleName() + ": " + msg;
    }

    public static void info(Class<?> cls, String msg) {
        Log.i(TAG, line(cls, msg));
    }

    public static void debug(Class<?> cls, String msg) {
        Log.d(TAG, line(cls, msg));
    }

    public static void d(Class<?> cls, String msg) {
        Log.d(TAG, line(cls, msg));
    }

    public static void log(Class<?> cls, String msg) {
        Log.v(TAG, line(cls, msg));
    }

    public static void warn(Class<?> cls, String msg) {
        Log.w(TAG, line(cls, msg));
    }

    public static void error(Class<?> cls, Exception e) {
        Log.e(TAG, line(cls, String.valueOf(e.getMessage())), e);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
