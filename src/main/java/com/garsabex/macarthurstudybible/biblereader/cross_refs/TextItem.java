/*
 * Plain-text inline entry with an optional type tag. Each predicate compares the tag exactly
 * against one fixed string.
 */
package com.garsabex.macarthurstudybible.biblereader.cross_refs;

import android.view.View;

public class TextItem implements InlineItem
	{
		private String text, type;
		public TextItem(String text, String type)
			{
			this.text = text;
			this.type = type;
			}
		/**
		 * The empty type matches no predicate. The cross-reference reader uses this constructor
		 * for m lines.
		 */
		public TextItem(String text)
			{
			this.text = text;
			this.type = "";
			}
		public boolean isSeparator()
			{
			return "separator".equals(type);
			}
		public boolean isWeakSeparator()
			{
			return "separator-weak".equals(type);
			}

		public boolean isSameBook()
			{
			return "same-book".equals(type);
			}

		@Override
		public View getView()
			{
			throw new UnsupportedOperationException("Not supported yet.");
			}

		@Override
		public String getText()
			{
			// A null text gives back the literal word "null".
			return text != null ? text : "null";
			}
	}
