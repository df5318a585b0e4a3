package org.elleto.util;

public class StringUtils {

    /**
     * The elements joined by ", ", for log text.
     */
    public static String arrayToString(String[] array) {
        // Null stays null, and an empty array gives the empty string.
        return array == null ? null : String.join(", ", array);
    }

    public static String trim(String str) {
        return str == null ? null : str.trim();
    }
}
