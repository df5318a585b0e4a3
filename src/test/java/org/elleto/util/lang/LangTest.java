/*
 * Checks Tibetan code conversion from two source encodings, plus the character and word counts in
 * LanguageUtils.
 */
package org.elleto.util.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LangTest {

    @Test
    public void mappedCodesBecomeTheirWords() throws Exception {
        // ︽ and ﹀ are mapped (tsheg and shad); 纀 is not, and ASCII stays
        assertEquals("纀་ab 1།", TibetEncoding.tongyuanToXimalaya("纀︽ab 1﹀"));
        assertEquals("纀་།", TibetEncoding.banzhidaToXimalaya("纀︽﹀"));
    }

    @Test
    public void countsWordsAndCharacters() {
        assertTrue(LanguageUtils.isHanzi('中'));
        assertFalse(LanguageUtils.isHanzi('a'));
        String text = "中文 words 42 ཀཁ";
        // The total of 6 equals the sum of the three counts asserted below, 2 + 2 + 2.
        assertEquals(6, LanguageUtils.wordCount(text));
        assertEquals(2, LanguageUtils.enWordCount(text));
        assertEquals(2, LanguageUtils.cnCharCount(text));
        assertEquals(2, LanguageUtils.tibetCharCount(text));
        // Each counter returns 0 for null, so the sum of all four is 0.
        assertEquals(0, LanguageUtils.wordCount(null) + LanguageUtils.enWordCount(null)
                + LanguageUtils.cnCharCount(null) + LanguageUtils.tibetCharCount(null));
    }
}
