/*
 * Declares a callback that builds replacement text from a regex Matcher's current match.
 */
package org.elleto.util.markdown;

import java.util.regex.Matcher;

public interface Replacement {
	public String replacement(Matcher matcher);
}
