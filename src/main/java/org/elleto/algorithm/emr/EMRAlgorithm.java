/*
 * Finds data regions, which are runs of adjacent sibling chunks whose subtrees look alike. EMR
 * walks the DataNode tree depth first. At every node below the root it calls findCandidateRegions
 * once for each chunk length from 1 to maxChunkLen. That method cuts the children into
 * fixed-length chunks for each starting offset and groups neighbours whose SIM score passes the
 * threshold. SIM compares chunks position by position with a weighted simple tree match, scaled by
 * the chunks' own weights, and getMaxRegion keeps the region with the largest node-range length.
 */
package org.elleto.algorithm.emr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.w3c.dom.Node;

public class EMRAlgorithm {
	/**
	 * A run is kept only when it has more than this many chunks, so at least three.
	 */
	private static final int MIN_REGION_LEN = 2;
	/**
	 * isInvalid treats a chunk made only of these tags as invalid.
	 */
	private static Set<String> invalidTags = new HashSet<String>();
	static {
		invalidTags.add("a");
		invalidTags.add("em");
		invalidTags.add("br");
		invalidTags.add("font");
		invalidTags.add("b");
		invalidTags.add("script");
	};
	
	/**
	 * Returns null when no region is found; on a tie the earlier region stays, since only a
	 * strictly larger score replaces it.
	 */
	public DataRegion getMaxRegion(DataNode node, int maxChunkLen, double threshold) {
		List<DataRegion> regions = doEMR(node, maxChunkLen, threshold);
		DataRegion maxRegion = null;
		for (DataRegion r : regions) {
			if (maxRegion==null) {
				maxRegion = r;
			} else if (maxRegion.getNodeRangeLength() < r.getNodeRangeLength()) {
				maxRegion = r;
			}
		}
		return maxRegion;
	}
	
	public List<DataRegion> doEMR(DataNode node, int maxChunkLen, double threshold) {
		List<DataRegion> regions = new ArrayList<DataRegion>();
		
		EMR(node, maxChunkLen, threshold, regions);
		
		return regions;
	}
	
	private void EMR(DataNode node, int maxChunkLen, double threshold, List<DataRegion> regions) {
		// The depth-0 root is skipped; with DocumentReader that is the document node itself.
		if (node.getDepth() > 0) {
			for (int chunkLen=1; chunkLen<=maxChunkLen; chunkLen++) {
				regions.addAll(findCandidateRegions(node, chunkLen, threshold));
			}			
		}
		for (DataNode child : node.getChildren()) {
			EMR(child, maxChunkLen, threshold, regions);
		}
	}
	
	/**
	 * A chunk holding any text node is invalid at once; otherwise it is invalid when every node is
	 * in invalidTags. Example: a and br is invalid, while a and div is valid.
	 */
	private boolean isInvalid(DataChunk chunk) {
		boolean hasValidTag = false;
		for (int i=0; i<chunk.getLength(); i++) {
			DataNode node = chunk.getNode(i);
			if (node.getType() == Node.TEXT_NODE) {
				return true;
			}
			if (!invalidTags.contains(node.getName())) {
				hasValidTag = true;
			}
		}
		return !hasValidTag;
	}
	
	private List<DataRegion> findCandidateRegions(DataNode parent, int chunkLength, double threshold) {
		List<DataRegion> candidateRegions = new ArrayList<DataRegion>();
		
		// Each offset gives a different alignment. With length 2 and five children, offset 0 gives
		// chunks [0,1] and [2,3], and offset 1 gives [1,2] and [3,4].
		for (int start=0; start<chunkLength; start++) {
			Queue<DataChunk> queue = findCandidateChunks(parent, chunkLength, start);
			DataChunk chunk1 = queue.poll();
			DataChunk chunk2 = null;
			DataRegion tempDR = new DataRegion();
			tempDR.addChunk(chunk1);
			
			while(queue.size() > 0) {
				chunk2 = queue.poll();
				// An invalid chunk1, or a score at or below the threshold, closes the current run.
				// The run is kept only if it is longer than MIN_REGION_LEN, and a new run starts
				// at chunk2.
				if (isInvalid(chunk1) || !(SIM(chunk1, chunk2) > threshold)) {
					if (tempDR.getLength() > MIN_REGION_LEN) {
						candidateRegions.add(tempDR);
					}
					
					tempDR = new DataRegion();
					tempDR.addChunk(chunk2);
				} else {
					tempDR.addChunk(chunk2);
				}
				chunk1 = chunk2;
			}
			if (tempDR.getLength() > MIN_REGION_LEN) {
				candidateRegions.add(tempDR);
			}
		}
		
		return candidateRegions;
	}

	private Queue<DataChunk> findCandidateChunks(DataNode parent, int chunkLength, int start) {
		Queue<DataChunk> chunks = new LinkedList<DataChunk>();
		int end;
		// Trailing children too few to fill a chunk are left out; i jumps past end, so chunks
		// never overlap.
		for (int i=start; i<parent.getChildrenLength(); i=end+1) {
			end = i + chunkLength - 1;
			if (end < parent.getChildrenLength()) {
				DataChunk chunk = new DataChunk(parent, i, end);
				chunks.add(chunk);
			}
		}
		
		return chunks;
	}

	private double SIM(DataChunk chunk1, DataChunk chunk2) {
		// Identical chunks score 1, because CM then equals each chunk's weight w, giving 2w / (w +
		// w).
		return 2 * CM(chunk1, chunk2) / (weight(chunk1) + weight(chunk2));
	}
	
	// weighted simple tree matching between two subtrees
	private double modifiedSTM(DataNode ta, DataNode tb, int relativeDepth) {
		// Roots with different names match nothing. Otherwise M[i][j] is the best total from
		// matching, in order, the first i children of ta with the first j of tb, where each paired
		// child adds its own recursive match.
		if (!ta.getName().equals(tb.getName())) {
			return 0;
		}
		
		int m = ta.getChildrenLength();
		int n = tb.getChildrenLength();
		
		double[][] M = new double[m+1][n+1];
		for (int i=0; i<=m; i++) {
			M[i][0] = 0;
		}
		for (int j=0; j<=n; j++) {
			M[0][j] = 0;
		}
		for (int i=1; i<=m; i++) {
			for (int j=1; j<=n; j++) {
				M[i][j] = Math.max(Math.max(M[i][j-1], M[i-1][j]), M[i-1][j-1] + modifiedSTM(ta.getChild(i-1), tb.getChild(j-1), relativeDepth+1));
			}
		}
		
		// The matched roots add the mean of their two weights to the children's best total.
		return M[m][n] + (weight(ta, relativeDepth) + weight(tb, relativeDepth)) / 2;
	}
	
	private double weight(DataNode node, int relativeDepth) {
		// Only the top three levels are weighted down: text gives 0, font, br, em and span give
		// 0.5, and anything else gives 1. Below that, every node counts 1, text included.
		if (relativeDepth < 3) {
			if (node.getType() == Node.TEXT_NODE) {
				return 0.0;
			} else if (node.getName().equals("font") || node.getName().equals("br")
					|| node.getName().equals("em") || node.getName().equals("span")) {
				return 0.5;
			} else {
				return 1;
			} 
		} else {
			return 1.0;
		}
	}
	
	private double weight(DataChunk chunk) {
		double weight = 0.0;
		Queue<DataNode> q = new LinkedList<DataNode>();
		int startDepth = 0;
		for (int i=0; i<chunk.getLength(); i++) {
			// startDepth ends as the depth of the chunk's last node, and each node is weighted by
			// its depth relative to that.
			startDepth = chunk.getNode(i).getDepth();
			q.add(chunk.getNode(i));
		}
		
		while(!q.isEmpty()) {
			DataNode node = q.poll();
			for (DataNode child : node.getChildren()) {
				q.add(child);
			}
			weight += weight(node, node.getDepth() - startDepth);
		}
		
		return weight;
	}
	
	private double CM(DataChunk chunk1, DataChunk chunk2) {
		double mapping = 0;
		for (int i=0; i<chunk1.getLength(); i++) {
			// Nodes are paired by position, so chunk2 must be at least as long as chunk1. Both
			// come from findCandidateChunks with the same length.
			mapping += modifiedSTM(chunk1.getNode(i), chunk2.getNode(i), 0);
		}
		return mapping;
	}
}
