/*
 * Holds one search result's title, URL and content in mutable fields, each null until its setter
 * runs; the extractors and SnippetFilter in EMRTest fill and read them.
 */
package org.elleto.algorithm.emr;

/**
 * One search result: its title, URL and content.
 */
public class Snippet {
	private String title;
	private String url;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
