package org.elleto.protocol.http;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;
import org.elleto.protocol.metadata.HttpHeaders;
import org.elleto.protocol.metadata.Metadata;

/**
 * Finds the character encoding of a fetched page: the charset of its Content-Type header, else
 * the charset that a &lt;meta&gt; near the start of the page declares.
 */
public class HttpEncodingDetector {

    /** How much of the start of the page is searched for a &lt;meta&gt; charset. */
    private static final int META_SCAN_LENGTH = 4096;

    /**
     * Matches both <meta charset=x> and the charset= inside a http-equiv content value. The name
     * stops at the first character that is not a letter, digit, '_', '.', ':' or '-'.
     */
    private static final Pattern metaCharsetPattern = Pattern.compile(
            "<meta[^>]*charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

    public static String getContentType(Metadata headers) {
        return headers.get(HttpHeaders.CONTENT_TYPE);
    }

    public static String getEncoding(Metadata headers, byte[] content) {
        // A header charset wins, and the page is not scanned at all.
        String encoding = getCharset(getContentType(headers));
        if (encoding == null && content != null) {
            // ISO-8859-1 maps every byte to one char, so any bytes decode without error. The ASCII
            // markup can then be matched whatever the page's real encoding is.
            String head = new String(content, 0, Math.min(content.length, META_SCAN_LENGTH),
                    StandardCharsets.ISO_8859_1);
            Matcher m = metaCharsetPattern.matcher(head);
            if (m.find()) {
                encoding = m.group(1);
            }
        }
        return encoding;
    }

    /**
     * The charset parameter of a Content-Type value, or null.
     */
    public static String getCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        // A value may hold several comma-separated elements. The first one with a usable charset
        // wins.
        for (HeaderElement element : BasicHeaderValueParser.parseElements(contentType, null)) {
            NameValuePair charset = element.getParameterByName("charset");
            // A blank charset parameter is passed over, so a later element may still supply one.
            if (charset != null && charset.getValue() != null && !charset.getValue().trim().isEmpty()) {
                return charset.getValue().trim();
            }
        }
        return null;
    }
}
