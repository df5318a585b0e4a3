package org.elleto.protocol.metadata;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Metadata that also takes a header name written with other separators or none, such as
 * "content_type" or "contenttype", as the name that {@link HttpHeaders} gives.
 */
public class SpellCheckedMetadata extends Metadata {

    private static final Map<String, String> NAMES = new HashMap<String, String>();
    static {
        for (Field field : HttpHeaders.class.getFields()) {
            try {
                String name = (String) field.get(null);
                // Keyed by letters and digits only, in lower case: Content-Type is stored under
                // contenttype.
                NAMES.put(letters(name), name);
            } catch (IllegalAccessException e) {
                // A failure here fails class loading itself.
                throw new IllegalStateException(e);
            }
        }
    }

    private static String letters(String name) {
        return name.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
    }

    @Override
    protected String getNormalizedName(String name) {
        String known = NAMES.get(letters(name));
        // Names not in HttpHeaders pass through unchanged.
        return known == null ? name : known;
    }
}
