/*
 * A plain mutable holder of five strings, each with a getter and setter pair that does no checks,
 * so every field stays null until its setter runs, and any value, null included, is stored as
 * given.
 */
package com.quaviro.media.show;

/**
 * The five tags of a show, as XMLTagger.getShowTag reads them from a SHOW file.
 */
public class ShowTag {
	private String title;
	private String topic;
	private String rating;
	private String keywords;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
