/*
 * Shows a single-line, centered text label that stands for a BibleReference and hands that
 * reference to an OnCrossReferenceClickListener when tapped. The full constructor stores the
 * reference, listener and formatter, sets the text and wrap-content layout params, and registers
 * the button as its own click listener. It then runs setup, which sizes the text from the
 * formatter when one is present.
 */
package com.garsabex.macarthurstudybible.biblereader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.biblereader.BibleFormatter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;

public class CrossReferenceButton extends TextView implements OnClickListener {

	private static final boolean STORE_ACTIONS_TO_HISTORY = true;

	private BibleReference reference;

	private OnCrossReferenceClickListener onCrossReferenceClickListener;
	private Context context;
	private BibleFormatter mBibleFormatter;

	public CrossReferenceButton(Context context, BibleReference reference, String text,
								OnCrossReferenceClickListener onCrossReferenceClickListener, BibleFormatter bibleFormatter) {
		super(context);
		this.context = context;
		this.reference = reference;
		this.onCrossReferenceClickListener = onCrossReferenceClickListener;
		this.mBibleFormatter = bibleFormatter;
		setText(text);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setOnClickListener(this);
		// setup has to run after mBibleFormatter is assigned, or the superscript text size is
		// skipped.
		setup();
	}

	/**
	 * The layout-inflation constructor sets no reference, listener or formatter and registers no
	 * click listener, so the text keeps its default size and taps do nothing.
	 */
	public CrossReferenceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setup();
	}

	private void setup() {
		if (mBibleFormatter != null) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, mBibleFormatter.getSuperScriptTextSize());
		}
		setSingleLine(true);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Because STORE_ACTIONS_TO_HISTORY is true, every reference passed here has history turned on.
	 * The reference given to the constructor is stored without this step.
	 */
	public void setReference(BibleReference reference) {
		this.reference = reference;
		if (STORE_ACTIONS_TO_HISTORY) {
			this.reference.setHistoryEnabled(true);
		}
	}

	public BibleReference getReference() {
		return reference;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
	}

	@Override
	public void onClick(View v) {
		// With a null listener the click does nothing.
		if (onCrossReferenceClickListener != null) {
			onCrossReferenceClickListener.onCrossReferenceClick(reference);
		}
	}

	public interface OnCrossReferenceClickListener {
		public void onCrossReferenceClick(BibleReference ref);
	}
}
