/*
 * Reads result counts and result snippets from parsed search result pages with fixed XPath
 * queries, one pair of methods per page layout. Each docs method reads the total first, and a
 * total of 0 returns an empty list without scanning items. Otherwise it builds one Snippet per
 * matched item, with title, URL and content. Exceptions are printed and give a result holding
 * whatever total and snippets were gathered before the failure.
 */
package org.elleto.algorithm.emr;

import java.util.ArrayList;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathExtractor {
	
	public static class ExtractResult {
		private long total;
		private List<Snippet> topSnippets;
		
		public ExtractResult(long total, List<Snippet> snippets) {
			this.total = total;
			topSnippets = snippets;
		}
		public long getTotal() {
			return total;
		}
		public void setTotal(long total) {
			this.total = total;
		}
		public List<Snippet> getTopSnippets() {
			return topSnippets;
		}
		public void setTopSnippets(List<Snippet> topSnippets) {
			this.topSnippets = topSnippets;
		}
	}
	
	public static long extractGoogleTotal(Node doc) {
		// The paths use upper-case element names, so they match only a DOM built with upper-case
		// names. Here the count is the second B inside the P with id resultStats.
		String totalResultXPath = "//P[@id='resultStats']/B[2]";
		long total = 0;
		try {
			Node totalResultNode = XPathAPI.selectSingleNode(doc, totalResultXPath);
			if (totalResultNode == null) {
				return 0;
			}
			String resultString = totalResultNode.getTextContent();
			// Only commas are removed. Any other text makes parseLong throw, which is logged and
			// gives 0.
			resultString = resultString.replaceAll(",", "");
			total = Long.parseLong(resultString);
			
			return total;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		
	}
	
	public static ExtractResult extractGoogleDocs(Node doc) {
		List<Snippet> snippets =  new ArrayList<Snippet>();
		long total = 0;
		// Each LI under the ordered list in the res div is one result.
		String itemXPath = "//DIV[@id='res']/DIV/OL/LI";
		try {
			// get total result numbers
			total = extractGoogleTotal(doc);

			if (total == 0) {
				return new ExtractResult(0, snippets);
			}

			NodeList nodeList = XPathAPI.selectNodeList(doc, itemXPath);

			for (int i = 0; i < nodeList.getLength(); i++) {
				Snippet snippet = new Snippet();

				Element node = (Element) nodeList.item(i);
				// Title text and href come from the first H3/A under the item. A missing link
				// throws, which ends the loop and returns the snippets gathered before it.
				Element titleNode = (Element) XPathAPI.selectSingleNode(node, ".//H3/A");
				snippet.setTitle(titleNode.getTextContent());
				snippet.setUrl(titleNode.getAttribute("href"));

				Element contentNode = (Element) XPathAPI.selectSingleNode(node, "DIV");
				StringBuilder content = new StringBuilder();
				Node child = contentNode.getFirstChild();

				// Content is the text of the item's first child DIV, up to but not including its
				// first cite child.
				while (child != null && !"cite".equalsIgnoreCase(child.getNodeName())) {
					content.append(child.getTextContent());
					child = child.getNextSibling();
				}
				snippet.setContent(content.toString());
				snippets.add(snippet);
			}

			return new ExtractResult(total, snippets);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new ExtractResult(total, snippets);
	}
	
	public static long extractBaiduTotal(Node doc) {
		// The first right-aligned TD in the page is read as the count; text other than digits and
		// commas makes parsing fail and yields 0.
		String totalResultXPath = "//TD[@align='right']";
		long total = 0;
		try {
			Node totalResultNode = XPathAPI.selectSingleNode(doc, totalResultXPath);
			if (totalResultNode == null) {
				return 0;
			}
			String resultString = totalResultNode.getTextContent();
			resultString = resultString.replaceAll(",", "");
			total = Long.parseLong(resultString);
			return total;
		} catch (Exception e) {
			e.printStackTrace();
			return total;
		}
	}

	public static ExtractResult extractBaiduDocs(Node doc) {
		List<Snippet> snippets =  new ArrayList<Snippet>();
		
		long total = 0;
		// Each TD with class f is one result.
		String itemXPath = "//TD[@class='f']";

		try {
			// get total result numbers
			total = extractBaiduTotal(doc);

			if (total == 0) {
				return new ExtractResult(0, snippets);
			}

			NodeList nodeList = XPathAPI.selectNodeList(doc, itemXPath);

			for (int i = 0; i < nodeList.getLength(); i++) {
				Snippet snippet = new Snippet();
				StringBuffer contentBuffer = new StringBuffer();

				Element node = (Element) nodeList.item(i);
				NodeList children = node.getChildNodes();
				String title = null;
				for (int j = 0; j < children.getLength(); j++) {
					Node child = children.item(j);
					// The first A child gives title and URL; later A children are skipped and add
					// nothing to the content.
					if ("A".equals(child.getNodeName())) {
						if (null == title) {
							title = child.getTextContent();
							snippet.setUrl(((Element)child).getAttribute("href"));
						}
					} else if ("FONT".equals(child.getNodeName())) {
						// FONT children add their text unless their color attribute is exactly
						// #008000. Every other child, text nodes included, adds its text.
						if (!"#008000".equals(((Element)child).getAttribute("color"))) {
							contentBuffer.append(child.getTextContent());
						}
					} else {
						contentBuffer.append(child.getTextContent());
					}
				}

				snippet.setTitle(title);
				snippet.setContent(contentBuffer.toString());
				snippets.add(snippet);
			}

			return new ExtractResult(total, snippets);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new ExtractResult(total, snippets);
	}
}
