/*
 * Holds a run of sibling chunks that the matching step grouped together, and gives the run a size
 * score. getNodeRangeLength adds up getNodeCount for each chunk, plus five per chunk. getNodeCount
 * is a breadth-first walk that stops at font and em nodes, so a longer run of bigger chunks scores
 * higher.
 */
package org.elleto.algorithm.emr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class DataRegion {
	private List<DataChunk> chunks = new ArrayList<DataChunk>();	
	
	/**
	 * Nodes named here are not counted, and neither is anything below them, because their children
	 * are never queued.
	 */
	private static Set<String> skippedTags = new HashSet<String>();
	static {
		skippedTags.add("font");
		skippedTags.add("em");
	}
	
	public List<DataChunk> getChunks() {
		return chunks;
	}
	
	public DataChunk getChunk(int pos) {
		return chunks.get(pos);
	}
	
	public void addChunk(DataChunk chunk) {
		this.chunks.add(chunk);
	}
	
	public int getLength() {
		return chunks.size();
	}
	
	public double getNodeRangeLength() {
		double len = 0;
		for (DataChunk chunk : chunks) {
			len += getNodeCount(chunk);
		}
		// Example: two chunks with 4 and 6 counted nodes give 10 + 2 * 5 = 20.
		return len + chunks.size() * 5;
	}
	
	public int getNodeCount(DataChunk chunk) {
		int count = 0;
		Queue<DataNode> q = new LinkedList<DataNode>();
		for (int i=0; i<chunk.getLength(); i++) {
			q.add(chunk.getNode(i));
		}
		
		while (!q.isEmpty()) {
			DataNode n = q.poll();
			if (skippedTags.contains(n.getName())) {
				continue;
			}
			count++;
			for (DataNode child : n.getChildren()) {
				q.add(child);
			}
		}
		
		return count;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int i=1;
		for (DataChunk c : chunks) {
			sb.append("chunk " + (i++) + ": ");
			sb.append(c);
			sb.append("\n");
		}
		return sb.toString();
	}
}
