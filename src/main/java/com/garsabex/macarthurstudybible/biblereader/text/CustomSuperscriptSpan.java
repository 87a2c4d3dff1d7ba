/*
 * Raises text by a quarter of the font's ascent; ReaderFormats applies it to verse numbers. It
 * carries no state, so nothing is written to or read from a parcel.
 */
package com.garsabex.macarthurstudybible.biblereader.text;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

public class CustomSuperscriptSpan extends SuperscriptSpan {
	public CustomSuperscriptSpan() {

	}

	public CustomSuperscriptSpan(Parcel src) {
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// ascent() is negative, so adding a quarter of it moves the baseline up. An ascent of -40
		// px gives a shift of -10 px, and the int cast cuts any fraction toward zero.
		ds.baselineShift += (int) (ds.ascent() / 4);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.baselineShift += (int) (paint.ascent() / 4);
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public int getSpanTypeId() {
		return 14;
	}

}
