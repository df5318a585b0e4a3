/*
 * Checks that HttpClientAgent and HttpClientAgentV1 send requests through a SOCKS proxy or an HTTP
 * proxy. start() runs once for the class and builds a target server, an HTTP proxy made from a
 * second TestServer, and an external microsocks process; stop() tears all three down. The tests
 * share these static fields, so lastRemote and lastUri hold whatever the latest request left in
 * them.
 */
package org.elleto.protocol.http;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.elleto.TestServer;
import org.elleto.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through a SOCKS proxy (Debian's microsocks) and an HTTP proxy, all on loopback. The
 * SOCKS proxy connects out from 127.0.0.2, so the page sees whether the request came through it.
 */
public class ProxyTest {
    private static TestServer server;
    private static TestServer httpProxy;
    private static Process microsocks;
    private static int socksPort;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.page("/page", 200, "direct".getBytes(), "Content-Type", "text/html");
        server.page("/jump", 302, new byte[0], "Location", server.url("/page"));
        httpProxy = new TestServer();
        // The proxy answers every path. It fetches the received URI itself with URL.openStream,
        // which goes straight to the target, and returns "proxied " plus that body, so a body of
        // "proxied direct" proves the request passed through here.
        httpProxy.server.createContext("/", exchange -> {
            httpProxy.lastUri = exchange.getRequestURI();
            byte[] body;
            try (InputStream in = new URL(exchange.getRequestURI().toString()).openStream()) {
                body = ("proxied " + new String(readAll(in))).getBytes();
            }
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        socksPort = freePort();
        microsocks = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", Integer.toString(socksPort), "-b", "127.0.0.2")
                .inheritIO().start();
        // Polls up to 100 times at 50 ms, about five seconds, until a plain TCP connect succeeds,
        // so no test starts before microsocks is listening; if it never listens, setup carries on
        // and the tests fail on their own.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", socksPort)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stop() {
        microsocks.destroy();
        server.stop();
        httpProxy.stop();
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then returns every byte read;
     * the caller closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * Binding port 0 lets the system pick an unused port, and the socket is closed before
     * returning so the caller can bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void socksProxyCarriesTheRequest() throws Exception {
        HttpClientAgent agent = new HttpClientAgent(new Configuration(), "127.0.0.1", socksPort, HttpClientAgent.PROXY_SOCKS, false);
        assertEquals(200, agent.execute(server.url("/page"), null).getCode());
        assertEquals("127.0.0.2", server.lastRemote.getAddress().getHostAddress());
    }

    @Test
    public void socksProxyErrorWhenNotResuming() throws Exception {
        // A fresh free port has no listener, so the agent cannot reach any SOCKS proxy and must
        // report HttpCode.PROXY_ERROR as the response code rather than throw.
        HttpClientAgent agent = new HttpClientAgent(new Configuration(), "127.0.0.1", freePort(), HttpClientAgent.PROXY_SOCKS, false);
        assertEquals(HttpCode.PROXY_ERROR, agent.execute(server.url("/page"), null).getCode());
    }

    @Test
    public void httpProxySeesAbsoluteUri() throws Exception {
        int port = httpProxy.server.getAddress().getPort();
        HttpClientAgent agent = new HttpClientAgent(new Configuration(), "127.0.0.1", port, HttpClientAgent.PROXY_HTTP, false);
        UrlResponse response = agent.execute(server.url("/page"), null);
        assertEquals("proxied direct", new String(response.getContent()));
        // An HTTP proxy receives the absolute URL in the request line, so the recorded URI equals
        // the full target URL and not just /page.
        assertEquals(server.url("/page"), httpProxy.lastUri.toString());
    }

    @Test
    public void agentV1UsesConfiguredProxy() throws Exception {
        Configuration conf = new Configuration();
        conf.set("http.proxy.host", "127.0.0.1");
        conf.setInt("http.proxy.port", socksPort);
        HttpClientAgentV1 agent = new HttpClientAgentV1(conf);
        UrlResponse response = agent.execute(server.url("/page"), null);
        assertEquals("direct", new String(response.getContent()));
        assertEquals("127.0.0.2", server.lastRemote.getAddress().getHostAddress());
        // getFollowedUrl resolves the 302 from /jump to /page; the next check asserts that with
        // http.redirects.enabled set to false, executing /jump still reports /page as the followed
        // URL.
        assertEquals(server.url("/page"), agent.getFollowedUrl(server.url("/jump"), 0));
        conf.set("http.redirects.enabled", "false");
        assertEquals(server.url("/page"), new HttpClientAgentV1(conf).execute(server.url("/jump"), null).getFollowedUrl());
    }
}
