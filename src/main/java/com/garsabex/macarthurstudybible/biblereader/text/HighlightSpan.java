/*
 * Paints a background color behind a verse and keeps that color in its own field, so
 * formatVerseSpans can change it after ReaderFormats.applyVerse attaches one span per verse.
 * getBackgroundColor and updateDrawState both read the field, so a color of 0 gives a fully
 * transparent background. The same pass also stores a fill color and a last-line flag through the
 * two extra setters.
 */
package com.garsabex.macarthurstudybible.biblereader.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.LineBackgroundSpan;

public class HighlightSpan extends BackgroundColorSpan implements LineBackgroundSpan {
	private int color;
	private boolean fillLastLine;
	private int firstLineNextSpanFillColor;

	public HighlightSpan(int highlightColor) {
		super(highlightColor);
		this.color = highlightColor;
	}

	@Override
	public int getBackgroundColor() {

		return color;
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {

		// bgColor is the color the text layout paints behind the run, so taking it from the field
		// makes setColor show up on the next draw.
		textPaint.bgColor = getBackgroundColor();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(color);
	}

	public void setColor(int color){
		this.color = color;
	}

	public void setFirstLineNextSpanFillColor(int firstLineNextSpanFillColor){
		this.firstLineNextSpanFillColor = firstLineNextSpanFillColor;
	}

	public void setFillLastLine(boolean fillLastLine){
		this.fillLastLine = fillLastLine;
	}


	@Override
	public void drawBackground(Canvas c,
							   Paint p,
							   int left,
							   int right,
							   int top,
							   int baseline,
							   int bottom,
							   CharSequence text,
							   int start,
							   int end,
							   int lnum) {

	}

	private HighlightSpan getNextSpan(Spannable text){
		int spanStart = text.getSpanEnd(this);
		HighlightSpan[] spans = text.getSpans(spanStart, text.length(), HighlightSpan.class);

		if(spans != null){
			int spanCount = spans.length;
			if(spanCount > 0 && !spans[0].equals(this)){
				return spans[0];
			} else if (spanCount > 1 && !spans[1].equals(this)){
				return spans[1];
			}
		}
		return null;
	}
}
