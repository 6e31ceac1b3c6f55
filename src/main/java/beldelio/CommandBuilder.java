package beldelio;

import android.os.SystemProperties;

/**
 * System properties of the device and TLV command buffers.
 */
public class CommandBuilder {
    /** Set while a card transaction holds the readers. */
    private static final String TRANSACTION = "sys.pos.transaction";

    public static String getSystemProperty(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    public static void setProperty(String key, String value) {
        SystemProperties.set(key, value);
    }

    /** Marks a card transaction as running. */
    public static void prepare() {
        setProperty(TRANSACTION, "1");
    }

    /** Marks the card transaction as ended. */
    public static void cleanup() {
        setProperty(TRANSACTION, "0");
    }

    /**
     * Writes tag (one byte, or two when above 0xFF), a one-byte length and len bytes of value
     * from valueOffset into buffer at position, and returns the position after them.
     */
    public static int appendTlv(short tag, byte[] value, int valueOffset, byte[] buffer, int position, int len) {
        if ((tag & 0xFF00) != 0) {
            buffer[position++] = (byte) (tag >> 8);
        }
        buffer[position++] = (byte) tag;
        buffer[position++] = (byte) len;
        System.arraycopy(value, valueOffset, buffer, position, len);
        return position + len;
    }
}
