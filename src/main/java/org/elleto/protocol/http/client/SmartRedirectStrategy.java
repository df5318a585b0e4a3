/*
 * Extends HttpClient's redirect handling: the default parsing runs first, and only when it rejects
 * the Location is the header re-decoded, percent-encoded and parsed again.
 */
package org.elleto.protocol.http.client;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Follows a Location that is no valid URI, such as raw UTF-8 read as ISO-8859-1 characters or one
 * with spaces: it is re-read with the response's charset, as HttpClientAgent.execute does, and
 * percent-encoded.
 */
public class SmartRedirectStrategy extends DefaultRedirectStrategy {

    private static final String UNSAFE = "\"<>\\^`{|}";

    @Override
    public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context)
            throws ProtocolException {
        try {
            return super.getLocationURI(request, response, context);
        } catch (ProtocolException e) {
            // Without a Location there is nothing to repair, so the original error is rethrown.
            Header location = response.getFirstHeader("location");
            if (location == null) {
                throw e;
            }
            String text;
            try {
                // The characters are turned back into their bytes one for one through ISO-8859-1,
                // then decoded with the response charset, or UTF-8 when none is declared; a
                // charset name Java doesn't know keeps the text as received.
                text = new String(location.getValue().getBytes(StandardCharsets.ISO_8859_1),
                        HttpClientHelper.guessEncoding(response, "utf-8"));
            } catch (UnsupportedEncodingException unknownCharset) {
                text = location.getValue();
            }
            // Overwriting the header makes the second super call read the encoded text; an error
            // from that call propagates.
            response.setHeader("Location", encode(text.trim()));
            return super.getLocationURI(request, response, context);
        }
    }

    private static String encode(String location) {
        StringBuilder sb = new StringBuilder();
        for (byte b : location.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            // Bytes up to 0x20, from 0x7F up and those in UNSAFE become %XX, while '%' stays, so
            // escapes already present survive: "/中文 page" gives "/%E4%B8%AD%E6%96%87%20page".
            if (c <= 0x20 || c >= 0x7F || UNSAFE.indexOf(c) >= 0) {
                sb.append('%').append(String.format("%02X", c));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
