/*
 * Colors one verse's text with a color held in its own field, so ReaderFormats.applyVerse can
 * attach one per verse and formatVerseSpans can recolor it later through setColor without
 * replacing the span. It also keeps the start and end offsets it was created with and the verse's
 * crosswayReference string.
 */
package com.garsabex.macarthurstudybible.biblereader.text;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class BibleTextSpan extends ForegroundColorSpan {
	private int color;
	/**
	 * These offsets are plain ints taken from the constructor, so the builder does not move them
	 * when text is inserted; only setSpanEnd changes the end afterwards.
	 */
	private int spanStart;
	private int spanEnd;
	private String crosswayReference;

	public BibleTextSpan(int color,
						 int start,
						 int end,
						 String crosswayReference) {
		super(color);
		this.color = color;
		this.spanStart = start;
		this.spanEnd = end;
		this.crosswayReference = crosswayReference;
	}

	@Override
	public int getForegroundColor() {

		return color;
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {

		textPaint.setColor(getForegroundColor());
	}

	@Override
	public void writeToParcel(Parcel parcel,
							  int flags) {

		parcel.writeInt(color);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getSpanStart() {

		return spanStart;
	}

	public void setSpanEnd(int spanEnd) {
		this.spanEnd = spanEnd;
	}

	public int getSpanEnd() {

		return spanEnd;
	}

	public String getCrosswayReference() {

		return crosswayReference;
	}
}
