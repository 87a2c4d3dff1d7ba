package com.garsabex.macarthurstudybible.biblereader.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.LineBackgroundSpan;

/**
 * Highlight span for verse numbers. The color lives in a field of its own, so setColor can recolor
 * an existing span without creating a new one.
 */
public class VerseNumberHighlightSpan extends BackgroundColorSpan implements LineBackgroundSpan {

    private int color;
    private int firstLineNextSpanFillColor;
    private boolean fillLastLine; // does this span fill the last line of the verse they are part of

    public VerseNumberHighlightSpan(int color) {
        // The superclass keeps the constructor color. Drawing and parceling read the field below,
        // so only the field follows setColor.
        super(color);

        this.color = color;
    }

    @Override
    public int getBackgroundColor() {
        // Overridden so the current field value, not the constructor color, reaches the paint.
        return color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.bgColor = getBackgroundColor();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the color is written. The fill color and last-line flag are not part of the parcel.
        out.writeInt(this.color);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFirstLineNextSpanFillColor(int firstLineNextSpanFillColor) {
        this.firstLineNextSpanFillColor = firstLineNextSpanFillColor;
    }

    /**
     * Does this span fill the last line of the verse they are part of
     * @param fill
     */
    public void setFillLastLine(boolean fill) {
        this.fillLastLine = fill;
    }

    private HighlightSpan getNextSpan(Spannable text) {
        // find the first HighlightSpan after the end of this span that is not this span
        HighlightSpan[] hsList = text.getSpans(text.getSpanEnd(this), text.length(), HighlightSpan.class);
        if (hsList != null) {
            if (hsList.length > 0 && !hsList[0].equals(this)) {
                return hsList[0];
            } else if (hsList.length > 1 && !hsList[1].equals(this)) {
                return hsList[1];
            }
        }
        // Null when no other HighlightSpan follows.
        return null;
    }

	@Override
	public void drawBackground(Canvas canvas, Paint paint, int left, int right,
							   int top, int baseline, int bottom, CharSequence text, int start, int end,
							   int lineNumber) {
		
	} 
}
