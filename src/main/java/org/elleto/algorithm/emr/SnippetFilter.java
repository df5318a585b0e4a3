/*
 * Drops later snippets whose URL repeats an earlier one, keeping the first of each URL in the
 * original order. It edits the given list in place and returns that same list.
 */
package org.elleto.algorithm.emr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnippetFilter {
	
	public static List<Snippet> doFilter(List<Snippet> snippets){
		// remove duplicate
		Map<String, Snippet> snippetsMap = new HashMap<String, Snippet>();
		
		for (int i=0; i<snippets.size(); i++) {
			if (!snippetsMap.containsKey(snippets.get(i).getUrl())) {
				snippetsMap.put(snippets.get(i).getUrl(), snippets.get(i));
			} else {
				snippets.remove(i);
				// Stepping i back makes the next pass read the element that shifted into slot i.
				i--;
			}
		}
		
		snippetsMap.clear();
		snippetsMap = null;
		return snippets;
	}
}
