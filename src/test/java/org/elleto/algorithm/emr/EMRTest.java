/*
 * Tests the EMR pieces: DocumentReader fetches pages from a local TestServer into DataNode trees,
 * EMRAlgorithm.getMaxRegion finds the repeated sibling run, DataRegion counts and prints chunks,
 * XPathExtractor reads totals and snippets from Google and Baidu style markup parsed with
 * NekoHTML, and SnippetFilter drops repeated URLs. The server starts once for the class and stops
 * after all its tests.
 */
package org.elleto.algorithm.emr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyberneko.html.parsers.DOMParser;
import org.elleto.TestServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class EMRTest {
    private static TestServer server;

    @BeforeClass
    public static void serve() throws Exception {
        // The list page has eight li items, each a link and a span, laid out with CRLF line breaks
        // and indentation.
        StringBuilder list = new StringBuilder("<html>\r\n<body>\r\n  <div class=\"head\"><h1>Results</h1>\r\n    <p>Some <b>words</b></p>\r\n  </div>\r\n  <ul>\r\n");
        for (int i = 1; i <= 8; i++) {
            list.append("    <li>\r\n      <a href=\"/r").append(i).append("\">Result ").append(i).append("</a>\r\n      <span>line of text ").append(i).append("</span>\r\n    </li>\r\n");
        }
        list.append("  </ul>\r\n  <p>footer</p>\r\n</body>\r\n</html>\r\n");
        server = new TestServer();
        server.page("/list", 200, list.toString().getBytes(StandardCharsets.UTF_8), "Content-Type", "text/html; charset=utf-8");
        // No group of repeated siblings, so getMaxRegion is expected to return null; the bytes use
        // the platform charset, which is enough for this ASCII text.
        server.page("/plain", 200, "<html>\n <body>\n  <h1>Title</h1>\n  <p>one paragraph</p>\n  <div><b>bold</b></div>\n </body>\n</html>".getBytes(),
                "Content-Type", "text/html");
        // GB2312 bytes with no charset in the header, so the text reads back right only when
        // DocumentReader uses the encoding passed to it.
        server.page("/gb", 200, "<html><body><p>中文页面</p></body></html>".getBytes("GB2312"), "Content-Type", "text/html");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void maxRegionOfAnIndentedListPage() throws Exception {
        DataNode root = DocumentReader.read(server.url("/list"), "utf-8");
        DataRegion region = new EMRAlgorithm().getMaxRegion(root, 5, 0.6);
        // One chunk per li; the expected text carries none of the page's line breaks or
        // indentation, so no whitespace text reaches these nodes.
        assertEquals(8, region.getLength());
        assertEquals("li", region.getChunk(0).getNode(0).getName());
        assertEquals("Result 1line of text 1", region.getChunk(0).getNode(0).getTextContent());
        // A chunk's toString joins the text of its nodes, here the single li.
        assertEquals("Result 8line of text 8", region.getChunk(7).toString());

        assertNull(new EMRAlgorithm().getMaxRegion(DocumentReader.read(server.url("/plain"), "utf-8"), 5, 0.6));
        assertEquals("中文页面", DocumentReader.read(server.url("/gb"), "gb2312").getTextContent());
    }

    @Test
    public void regionCountsNodesWithoutFontAndEm() {
        // Two li nodes, each holding a font element with the text "red" and then the text "itemN".
        DataNode parent = new DataNode("ul", Node.ELEMENT_NODE, null);
        for (int i = 0; i < 2; i++) {
            DataNode li = new DataNode("li", Node.ELEMENT_NODE, null);
            DataNode font = new DataNode("font", Node.ELEMENT_NODE, null);
            font.addChild(new DataNode("#text", Node.TEXT_NODE, "red"));
            li.addChild(font);
            li.addChild(new DataNode("#text", Node.TEXT_NODE, "item" + i));
            parent.addChild(li);
        }
        DataRegion region = new DataRegion();
        region.addChunk(new DataChunk(parent, 0, 0));
        region.addChunk(new DataChunk(parent, 1, 1));
        // Of the four nodes in the first li's subtree, 2 are expected to be counted.
        assertEquals(2, region.getNodeCount(region.getChunk(0)));
        assertEquals(2 + 2 + 2 * 5, region.getNodeRangeLength(), 0.0);
        // toString numbers chunks from 1, one line each, and the text still includes the font's
        // "red", since DataChunk uses getTextContent.
        assertEquals("chunk 1: reditem0\nchunk 2: reditem1\n", region.toString());
    }

    static Document parse(String html) throws Exception {
        // NekoHTML builds a DOM from an HTML string, so the extractor tests need no server.
        DOMParser parser = new DOMParser();
        parser.parse(new InputSource(new StringReader(html)));
        return parser.getDocument();
    }

    @Test
    public void extractGoogleResults() throws Exception {
        Document doc = parse("<html><body><p id=resultStats>About <b>1</b> of <b>12,345</b> results</p>"
                + "<div id=res><div><ol>"
                + "<li><h3><a href='http://a.example/'>First</a></h3><div>first <b>text</b><cite>a.example</cite> more</div></li>"
                + "<li><h3><a href='http://b.example/'>Second</a></h3><div>second text</div></li>"
                + "</ol></div></div></body></html>");
        XPathExtractor.ExtractResult result = XPathExtractor.extractGoogleDocs(doc);
        // The expected 12345 comes from "12,345" in resultStats, with its comma dropped, and not
        // from the "1" before it.
        assertEquals(12345, result.getTotal());
        assertEquals(2, result.getTopSnippets().size());
        Snippet first = result.getTopSnippets().get(0);
        assertEquals("First", first.getTitle());
        assertEquals("http://a.example/", first.getUrl());
        // The expected content ends before the cite element, leaving out "a.example" and the "
        // more" after it, while keeping the bold word's text.
        assertEquals("first text", first.getContent());

        // No resultStats gives a total of 0, and an item holding only a heading gives no snippet.
        Document none = parse("<html><body><div id=res><div><ol><li><h3><a href='x'>x</a></h3></li></ol></div></div></body></html>");
        assertEquals(0, XPathExtractor.extractGoogleTotal(none));
        assertTrue(XPathExtractor.extractGoogleDocs(none).getTopSnippets().isEmpty());
    }

    @Test
    public void extractBaiduResults() throws Exception {
        Document doc = parse("<html><body><table><tr><td align=right>1,020</td></tr></table>"
                + "<table><tr><td class=f><a href='http://a.example/'>Title A</a><br>text <a href='http://other/'>more</a>"
                + "<font color='#666666'>grey</font><font color='#008000'>a.example 2k</font></td></tr></table>"
                + "</body></html>");
        XPathExtractor.ExtractResult result = XPathExtractor.extractBaiduDocs(doc);
        // The count "1,020" in the right-aligned cell reads as 1020.
        assertEquals(1020, result.getTotal());
        Snippet snippet = result.getTopSnippets().get(0);
        assertEquals("Title A", snippet.getTitle());
        assertEquals("http://a.example/", snippet.getUrl());
        // The content leaves out the second link's text and the text of the font colored #008000,
        // keeping "text" and the other font's "grey".
        assertEquals("text grey", snippet.getContent());

        // Without a right-aligned count cell the total is 0.
        assertEquals(0, XPathExtractor.extractBaiduDocs(parse("<html><body><table><tr><td class=f>x</td></tr></table></body></html>")).getTotal());
    }

    @Test
    public void snippetFilterKeepsFirstOfEachUrl() {
        List<Snippet> snippets = new ArrayList<Snippet>();
        // Titles are the URL plus the list index: u10, u21, u12, u13, u34, u25.
        for (String url : Arrays.asList("u1", "u2", "u1", "u1", "u3", "u2")) {
            Snippet snippet = new Snippet();
            snippet.setUrl(url);
            snippet.setTitle(url + snippets.size());
            snippets.add(snippet);
        }
        // The first snippet of each URL is kept, in input order, so u10, u21 and u34 remain.
        List<Snippet> kept = SnippetFilter.doFilter(snippets);
        assertEquals(3, kept.size());
        assertEquals("u10", kept.get(0).getTitle());
        assertEquals("u21", kept.get(1).getTitle());
        assertEquals("u34", kept.get(2).getTitle());
    }
}
