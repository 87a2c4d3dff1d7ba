/*
 * Makes a chapter title tappable by passing clicks to a listener fixed at construction; a null
 * listener turns clicks into no-ops.
 */
package com.garsabex.macarthurstudybible.biblereader.text;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The clickable span over a chapter title. Kept apart from InternalURLSpan so that verse span
 * lookups never return it. It leaves the text style unchanged.
 */
public class InternalURLChapterSpan extends ClickableSpan {
	/**
	 * Final, so unlike InternalURLSpan the handler can't be swapped once the span is attached.
	 */
	private final View.OnClickListener mListener;

	public InternalURLChapterSpan(View.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) {
			mListener.onClick(widget);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// No link colour or underline.
	}
}
