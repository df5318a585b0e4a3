/*
 * Counts characters and words in a string with fixed regular expressions. Every counter returns 0
 * for null and otherwise counts non-overlapping matches.
 */
package org.elleto.util.lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguageUtils {

	/**
	 * 判断是否是汉字 \u4e00 ~ \u9fa5
	 * 
	 * @param word
	 * @return
	 */
	public static boolean isHanzi(char word) {
		// Tests the range U+4E00 to U+9FA5 by building a one-character string and matching the
		// whole of it.
		return Character.toString(word).matches("[\u4E00-\u9FA5]");
	}

	/**
	 * 返回指定字符串中的中文字/英文单词数量
	 * 
	 * @param str
	 *            待处理字符串
	 * @return 返回指定字符串中的中文字/英文单词数量
	 */
	public static int wordCount(String str) {
		if (str == null)
			return 0;
		int count = 0;
		// Each Han character and each Tibetan letter counts on its own, while a run of ASCII
		// letters and digits counts once. For "ab12 中文" the count is 3.
		Matcher m = wordCountPattern.matcher(str);
		while (m.find()) {
			count++;
		}
		return count;
	}

	/**
	 * The static patterns are compiled when the class initializes, before any method can use them,
	 * so placing them after the methods does not matter.
	 */
	private static Pattern wordCountPattern = Pattern
			.compile("([\u4e00-\u9fa5]{1})|([\u0f40-\u0f69]{1})|([a-z0-9A-Z]+)");

	/**
	 * 返回指定字符串中的英文单词数量
	 * 
	 * @param str
	 *            待处理字符串
	 * @return 返回指定字符串中的英文单词数量
	 */
	public static int enWordCount(String str) {
		if (str == null)
			return 0;
		int count = 0;
		Matcher m = enWordCountPattern.matcher(str);
		while (m.find()) {
			count++;
		}
		return count;
	}

	private static Pattern enWordCountPattern = Pattern.compile("([a-z0-9A-Z]+)");

	/**
	 * 返回指定字符串中的中文字数
	 * 
	 * @param str
	 *            待处理字符串
	 * @return 返回指定字符串中的中文字数
	 */
	public static int cnCharCount(String str) {
		if (str == null)
			return 0;
		int count = 0;
		Matcher m = cnCharCountPattern.matcher(str);
		while (m.find()) {
			count++;
		}
		return count;
	}

	private static Pattern cnCharCountPattern = Pattern.compile("([\u4e00-\u9fa5]{1})");

	/**
	 * 返回指定字符串中的藏文字数
	 * 
	 * @param str
	 *            待处理字符串
	 * @return 返回指定字符串中的藏文字数
	 */
	public static int tibetCharCount(String str) {
		if (str == null)
			return 0;
		int count = 0;
		Matcher m = tibetCharCountPattern.matcher(str);
		while (m.find()) {
			count++;
		}
		return count;
	}

	private static Pattern tibetCharCountPattern = Pattern.compile("([\u0f40-\u0f69]{1})");
}
