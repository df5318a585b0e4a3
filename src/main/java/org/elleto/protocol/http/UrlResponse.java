/*
 * Holds one fetched HTTP response: the original URL, the URL reached after redirects, the status
 * code, the raw body bytes and the headers. The charset is detected lazily from headers and body
 * and then cached. toString and getHtmlSource decode the body only for content types starting with
 * "text", defaulting to UTF-8, and pass the text through HtmlUtils.convertHtmlCode.
 */
package org.elleto.protocol.http;

import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.elleto.protocol.Response;
import org.elleto.protocol.metadata.Metadata;
import org.elleto.protocol.metadata.SpellCheckedMetadata;
import org.elleto.util.html.HtmlUtils;

public class UrlResponse implements Response{
  /** 重定向前的原始链接 */
  private URL url;

  /** 重定向后的请求链接 */
  private String followedUrl;

  /** http状态码 */
  private int code;

  /** 响应内容 */
  private byte[] content;

  /** 响应头 */
  private Metadata headers = new SpellCheckedMetadata();

  /**
   * Null until set or detected; a value from setEncoding wins over detection, and a detected value
   * is not refreshed when content or headers change later.
   */
  private String encoding = null;

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public String getEncoding() {
    // A detection that returns null is not cached, so it reruns on every call until it finds a
    // charset.
    if (encoding == null) {
      encoding = HttpEncodingDetector.getEncoding(headers, content);
    }
    return encoding;
  }

  @Override
  public byte[] getContent() {
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  @Override
  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  @Override
  public Metadata getHeaders() {
    return headers;
  }

  @Override
  public String getHeader(String key) {
    return headers.get(key);
  }

  public void setHeaders(Metadata headers) {
    this.headers = headers;
  }

  public String getContentType() {
    return HttpEncodingDetector.getContentType(headers);
  }

  @Override
  public URL getUrl() {
    return url;
  }

  public void setUrl(URL url) {
    this.url = url;
  }

  public String getFollowedUrl() {
    return followedUrl;
  }

  public void setFollowedUrl(String followedUrl) {
    this.followedUrl = followedUrl;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("url=" + this.url + "\n");
    sb.append("followedUrl=" + this.followedUrl + "\n");
    sb.append("contentType=" + this.getContentType() + "\n");
    sb.append("code=" + this.code + "\n");
    sb.append("HEADERS:\n");
    for (String key : headers.names()) {
      // A null header name prints its value without the "name : " prefix.
      sb.append((key == null ? "" : key + " : ") + headers.get(key) + "\n");
    }
    sb.append("\n");

    // Unlike getHtmlSource, the body is shown only for status 200; e.g. a 404 with an HTML body
    // prints the headers only.
    if (code == 200 && content != null) { // 只有正常返回的情况下才会有正文内容
      String encoding = this.getEncoding();
      if (encoding == null) {
        encoding = "utf-8";
      }

      String contentType = this.getContentType();
      if (contentType != null && contentType.startsWith("text")) { // 只有返回是文本，才会有正文内容
        try {
          sb.append(new String(this.content, encoding));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    }
    return HtmlUtils.convertHtmlCode(sb.toString());
  }

  public String getHtmlSource() {
    StringBuffer sb = new StringBuffer();
    if (content != null) { // 有响应内容时才输出正文
      String encoding = this.getEncoding();
      if (encoding == null) {
        encoding = "utf-8";
      }

      String contentType = this.getContentType();
      if (contentType != null && contentType.startsWith("text")) { // 只有返回是文本，才会有正文内容
        try {
          sb.append(new String(this.content, encoding));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    }
    return HtmlUtils.convertHtmlCode(sb.toString());
  }
}
