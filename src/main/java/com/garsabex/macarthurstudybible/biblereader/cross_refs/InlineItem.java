/*
 * Defines the common contract for entries listed inside a cross-reference set.
 */
package com.garsabex.macarthurstudybible.biblereader.cross_refs;

import android.view.View;

public interface InlineItem
	{
		public View getView();
		public String getText();
	}
