package org.elleto.algorithm.emr;

/**
 * A run of sibling nodes: the children start..end, inclusive, of one parent.
 */
public class DataChunk {
	private DataNode parent;
	private int start;
	private int end;

	public DataChunk(DataNode parent, int start, int end) {
		this.parent = parent;
		this.start = start;
		this.end = end;
	}

	public int getLength() {
		// Bounds are inclusive: start 2 and end 4 give 3 nodes, and start equal to end gives a
		// one-node chunk.
		return end - start + 1;
	}

	public DataNode getNode(int i) {
		// i counts from the chunk's first node, not from the parent's first child.
		return parent.getChild(start + i);
	}

	/**
	 * The chunk's text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < getLength(); i++) {
			sb.append(getNode(i).getTextContent());
		}
		return sb.toString();
	}
}
