/*
 * Groups the ordered items that follow one lettered marker under a verse.
 */
package com.garsabex.macarthurstudybible.biblereader.cross_refs;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;

import java.util.LinkedList;
import java.util.List;

public class InlineRefSet
	{
		private List<InlineItem> crossrefs;
		private String letter;
		private BibleReference reference;

		public InlineRefSet(String letter, BibleReference reference)
			{
			this.letter = letter;
			this.reference = reference;
			crossrefs = new LinkedList<>();
			}

		public String getLetter()
			{
			return letter;
			}

		public BibleReference getReference()
			{
			return reference;
			}

		public List<InlineItem> getItems()
			{
			// Returns the stored list itself, and the cross-reference reader appends items to it
			// directly.
			return crossrefs;
			}

			}
