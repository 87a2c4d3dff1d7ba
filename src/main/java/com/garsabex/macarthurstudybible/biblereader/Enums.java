/*
 * Names the kinds of reader text, one constant each, for foreground colour spans.
 */
package com.garsabex.macarthurstudybible.biblereader;

public class Enums {

	public enum ForegroundColorSpanType {

		chapterTitle,
		footnote,
		crossReference,
		heading,
		subHeading,
		verseNumber,
		wordOfChrist
	};

}
