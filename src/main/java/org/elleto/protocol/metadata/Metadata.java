package org.elleto.protocol.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-valued metadata such as HTTP headers. Names match ignoring case, and are listed in the
 * order they were first added.
 */
public class Metadata {

    private Map<String, String> names = new LinkedHashMap<String, String>();
    private Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

    /**
     * The name under which a value is stored; subclasses may map other spellings onto it.
     */
    protected String getNormalizedName(String name) {
        return name;
    }

    private List<String> list(String name, boolean create) {
        String normalized = getNormalizedName(name);
        // The lower-cased key makes lookup ignore case.
        String key = normalized.toLowerCase();
        List<String> list = values.get(key);
        // Reading never creates an entry, so get on an unknown name leaves names() unchanged.
        if (list == null && create) {
            list = new ArrayList<String>();
            values.put(key, list);
            // The spelling is stored only when the name is first created. names() and toString
            // keep showing the first spelling added.
            names.put(key, normalized);
        }
        return list;
    }

    /** Adds another value to the name. */
    public void add(String name, String value) {
        list(name, true).add(value);
    }

    /** Replaces every value of the name with this one. */
    public void set(String name, String value) {
        List<String> list = list(name, true);
        // Clearing instead of replacing keeps the name's place in the order.
        list.clear();
        list.add(value);
    }

    /** The first value of the name, or null. */
    public String get(String name) {
        List<String> list = list(name, false);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public String[] names() {
        return names.values().toArray(new String[names.size()]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            for (String value : entry.getValue()) {
                sb.append(names.get(entry.getKey())).append('=').append(value).append('\n');
            }
        }
        return sb.toString();
    }
}
