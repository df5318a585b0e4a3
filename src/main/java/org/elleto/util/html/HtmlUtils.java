package org.elleto.util.html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

    /**
     * Only decimal and hex references that end with ';' match. &amp; and a reference without ';'
     * are left alone.
     */
    private static final Pattern numericReference = Pattern.compile("&#([xX][0-9a-fA-F]+|[0-9]+);");

    /**
     * Turns numeric character references (&amp;#20013; and &amp;#x4E2D;) into their characters.
     * Markup and named entities stay as they are.
     */
    public static String convertHtmlCode(String html) {
        if (html == null) {
            return null;
        }
        Matcher m = numericReference.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String code = m.group(1);
            String replacement = m.group();
            try {
                int codePoint = code.charAt(0) == 'x' || code.charAt(0) == 'X'
                        ? Integer.parseInt(code.substring(1), 16) : Integer.parseInt(code);
                // Values past U+10FFFF are kept as written.
                if (Character.isValidCodePoint(codePoint)) {
                    // A code point above U+FFFF becomes a surrogate pair.
                    replacement = new String(Character.toChars(codePoint));
                }
            } catch (NumberFormatException e) {
                // too large for a code point: kept as written
            }
            // quoteReplacement keeps a '$' or '\' in the decoded text from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
