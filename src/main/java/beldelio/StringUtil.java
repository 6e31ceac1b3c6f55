/*
 * Blank-string checks: null, empty, whitespace-only and the literal text "null" all count as
 * blank.
 */
package beldelio;

import java.util.regex.Pattern;

public class StringUtil {
    public static boolean isBlank(String str) {
        if (str == null || "".equals(str)) {
            return true;
        }
        if ("".equals(str.trim())) {
            return true;
        }
        if ("".equals(removeWhitespace(str))) {
            return true;
        }
        if ("null".equals(str)) {
            return true;
        }
        return false;
    }

    public static String removeWhitespace(String str) {
        if (str != null) {
            // The pattern also removes literal backslash-r and backslash-n pairs, so the text a\nb
            // becomes "ab".
            return Pattern.compile("\\s*|\t|\\\\r|\\\\n").matcher(str).replaceAll("");
        }
        return "";
    }
}
