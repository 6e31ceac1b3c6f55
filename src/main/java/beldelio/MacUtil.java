package beldelio;

/**
 * Block helpers of the software MAC.
 */
public class MacUtil {
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    /** The bytes from start up to, not including, end. */
    public static byte[] subBytes(byte[] data, int start, int end) {
        byte[] out = new byte[end - start];
        System.arraycopy(data, start, out, 0, out.length);
        return out;
    }

    public static String toHex(byte[] data) {
        return HexUtil.toHexString(data, data.length);
    }

    public static byte[] fromHex(String text) {
        return HexUtil.hexToBytes(text, text.length());
    }
}
