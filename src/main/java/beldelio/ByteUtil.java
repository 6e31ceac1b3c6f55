package beldelio;

/**
 * Packs ASCII hex digits two to a byte.
 */
public class ByteUtil {
    /**
     * Packs len ASCII digits from src into dst; an odd count is padded with a 0 nibble on the
     * left when padLeft is set, else on the right.
     */
    public static void packHex(byte[] src, int srcOffset, int len, byte[] dst, int dstOffset, boolean padLeft) {
        int shift = (padLeft && len % 2 != 0) ? 1 : 0;
        for (int i = 0; i < len; i++) {
            int digit = Character.digit(src[srcOffset + i], 16);
            int at = i + shift;
            dst[dstOffset + at / 2] |= (at % 2 == 0) ? digit << 4 : digit;
        }
    }

    public static byte[] asciiToBcd(byte[] src, int srcOffset, int len, boolean padLeft) {
        byte[] out = new byte[(len + 1) / 2];
        packHex(src, srcOffset, len, out, 0, padLeft);
        return out;
    }

    public static String toHex(byte[] data, int len) {
        return HexUtil.toHexString(data, len);
    }
}
