package beldelio;

/**
 * Reads a card from its track 2 data: number=YYMM service code..., with '=' or 'D' as separator.
 */
public class CardNumberUtil {
    private static int separator(byte[] track) {
        for (int i = 0; i < track.length; i++) {
            if (track[i] == '=' || track[i] == 'D') {
                return i;
            }
        }
        return track.length;
    }

    public static String getCardNo(byte[] track, int len) {
        return new String(track, 0, Math.min(separator(track), len));
    }

    public static String getExpireDate(byte[] track) {
        int at = separator(track) + 1;
        return at + 4 <= track.length ? new String(track, at, 4) : null;
    }

    public static String getServiceCode(byte[] track) {
        int at = separator(track) + 5;
        return at + 3 <= track.length ? new String(track, at, 3) : null;
    }

    /** Keeps the first six and last four digits, or only the last four when keepBin is unset. */
    public static String maskCardNo(String cardNo, boolean keepBin) {
        if (cardNo == null || cardNo.length() < 10) {
            return cardNo;
        }
        int head = keepBin ? 6 : 0;
        StringBuilder sb = new StringBuilder(cardNo.substring(0, head));
        for (int i = head; i < cardNo.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(cardNo.substring(cardNo.length() - 4)).toString();
    }
}
