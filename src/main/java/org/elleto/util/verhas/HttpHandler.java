/*
 * Wraps opening a URL connection and reading an HTTP response code in instance methods, each
 * handing straight to the JDK call.
 */
package org.elleto.util.verhas;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Thin wrapper around the URL connection calls.
 */
class HttpHandler {

	int getResponseCode(final HttpURLConnection httpConnection) throws IOException {
		return httpConnection.getResponseCode();
	}

	URLConnection openConnection(final URL url) throws IOException {
		return url.openConnection();
	}
}
