package beldelio;

/**
 * PIN entry helpers: the system is told while a PIN is being entered, and the key layout size
 * depends on the device's keyboard.
 */
public class PedHelper {
    /** Devices whose PIN keyboard has 12 keys (a 96-byte layout) instead of 13. */
    private static final String[] SMALL_KEYBOARD_MODELS = {"P2000L"};

    public static void beginPinInput() {
        CommandBuilder.setProperty("sys.pos.pin_input", "1");
    }

    public static void endPinInput() {
        CommandBuilder.setProperty("sys.pos.pin_input", "0");
    }

    public static boolean isSmallKeyboard(String model) {
        for (String small : SMALL_KEYBOARD_MODELS) {
            if (model != null && model.contains(small)) {
                return true;
            }
        }
        return false;
    }

    /** text with zeros in front up to width characters. */
    public static String padLeft(String text, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(text).toString();
    }
}
