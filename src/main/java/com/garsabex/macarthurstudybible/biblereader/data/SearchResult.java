/*
 * Represents a search hit for one range as a VerseSummary with local ID -1, adding an exact-match
 * flag and a list of word offsets.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import java.util.ArrayList;
import java.util.List;

public class SearchResult extends VerseSummary {
	private boolean exactMatch;
	private List<Integer> wordOffsets;

	public SearchResult(BibleRange range, boolean exactMatch) {
		super(-1, new BibleRange[] { range });
		this.exactMatch = exactMatch;
		this.wordOffsets = new ArrayList<Integer>();
	}
	
	/**
	 * Keeps the given list itself, so addWordOffset appends to the caller's list.
	 */
	public SearchResult(BibleRange range, boolean exactMatch, List<Integer> wordOffsets) {
		super(-1, new BibleRange[] { range });
		this.exactMatch = exactMatch;
		this.wordOffsets = wordOffsets;	
	}

	public void addWordOffset(int offset) {
		wordOffsets.add(offset);
	}
	
	public List<Integer> getWordOffsets() {
		return wordOffsets;
	}
	
	public boolean isExactMatch() {
		return exactMatch;
	}
	
	/**
	 * Returns the same value for every result, so relevance cannot rank them.
	 */
	public int getRelevance() {
		return 1;
	}
}
