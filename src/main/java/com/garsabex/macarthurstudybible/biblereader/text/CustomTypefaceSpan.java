/*
 * Draws and measures a text range with one concrete Typeface, so measured line widths match what
 * is drawn. Bold or italic that the range already had is simulated when the new face lacks it.
 */
package com.garsabex.macarthurstudybible.biblereader.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that applies the given Typeface object instead of a font family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
	private final Typeface newType;

	public CustomTypefaceSpan(String family, Typeface type) {
		super(family);
		newType = type;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyCustomTypeFace(ds, newType);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyCustomTypeFace(paint, newType);
	}

	/**
	 * Keeps bold or italic styling of the text under the span by faking it when the typeface
	 * lacks it.
	 */
	private static void applyCustomTypeFace(Paint paint, Typeface tf) {
		int oldStyle;
		Typeface old = paint.getTypeface();
		if (old == null) {
			oldStyle = 0;
		} else {
			oldStyle = old.getStyle();
		}

		// Keeps the style bits the old typeface had but the new one lacks, treating a null new
		// face as style 0. Example: an old bold-italic style (3) over a plain new face (0) gives
		// fake 3, so fake bold and the skew are both set.
		int fake = oldStyle & ~(tf == null ? 0 : tf.getStyle());
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}

		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}

		paint.setTypeface(tf);
	}
}
