/*
 * Checks URL normalization on worked inputs and the expiry handling of the static proxy pool.
 */
package org.elleto.protocol.http;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

public class UrlToolsTest {

    @Test
    public void normalizeUrlOrKeepText() {
        // The uppercase scheme and host become lowercase, the default port and the fragment are
        // dropped, and /a/./b/../c collapses to /a/c; an empty path becomes "/", a non-default
        // port stays, and text without a scheme comes back unchanged.
        assertEquals("http://www.example.com/a/c?q=1",
                UrlNormalizer.normalize("HTTP://WWW.Example.COM:80/a/./b/../c?q=1#top"));
        assertEquals("https://example.com/", UrlNormalizer.normalize("https://example.com:443"));
        assertEquals("http://example.com:8080/x", UrlNormalizer.normalize("http://example.com:8080/x"));
        assertEquals("not a url", UrlNormalizer.normalize("not a url"));
        assertEquals("/relative/path", UrlNormalizer.normalize("/relative/path"));
    }

    @Test
    public void proxyPoolDropsExpiredAndReusesLive() {
        // The pool is static, so these entries outlive the test; take skips the entry that expired
        // a second ago and returns the live one without removing it, which leaves size 1 and lets
        // the second take return it again.
        ProxyIpPool.addProxy("127.0.0.1", 1080, System.currentTimeMillis() - 1000);
        ProxyIpPool.addProxy("127.0.0.1", 1081, System.currentTimeMillis() + 60000);
        assertEquals(new InetSocketAddress("127.0.0.1", 1081), ProxyIpPool.take());
        assertEquals(1, ProxyIpPool.size());
        assertEquals(new InetSocketAddress("127.0.0.1", 1081), ProxyIpPool.take());
    }
}
