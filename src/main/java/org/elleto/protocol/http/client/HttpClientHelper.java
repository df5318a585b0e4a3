/*
 * Picks a response's charset from its first Content-Type header through
 * HttpEncodingDetector.getCharset, with a caller-given fallback.
 */
package org.elleto.protocol.http.client;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.elleto.protocol.http.HttpEncodingDetector;
import org.elleto.protocol.metadata.HttpHeaders;

public class HttpClientHelper {

    /**
     * The charset of the response's Content-Type, else def.
     */
    public static String guessEncoding(HttpResponse response, String def) {
        Header contentType = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
        // A missing header passes null, for which getCharset returns null, so def is returned.
        String charset = HttpEncodingDetector.getCharset(contentType == null ? null : contentType.getValue());
        return charset == null ? def : charset;
    }
}
