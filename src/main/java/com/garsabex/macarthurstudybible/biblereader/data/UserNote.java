/*
 * Represents a note attached to one or more Bible ranges, stored as rich text or as a plain
 * string, with a millisecond timestamp. Constructors without an id leave it at -1 until setId is
 * called.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import android.text.SpannableString;

import com.garsabex.macarthurstudybible.biblereader.util.AppUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserNote {
	private long id = -1;
	private SpannableString richTextNote;
	private String plainNote;
	private BibleRange[] ranges;
	private long timestamp;

	public UserNote(BibleRange[] ranges, String note, long timestamp) {
		this.ranges = ranges;
		this.plainNote = note;
		this.timestamp = timestamp;
	}
	
	public UserNote(long id, BibleRange[] ranges, String note, long timestamp) {
		this.id = id;
		this.ranges = ranges;
		this.plainNote = note;
		this.timestamp = timestamp;
	}
	
	public UserNote(long id, BibleRange[] ranges, SpannableString note, long timestamp) {
		this.id = id;
		this.ranges = ranges;
		this.richTextNote = note;
		this.timestamp = timestamp;
	}
	
	public UserNote(BibleRange[] ranges, SpannableString note, long timestamp) {
		this.ranges = ranges;
		this.richTextNote = note;
		this.timestamp = timestamp;
	}

	/**
	 * Parses the string with AppUtil's web-service UTC date format; on a parse failure it prints
	 * the stack trace and the timestamp stays 0.
	 */
	public UserNote(long id, BibleRange[] ranges, SpannableString note, String timestamp) {
		this.id = id;
		this.ranges = ranges;
		this.richTextNote = note;
		try {
			this.timestamp = AppUtil.dfWebServiceDateUTC.parse(timestamp).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public UserNote(BibleRange[] ranges, SpannableString note, String timestamp) {
		this.ranges = ranges;
		this.richTextNote = note;
		try {
			this.timestamp = AppUtil.dfWebServiceDateUTC.parse(timestamp).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * True whenever a non-null SpannableString was supplied; the plain-string field is then not
	 * read.
	 */
	public boolean isRichText() {
		return richTextNote != null ? true : false;
	}

	/**
	 * A plain note is wrapped in a new SpannableString on each call, so edits to the returned
	 * object are not kept; a rich note returns the stored instance.
	 */
	public SpannableString getNote() {
		if (isRichText()) {
			return richTextNote;
		} else {
			return new SpannableString(plainNote);
		}
	}

	public BibleRange[] getRanges() {
		return ranges;
	}
	
	/**
	 * Builds a new array one element longer on each call, leaving any array a caller got earlier
	 * from getRanges unchanged.
	 */
	public void addRange(BibleRange r) {
		if (ranges == null) {
			ranges = new BibleRange[] { r };
		} else {
			List<BibleRange> rangeList = new ArrayList<BibleRange>(Arrays.asList(ranges));
			rangeList.add(r);
			BibleRange[] array = new BibleRange[rangeList.size()];
			ranges = rangeList.toArray(array);
		}
	}

	public String getTimestampString() {
		return AppUtil.getFriendlyTimeString(timestamp);
	}

	public long getTimestamp() {
		return timestamp;
	}
}
