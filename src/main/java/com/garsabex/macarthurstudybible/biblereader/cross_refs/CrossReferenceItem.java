/*
 * Holds one cross-reference line, split into a target passage and its display text.
 */
package com.garsabex.macarthurstudybible.biblereader.cross_refs;

import android.view.View;

import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;

public class CrossReferenceItem implements InlineItem
	{
		private String text;
		private BibleRange target;
		/**
		 * Text before the first space is parsed as the target range and the rest becomes display
		 * text. A line with no space makes the target substring throw.
		 */
		public CrossReferenceItem(String lineText)
			{
			int spaceIndex = lineText.indexOf(" ");
			text = lineText.substring(spaceIndex + 1);
			target = new BibleRange(lineText.substring(0, spaceIndex));
			}
		public void setText(String text)
			{
			this.text = text;
			}
		
		public BibleRange getTarget()
			{
			return target;
			}

		@Override
		public View getView()
			{
			throw new UnsupportedOperationException("Not supported yet.");
			}

		@Override
		public String getText()
			{
			// Falls back to the literal word "null" after setText(null).
			return text != null ? text : "null";
			}
	}
