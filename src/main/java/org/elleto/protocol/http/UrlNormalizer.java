/*
 * Canonicalises a URL string with the normalizer package's URL parser, returning the input
 * unchanged if parsing throws.
 */
package org.elleto.protocol.http;

import org.elleto.protocol.normalizer.URL;

public class UrlNormalizer {
  /**
   * 标准化url，解析失败时返回原url
   */
  public static String normalize(String url) {
    String normalizedUrl = url;
    try {
      URL u = URL.parse(url);
      normalizedUrl = u.toString();
    } catch (Exception e) {
    }
    return normalizedUrl;
  }
}
