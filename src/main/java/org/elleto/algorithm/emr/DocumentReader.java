/*
 * Turns an HTML page or an existing DOM into a tree of DataNode objects for the region finder. The
 * URL form fetches the bytes over HTTP, decodes them with the caller's encoding and parses them
 * with the NekoHTML DOM parser. It then hands the document to read(Node), which makes the root at
 * depth 0 and lets add recurse, so each child gets its parent's depth plus one. Comments and
 * white-space-only text are dropped, and attributes are copied onto the node that owns them.
 */
package org.elleto.algorithm.emr;

import java.io.StringReader;
import java.util.List;

import org.cyberneko.html.parsers.DOMParser;
import org.elleto.protocol.http.HttpClientAgent;
import org.elleto.protocol.http.UrlResponse;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DocumentReader {
	/**
	 * Fetches the page, decodes it with the given encoding and reads its DOM, with lower-case
	 * element names.
	 */
	public static DataNode read(String url, String encoding) throws Exception {
		UrlResponse response = new HttpClientAgent().execute(url);
		String html = new String(response.getContent(), encoding);
		DOMParser parser = new DOMParser();
		parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
				"org.apache.xerces.dom.DocumentImpl");
		// Element names come out lower case, matching the lower-case tag names that the counting
		// and weighting code compares against.
		parser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
		parser.parse(new InputSource(new StringReader(html)));
		return read(parser.getDocument());
	}

	public static DataNode read(Node root) throws Exception {
		DataNode dataRoot = new DataNode(root.getNodeName(),
				root.getNodeType(), root.getNodeValue());
		dataRoot.setDepth(0);
		add(root, dataRoot, 1);
		return dataRoot;
	}

	/**
	 * childDepth is the depth given to each node built from parent's children; passing childDepth
	 * + 1 on recursion keeps depth equal to the distance from the root.
	 */
	static void add(Node parent, DataNode dataParent, int childDepth) {
		NodeList list = parent.getChildNodes();
		// The null check makes a parent without a child list yield no children.
		for (int i = 0; list != null && i < list.getLength(); i++) {
			Node node = list.item(i);
			// Attribute nodes do not normally appear in a DOM child list, so this branch only
			// handles any that do, with their names lowered.
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				dataParent.addAttribute(node.getNodeName().toLowerCase(), node.getNodeValue());
			}else if (node.getNodeType() == Node.COMMENT_NODE) {
				continue;
			} else if (node.getNodeType() == Node.TEXT_NODE) {
				// Text that is white space only, such as line ends and indentation, is dropped.
				if (node.getTextContent() != null && !node.getTextContent().trim().isEmpty()) {
					DataNode dataNode = new DataNode(node.getNodeName(),
							node.getNodeType(), node.getTextContent());
					dataNode.setDepth(childDepth);
					dataParent.addChild(dataNode);
				}
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				DataNode dataNode = new DataNode(node.getNodeName(),
						node.getNodeType(), node.getNodeValue());

				NamedNodeMap attrs = node.getAttributes();
				for (int j = 0; attrs != null && j < attrs.getLength(); j++) {
					Node item = attrs.item(j);
					dataNode.addAttribute(item.getNodeName(), item.getNodeValue());
				}

				dataNode.setDepth(childDepth);
				dataParent.addChild(dataNode);

				// Recursion goes as deep as the document's element nesting.
				add(node, dataNode, childDepth + 1);
			}
		}
	}

	/**
	 * Runs the region finder with chunks of up to five siblings and a similarity above 0.6 over
	 * two result pages. It prints the text of the first node of each region's first chunk.
	 */
	public static void main(String[] args) throws Exception {
		EMRAlgorithm emr = new EMRAlgorithm();
		DataNode root = DocumentReader.read("http://www.google.cn/search?q=13900000000", "utf8");
		List<DataRegion> regions = emr.doEMR(root, 5, 0.6);
		root = DocumentReader.read("http://www.baidu.com/s?wd=13900000000", "gb2312");
		regions.addAll(emr.doEMR(root, 5, 0.6));
		for (DataRegion region : regions) {
			System.out.println(region.getChunks().get(0).getNode(0).getTextContent());
		}
	}
}
