/*
 * Makes a text range tappable and passes clicks to a listener that setOnClickListener may replace
 * at any time, so one attached span can take a new handler without being set on the text again; a
 * null listener ignores clicks.
 */
package com.garsabex.macarthurstudybible.biblereader.text;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span whose listener can be replaced later. It leaves the text style unchanged.
 */
public class InternalURLSpan extends ClickableSpan {
	private View.OnClickListener mListener;

	public InternalURLSpan(View.OnClickListener listener) {
		mListener = listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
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
