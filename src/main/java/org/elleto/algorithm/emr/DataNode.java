package org.elleto.algorithm.emr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A node of the page tree that EMR works on: an element with its attributes and children, or a
 * text node with its value.
 */
public class DataNode {
	private String name;
	private short type;
	private String value;
	/**
	 * Stays 0 until setDepth is called.
	 */
	private int depth;
	private List<DataNode> children = new ArrayList<DataNode>();
	/**
	 * Keeps attributes in the order first added; adding a name again replaces its value in place.
	 */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	public DataNode(String name, short type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public short getType() {
		return type;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void addChild(DataNode child) {
		children.add(child);
	}

	public List<DataNode> getChildren() {
		return children;
	}

	public DataNode getChild(int i) {
		return children.get(i);
	}

	public int getChildrenLength() {
		return children.size();
	}

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * A text node's value; for an element, the text of its subtree in document order.
	 */
	public String getTextContent() {
		// A text node answers with its own value and never looks at children.
		if (type == Node.TEXT_NODE) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (DataNode child : children) {
			String text = child.getTextContent();
			// A null text, such as from a text node built with a null value, is skipped, so "null"
			// never enters the result.
			if (text != null) {
				sb.append(text);
			}
		}
		return sb.toString();
	}
}
