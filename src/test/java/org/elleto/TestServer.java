/*
 * Runs a JDK HttpServer on a free loopback port; each page call registers a handler that records
 * the request and replies with a fixed status, headers and body, and tests read the last* fields
 * after their request.
 */
package org.elleto;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * Pages served on 127.0.0.1 for the tests; it keeps what the last request carried.
 */
public class TestServer {
    public final HttpServer server;
    /**
     * volatile because handlers run on the server's threads while the test thread reads these
     * fields.
     */
    public volatile Headers lastHeaders;
    public volatile URI lastUri;
    public volatile InetSocketAddress lastRemote;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves body at path with the status and the headers given as name, value pairs. */
    public void page(String path, int code, byte[] body, String... headers) {
        server.createContext(path, exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            lastUri = exchange.getRequestURI();
            lastRemote = exchange.getRemoteAddress();
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // -1 tells HttpExchange that no body follows, for HEAD and empty pages; the headers
            // loop needs name, value pairs, and an odd count throws.
            exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
    }

    public void stop() {
        server.stop(0);
    }
}
