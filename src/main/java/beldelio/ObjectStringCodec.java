/*
 * Converts nested lists and maps to one marker-prefixed string and back. serializeList and
 * serializeMap call each other for nested values. parseList and parseMap reverse this by looking
 * at the first character of each split piece. No state is kept between calls; each call builds its
 * own buffer or collection.
 */
package beldelio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flat text form of nested lists and maps: lists start with 'L' and separate items with '#',
 * maps start with 'M' and separate entries with '|'.
 */
public class ObjectStringCodec {
    /**
     * Null and empty-string items are skipped, and each kept item is followed by '#'. For example
     * [a, null, b] gives "La#b#", while a null or empty list gives just "L".
     */
    public static String serializeList(List<?> values) {
        StringBuffer sb = new StringBuffer();
        if (values != null && values.size() > 0) {
            int i = 0;
            while (i < values.size()) {
                if (values.get(i) != null && !"".equals(values.get(i))) {
                    String str;
                    if (values.get(i) instanceof List) {
                        str = serializeList((List) values.get(i));
                        sb.append(str);
                    } else if (values.get(i) instanceof Map) {
                        str = serializeMap((Map) values.get(i));
                        sb.append(str);
                    } else {
                        sb.append(values.get(i));
                    }
                    sb.append("#");
                }
                i++;
            }
        }
        return "L" + sb.toString();
    }

    /**
     * Entries with a null key or a null value are dropped, and each kept entry is written as
     * key=value followed by '|'. For example {k=v} gives "Mk=v|". Entry order follows the map's
     * key iteration, and a null map throws on keySet.
     */
    public static String serializeMap(Map<?, ?> m) {
        StringBuffer sb = new StringBuffer();
        for (Object name : m.keySet()) {
            if (name != null && m.get(name) != null) {
                Object value = m.get(name);
                if (value instanceof List) {
                    sb.append(name.toString() + "=" + serializeList((List) value));
                } else if (value instanceof Map) {
                    sb.append(name.toString() + "=" + serializeMap((Map) value));
                } else {
                    sb.append(name.toString() + "=" + value.toString());
                }
                sb.append("|");
            }
        }
        return "M" + sb.toString();
    }

    public static List<Object> parseList(String listString) {
        List<Object> list = null;
        // Null or empty input returns null rather than an empty list.
        if (!(listString == null || listString.equals(""))) {
            list = new ArrayList();
            // substring(1) drops the type marker, and split discards trailing empty strings, so
            // the final '#' adds no item. For example "La#b#" becomes [a, b], and "L" alone
            // becomes an empty list.
            for (String value : listString.substring(1).split("#")) {
                if (value.length() == 0) {
                    continue;
                }
                Object item;
                // Pieces starting with M or L are parsed recursively. Anything else stays a
                // String, so numbers come back as text.
                if (value.charAt(0) == 'M') {
                    item = parseMap(value);
                } else if (value.charAt(0) == 'L') {
                    item = parseList(value);
                } else {
                    item = value;
                }
                list.add(item);
            }
        }
        return list;
    }

    public static Map<String, Object> parseMap(String mapString) {
        Map<String, Object> map = null;
        if (!(mapString == null || mapString.equals(""))) {
            map = new HashMap();
            // Each entry is split on every '=', and entries with fewer than two parts are ignored.
            // Only the first two parts are used, so "k=a=b" maps k to "a".
            for (String item : mapString.substring(1).split("\\|")) {
                String[] fild = item.split("=");
                if (fild.length >= 2) {
                    Object value = fild[1];
                    if (fild[1].charAt(0) == 'M') {
                        value = parseMap(fild[1]);
                    } else if (fild[1].charAt(0) == 'L') {
                        value = parseList(fild[1]);
                    }
                    map.put(fild[0], value);
                }
            }
        }
        return map;
    }
}
