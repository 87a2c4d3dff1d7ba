/*
 * Colors a piece of text with a color that setColor can replace after the span is attached, and
 * tags it with a ForegroundColorSpanType. ReaderFormats creates one for each chapter title,
 * heading, verse number, word of Christ, cross-reference and footnote, and its recoloring passes
 * switch on getSpanType to choose each new color.
 */
package com.garsabex.macarthurstudybible.biblereader.text;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import com.garsabex.macarthurstudybible.biblereader.Enums;

public class CustomForegroundColorSpan extends ForegroundColorSpan {
	private int color;
	private Enums.ForegroundColorSpanType spanType;

	public CustomForegroundColorSpan(Enums.ForegroundColorSpanType spanType,
									 int color) {
		super(color);
		this.spanType = spanType;
		this.color = color;
	}

	/**
	 * Returns the field, not the color given to the superclass, so a setColor call shows up on the
	 * next draw.
	 */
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

	public Enums.ForegroundColorSpanType getSpanType() {
		return spanType;
	}
}
