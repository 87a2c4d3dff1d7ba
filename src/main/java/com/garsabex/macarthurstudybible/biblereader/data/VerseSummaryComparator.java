/*
 * Orders summaries with BibleRange's own compareTo on their first ranges, rather than on their
 * beginnings alone.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import java.util.Comparator;

public class VerseSummaryComparator implements Comparator<VerseSummary> {

	@Override
	public int compare(VerseSummary summary, VerseSummary other) {
		return summary.getRange().compareTo(other.getRange());
	}

}
