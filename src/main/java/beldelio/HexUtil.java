package beldelio;

/**
 * Hex and BCD conversions of the device layer; hex text is upper case without spaces.
 */
public class HexUtil {
    public static String bytesToHex(byte[] data, int offset, int len) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            sb.append(HexUtil2.hexCharAt(data[i] >> 4)).append(HexUtil2.hexCharAt(data[i]));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data, int len) {
        return bytesToHex(data, 0, len);
    }

    public static String toHex(byte[] data, int len) {
        return bytesToHex(data, 0, len);
    }

    /** The first len hex digits of text as bytes; an odd count ends in a low nibble of 0. */
    public static byte[] hexToBytes(String text, int len) {
        byte[] out = new byte[(len + 1) / 2];
        for (int i = 0; i < len; i++) {
            int digit = Character.digit(text.charAt(i), 16);
            out[i / 2] |= (i % 2 == 0) ? digit << 4 : digit;
        }
        return out;
    }

    /** The first len decimal digits of text packed two to a byte. */
    public static byte[] toBcd(String text, int len) {
        return hexToBytes(text, len);
    }

    public static boolean bytesEqual(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
        for (int i = 0; i < len; i++) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }
}
