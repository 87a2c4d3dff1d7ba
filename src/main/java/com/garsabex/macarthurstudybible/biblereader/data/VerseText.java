/*
 * Holds the plain text for one Bible range and the time it was created or last read through
 * getText; the verse cache evicts the least recently read entries.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import java.util.Date;

public class VerseText {
	private BibleRange range;
	private String text;
	private long lastAccess;
	
	public VerseText(BibleRange range, String text) {
		this.range = range;
		this.text = text;
		wasAccessed();
	}
	
	public BibleRange getRange() {
		return range;
	}
	
	public String getText() {
		wasAccessed();
		return text;
	}
	
	public long getLastAccess() {
		return lastAccess;
	}
	
	private void wasAccessed() {
		lastAccess = new Date().getTime();
	}
}
