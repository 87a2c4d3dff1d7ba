/*
 * Serializable push message payload read from JSON with the keys title, body, image_url, link and
 * link_text. Each value is kept as a plain string with a matching getter and setter. Because the
 * class and all its fields are serializable, the whole object can be written and restored by Java
 * serialization.
 */
package com.garsabex.macarthurstudybible.models;

import java.io.Serializable;

public class PushContent implements Serializable {
	@com.google.gson.annotations.SerializedName("title")
	private String mTitle;

	@com.google.gson.annotations.SerializedName("body")
	private String mBody;

	@com.google.gson.annotations.SerializedName("image_url")
	private String mImageURL;

	/**
	 * The link key fills mLinkURL, and the text shown for the link comes from link_text.
	 */
	@com.google.gson.annotations.SerializedName("link")
	private String mLinkURL;

	@com.google.gson.annotations.SerializedName("link_text")
	private String mLinkText;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		this.mBody = body;
	}

	public String getImageURL() {
		return mImageURL;
	}

	public void setImageURL(String imageURL) {
		this.mImageURL = imageURL;
	}

	public String getLinkURL() {
		return mLinkURL;
	}

	public void setLinkURL(String linkURL) {
		this.mLinkURL = linkURL;
	}

	public String getLinkText() {
		return mLinkText;
	}

	public void setLinkText(String linkText) {
		this.mLinkText = linkText;
	}
}
