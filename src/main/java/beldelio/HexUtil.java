package beldelio;

/**
 * Hex and BCD conversions of the device layer; hex text is upper case, with spaces between bytes
 * only from toHexString(byte[]) and, when bSpace is set, toHexStringRange and toHexStringSpaced.
 */
public class HexUtil {
    public static final char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String bytesToHex(byte[] data, int offset, int len) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            sb.append(hexCharAt(data[i] >> 4)).append(hexCharAt(data[i]));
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

    private static void appendHexByte(StringBuffer sBuffer, byte bByte) {
        sBuffer.append(hexCharAt(bByte >> 4));
        sBuffer.append(hexCharAt(bByte));
    }

    /**
     * Masking to the low 4 bits keeps sign-extended bytes in range. Byte 0xAB (-85) >> 4 is -6,
     * and -6 & 15 is 10, giving 'A'.
     */
    public static char hexCharAt(int i) {
        return hexDigits[i & 15];
    }

    public static String toHexString(byte[] bBuf) {
        if (bBuf == null) {
            return null;
        }
        return toHexStringRange(bBuf, 0, bBuf.length, true);
    }

    /**
     * end is an exclusive end index, not a count: the loop stops at i < end. {0x01, 0xAB} with
     * spaces gives "01 AB".
     */
    public static String toHexStringRange(byte[] bBuf, int start, int end, boolean bSpace) {
        if (bBuf == null) {
            return null;
        }
        if (bBuf.length == 0) {
            return "";
        }
        StringBuffer sBuffer = new StringBuffer();
        appendHexByte(sBuffer, bBuf[start]);
        for (int i = start + 1; i < end; i++) {
            if (bSpace) {
                sBuffer.append(' ');
            }
            appendHexByte(sBuffer, bBuf[i]);
        }
        return sBuffer.toString();
    }

    public static String toHexStringSpaced(byte[] bBuf, boolean bSpace) {
        if (bBuf == null) {
            return null;
        }
        return toHexStringRange(bBuf, 0, bBuf.length, bSpace);
    }

    /**
     * "12FF" becomes "12", and a string made only of 'F' becomes "".
     */
    public static String trimTrailingFs(String str) {
        int len = str.length();
        while (len > 0 && str.charAt(len - 1) == 'F') {
            len--;
        }
        return str.substring(0, len);
    }
}
