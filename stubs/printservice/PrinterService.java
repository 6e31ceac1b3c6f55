package printservice;

/**
 * Stand-in for the USB printer library's unicode switch, which PrinterManager turns on around
 * text sent in UnicodeBigUnmarked.
 */
public class PrinterService {

    public static boolean unicode;
    public static boolean unicodeStarted;

    public static void setUnicode(boolean enabled) {
        unicode = enabled;
    }

    public static void startUnicode() {
        unicodeStarted = unicode;
    }

    public static void stopUnicode() {
        unicodeStarted = false;
    }
}
