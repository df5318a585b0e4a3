/*
 * Tests HttpClientAgent against a local TestServer whose pages cover charsets in headers and meta
 * tags, compressed bodies, absolute, relative and malformed redirects, a meta refresh and a
 * non-HTML type. One agent built on an empty Configuration serves most tests; each test sends real
 * requests and checks codes, bodies and encodings, and what the server saw through lastHeaders and
 * lastUri.
 */
package org.elleto.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.elleto.TestServer;
import org.elleto.conf.Configuration;
import org.elleto.protocol.metadata.Metadata;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpClientAgentTest {
    private static final String HTML = "text/html; charset=utf-8";
    private static TestServer server;
    private static HttpClientAgent agent;

    @BeforeClass
    public static void serve() throws IOException {
        server = new TestServer();
        // Raw Chinese next to numeric references to the same characters: execute keeps the bytes
        // as sent, while fetch and getHtmlSource are expected to turn the references into 中文.
        server.page("/page", 200, "<p>中文 &#20013;&#x6587;</p>".getBytes(StandardCharsets.UTF_8), "Content-Type", HTML);
        // The header name is in other case and gives no charset, so gb2312 can only come from the
        // meta tag.
        server.page("/gb", 200, "<meta charset=\"gb2312\"><p>中文</p>".getBytes("GB2312"), "Content-type", "text/html");
        server.page("/json", 200, "{}".getBytes(), "Content-Type", "application/json");
        server.page("/gzip", 200, gzip("zipped"), "Content-Type", HTML, "Content-Encoding", "gzip");
        server.page("/deflate", 200, deflate("deflated"), "Content-Type", HTML, "Content-Encoding", "deflate");
        server.page("/jump", 302, new byte[0], "Location", server.url("/page"));
        server.page("/reljump", 302, new byte[0], "Location", "/page");
        // raw UTF-8 and a space in Location, as some servers send it
        server.page("/badjump", 302, new byte[0], "Location",
                new String("/中文 page".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        // The page that the repaired /badjump Location reaches; lastUri then shows its decoded
        // path.
        server.page("/中文", 200, "found".getBytes(), "Content-Type", HTML);
        // A page whose only way on is a zero-delay meta refresh with a quoted URL.
        server.page("/refresh", 200, ("<meta http-equiv=\"refresh\" content=\"0;URL='" + server.url("/page") + "'\">").getBytes(),
                "Content-Type", HTML);
        // An empty Configuration, so every setting takes its default, such as the 5000 connect
        // timeout checked at the end.
        agent = new HttpClientAgent(new Configuration());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream inside try writes the gzip trailer before toByteArray reads the
        // bytes; without it the data would be cut short.
        try (GZIPOutputStream out = new GZIPOutputStream(bos)) {
            out.write(text.getBytes());
        }
        return bos.toByteArray();
    }

    static byte[] deflate(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // nowrap true writes raw deflate data with no zlib header or checksum, a form the agent
        // must still decode.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bos, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(text.getBytes());
        }
        return bos.toByteArray();
    }

    @Test
    public void executeReadsCodeHeadersBodyAndEncoding() throws Exception {
        // The second argument is sent as the Referer header, checked through lastHeaders.
        UrlResponse response = agent.execute(server.url("/page"), "http://refer.example/");
        assertEquals(200, response.getCode());
        // The header is found under its lower-case name.
        assertEquals(HTML, response.getHeader("content-type"));
        assertEquals("utf-8", response.getEncoding());
        // The content holds the raw bytes, with references still unconverted.
        assertEquals("<p>中文 &#20013;&#x6587;</p>", new String(response.getContent(), response.getEncoding()));
        assertEquals("http://refer.example/", server.lastHeaders.getFirst("Referer"));

        UrlResponse gb = agent.execute(server.url("/gb"), null);
        // The encoding comes from the meta tag, since the header gives none.
        assertEquals("gb2312", gb.getEncoding());
        assertTrue(gb.getHtmlSource().contains("<p>中文</p>"));
    }

    @Test
    public void executeFollowsRedirectsAndDecodesBodies() throws Exception {
        UrlResponse response = agent.execute(server.url("/jump"), null);
        assertEquals(200, response.getCode());
        assertEquals(server.url("/page"), response.getFollowedUrl());

        // The Location holds UTF-8 bytes as ISO-8859-1 characters plus a space; the server
        // decoding the path to "/中文 page" shows the request went to the repaired, percent-encoded
        // address.
        UrlResponse bad = agent.execute(server.url("/badjump"), null);
        assertEquals(200, bad.getCode());
        assertEquals("/中文 page", server.lastUri.getPath());

        // with redirects off, execute makes the one hop itself
        Configuration manual = new Configuration();
        manual.set("http.redirects.enabled", "false");
        HttpClientAgent manualAgent = new HttpClientAgent(manual);
        // With redirects off the agent still makes one hop itself, for absolute and relative
        // Locations alike.
        assertEquals(server.url("/page"), manualAgent.execute(server.url("/jump"), null).getFollowedUrl());
        assertEquals(server.url("/page"), manualAgent.execute(server.url("/reljump"), null).getFollowedUrl());

        // Both compressed bodies come back decoded.
        assertEquals("zipped", new String(agent.execute(server.url("/gzip"), null).getContent()));
        assertEquals("deflated", new String(agent.execute(server.url("/deflate"), null).getContent()));
    }

    @Test
    public void executeSkipsBodyOutsideAccepts() throws Exception {
        // The trailing arguments list accepted types; application/json matches neither, so the
        // code is kept but the body is replaced by the "SKIP BODY" marker.
        UrlResponse response = agent.execute(server.url("/json"), null, "text/html", "text/plain");
        assertEquals(200, response.getCode());
        assertEquals("SKIP BODY", new String(response.getContent()));
        // An accept entry of "json" is enough for application/json.
        assertEquals("{}", new String(agent.execute(server.url("/json"), null, "json").getContent()));
    }

    @Test
    public void executeGivesUnknownHost() throws Exception {
        // an invalid address literal fails in the JDK itself, with no name lookup
        assertEquals(HttpCode.UNKNOWN_HOST, agent.execute("http://0x1.2.3.4/", null).getCode());
    }

    @Test
    public void fetchConvertsCharacterReferences() throws Exception {
        // fetch returns the decoded text with &#20013; and &#x6587; turned into their characters.
        assertEquals("<p>中文 中文</p>", HttpClientAgent.fetch(server.url("/page")));
    }

    @Test
    public void getFollowedUrlFollowsRedirectAndRefresh() {
        assertEquals(server.url("/page"), agent.getFollowedUrl(server.url("/jump"), 0));
        assertEquals(server.url("/page"), agent.getFollowedUrl(server.url("/refresh"), 0));
        // A text that is no URL gives back the default passed in.
        assertEquals("http://default/", agent.getFollowedUrl("no url", null, "http://default/", 0));
    }

    @Test
    public void getAllRedirectLocationsListsEachHop() throws Exception {
        List<URI> locations = agent.getAllRedirectLocations(server.url("/jump"));
        // One hop, listed as the absolute URI of its target.
        assertEquals(1, locations.size());
        assertEquals(server.url("/page"), locations.get(0).toString());
        // A page with no redirect gives null, not an empty list.
        assertNull(agent.getAllRedirectLocations(server.url("/page")));
    }

    @Test
    public void getHeadersSendsHeadAndKeepsRedirectWhenNotAllowed() throws Exception {
        Metadata headers = agent.getHeaders(server.url("/page"), "http://refer.example/", true);
        // The status code is stored under the name "code" as text.
        assertEquals("200", headers.get("code"));
        assertEquals(HTML, headers.get("Content-Type"));
        assertEquals("http://refer.example/", server.lastHeaders.getFirst("Referer"));

        // The boolean decides whether a redirect is followed: false keeps the 302, true reports
        // the target's 200.
        assertEquals("302", agent.getHeaders(server.url("/jump"), null, false).get("code"));
        assertEquals("200", agent.getHeaders(server.url("/jump"), null, true).get("code"));
    }

    @Test
    public void responseToStringAndHtmlSource() throws Exception {
        UrlResponse response = agent.execute(server.url("/page"), null);
        String text = response.toString();
        // toString starts with the url line, carries the contentType and code lines, and ends with
        // the converted HTML source.
        assertTrue(text.startsWith("url=" + server.url("/page") + "\n"));
        assertTrue(text.contains("contentType=" + HTML + "\ncode=200\n"));
        assertTrue(text.endsWith("<p>中文 中文</p>"));
        assertEquals("<p>中文 中文</p>", response.getHtmlSource());
        // For a non-HTML type getHtmlSource gives an empty string rather than null.
        assertEquals("", agent.execute(server.url("/json"), null).getHtmlSource());
    }

    @Test
    public void getConfigMessageShowsSettings() {
        Configuration conf = new Configuration();
        // setInt stores "7", which getConfigMessage shows as MaxRedirects on its last line with no
        // trailing newline; settings left unset show their defaults.
        conf.setInt("http.max.redirects", 7);
        String message = HttpClientAgent.getConfigMessage(conf);
        assertTrue(message.contains("\tConnectTimeout = \t5000\n"));
        assertTrue(message.endsWith("\tMaxRedirects = \t7"));
    }
}
