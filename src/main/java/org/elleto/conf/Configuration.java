/*
 * Keeps every setting as a string and parses it on each read, so an absent name, or one set to
 * null, yields the caller's default.
 */
package org.elleto.conf;

import java.util.HashMap;
import java.util.Map;

/**
 * Named settings, each held as a string and read back with a default.
 */
public class Configuration {

    private Map<String, String> values = new HashMap<String, String>();

    public String get(String name, String defaultValue) {
        String value = values.get(name);
        return value == null ? defaultValue : value;
    }

    public int getInt(String name, int defaultValue) {
        String value = values.get(name);
        // The value is trimmed first, so " 8 " reads as 8; text that is no integer throws
        // NumberFormatException instead of giving the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = values.get(name);
        // Any value other than "true", ignoring case, reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public void set(String name, String value) {
        values.put(name, value);
    }

    public void setInt(String name, int value) {
        set(name, Integer.toString(value));
    }
}
