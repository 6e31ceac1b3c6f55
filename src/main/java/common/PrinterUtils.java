/*
 * Byte and hex helpers with one shared log tag. init replaces the tag and logs the name as ready,
 * and later logInstance calls use that tag.
 */
package common;

import android.util.Log;

/**
 * Byte helpers of the service clients (big-endian ints, hex) and their start-up log line.
 */
public class PrinterUtils {
    /**
     * The tag is static, so setTag changes it for every caller from then on.
     */
    private static String tag = "PosService";

    public static void init(String name) {
        setTag(name);
        Log.d(tag, name + " ready");
    }

    public static void setTag(String name) {
        tag = name;
    }

    public static void logInstance(String name) {
        Log.d(tag, "new " + name);
    }

    public static byte[] intToBytes(int value) {
        // Big-endian: 0x01020304 gives {1, 2, 3, 4}.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int bytesToInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // The & 0xFF stops sign extension, so {0x01, 0xFF} gives 511, not -1. With more than
            // four bytes, the earliest bytes are shifted out.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            // Returns the text "null" instead of throwing, so the result can be logged directly.
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String toHex(byte[] data) {
        return bytesToHex(data);
    }
}
