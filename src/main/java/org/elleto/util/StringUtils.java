package org.elleto.util;

public class StringUtils {

    /**
     * The elements joined by ", ", for log text.
     */
    public static String arrayToString(String[] array) {
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    public static String trim(String str) {
        return str == null ? null : str.trim();
    }
}
