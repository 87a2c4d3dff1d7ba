/*
 * A list item for a set of Bible ranges, with optional note and date strings and flags that mark a
 * section title or a see-more row. Ordering and equality depend only on the first range: compareTo
 * uses its beginning, equals the whole range. The shorter constructors default note and date to
 * empty strings and both flags to false.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import com.garsabex.macarthurstudybible.list_items.BaseListItem;

import java.util.ArrayList;
import java.util.Arrays;

public class VerseSummary extends BaseListItem implements Comparable<Object> {
	private int localID;
	private String date;
	private BibleRange[] ranges;
	private String note;
	private boolean isSeeMoreTitle;
	private boolean isSectionTitle;

	public VerseSummary(int id, BibleRange[] ranges) {
		this(id, ranges, "", "", false, false);
	}
	
	public VerseSummary(int id, BibleRange[] ranges, String date) {
		this(id, ranges, "", date, false, false);
	}
	
	public VerseSummary(int id, BibleRange[] ranges, String note, String date) {
		this(id, ranges, note, date, false, false);
	}
	
	/**
	 * The arguments go on in the same order, isSectionTitle before isSeeMoreTitle.
	 */
	public VerseSummary(int id, BibleRange[] ranges, boolean isSectionTitle, boolean isSeeMoreTitle) {
		this(id, ranges, "", "", isSectionTitle, isSeeMoreTitle);
	}

	public VerseSummary(int id, BibleRange[] ranges, String note, String date, boolean isSectionTitle, boolean isSeeMoreTitle) {
		this.localID = id;
		this.ranges = ranges;
		this.note = note;
		this.date = date;
		this.isSectionTitle = isSectionTitle;
		this.isSeeMoreTitle = isSeeMoreTitle;
	}

	public int getLocalID() {
		return localID;
	}
	
	public BibleRange[] getRanges() {
		return ranges;
	}
	
	/**
	 * Treats the first range as the primary one; a null or empty array makes this throw.
	 */
	public BibleRange getRange() {
		return ranges[0];
	}

	public String getNote() {
		return note;
	}

	public String getDate() {
		return date;
	}

	public boolean isSectionTitle() {
		return isSectionTitle;
	}

	public boolean isSeeMoreTitle() {
		return isSeeMoreTitle;
	}
	
	public void addRange(BibleRange r) {
		if (ranges == null) {
			ranges = new BibleRange[] { r };
		} else {
			ArrayList<BibleRange> rangeList = new ArrayList<BibleRange>(Arrays.asList(ranges));
			rangeList.add(r);
			BibleRange[] array = new BibleRange[rangeList.size()];
			ranges = rangeList.toArray(array);
		}
	}
	
	@Override
	public int compareTo(Object another) {
		// Casts the argument, so any other type throws ClassCastException. Only beginnings are
		// compared, so two items that start at the same verse return 0 even when their ends
		// differ.
		BibleRange otherRange = ((VerseSummary)another).getRange();
		return this.getRange().getBeginning().compareTo(otherRange.getBeginning());
	}

	@Override
	public boolean equals(Object o) {
		// Summaries with equal first ranges are equal, whatever their notes, dates or flags.
		return ((VerseSummary)o).getRange().equals(getRange());
	}
}
