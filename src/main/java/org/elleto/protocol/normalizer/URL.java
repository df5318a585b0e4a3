/*
 * Turns an absolute URL text into one canonical string, built only by parse and read back by
 * toString.
 */
package org.elleto.protocol.normalizer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * An absolute URL in normal form: scheme and host in lower case, no default port, "/" for an
 * empty path, "." and ".." segments resolved and no fragment.
 */
public class URL {

    private final String normalized;

    private URL(String normalized) {
        this.normalized = normalized;
    }

    public static URL parse(String text) throws URISyntaxException {
        URI uri = new URI(text.trim());
        // A relative reference or one with no parsed host, such as "mailto:x", is rejected.
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new URISyntaxException(text, "not an absolute URL");
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        if ((port == 80 && "http".equals(scheme)) || (port == 443 && "https".equals(scheme))) {
            port = -1;
        }
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        } else {
            // normalize resolves "." and "..", but keeps a leading ".." that climbs above the
            // root, as in "/../x"; the regex strips those, and "/.." becomes empty and then "/".
            path = URI.create(path).normalize().getRawPath().replaceAll("^(/\\.\\.)+(?=/|$)", "");
            if (path.isEmpty()) {
                path = "/";
            }
        }
        StringBuilder sb = new StringBuilder(scheme).append("://");
        if (uri.getRawUserInfo() != null) {
            sb.append(uri.getRawUserInfo()).append('@');
        }
        sb.append(uri.getHost().toLowerCase(Locale.ROOT));
        if (port != -1) {
            sb.append(':').append(port);
        }
        sb.append(path);
        if (uri.getRawQuery() != null) {
            sb.append('?').append(uri.getRawQuery());
        }
        return new URL(sb.toString());
    }

    @Override
    public String toString() {
        return normalized;
    }
}
