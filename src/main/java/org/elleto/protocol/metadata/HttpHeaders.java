package org.elleto.protocol.metadata;

/**
 * Names of the HTTP headers that the library reads.
 */
public interface HttpHeaders {

    /**
     * SpellCheckedMetadata reads every field here by reflection, so each must be a String
     * constant.
     */
    public static final String CONTENT_TYPE = "Content-Type";
}
