/*
 * Builds a labelled verse-detail row as a FlowLayout whose children come from
 * ui_verse_detail_item. Each constructor inflates that layout into the view and then calls
 * configureViews, which sets the flow spacing, colors the label from the formatter and shows the
 * label text. setLabel repeats that step.
 */
package com.garsabex.macarthurstudybible.biblereader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleFormatter;
import com.garsabex.macarthurstudybible.biblereader.util.ViewUtil;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;

public class VerseDetailItem extends FlowLayout {

	private Context context;
	private View layout;
	private String label;
	/**
	 * Both spacings are computed once, at class load, through the application context, so that
	 * context must exist before this class is first used.
	 */
	private static final int HORIZONTAL_SPACING = ViewUtil.pixelsFromDIP(3);
	private static final int VERTICAL_SPACING = ViewUtil.pixelsFromDIP(8);
	private BibleFormatter mBibleFormatter;
	
	public VerseDetailItem(Context context, String label, BibleFormatter mBibleFormatter) {
		super(context);
		this.context = context;
		this.label = label;
		// Because this view is passed as the parent, the inflater attaches the layout and returns
		// this view itself, which is why layout can later be cast to FlowLayout.
		layout = ViewUtil.inflate(R.layout.ui_verse_detail_item, this, context);
		this.mBibleFormatter = mBibleFormatter;
		getRootView();
		configureViews();
	}
	
	/**
	 * No formatter is set here, so configureViews leaves the label color unchanged and the label
	 * starts as null.
	 */
	public VerseDetailItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		layout = ViewUtil.inflate(R.layout.ui_verse_detail_item, this, context);
		configureViews();
	}
	
	public void setLabel(String label) {
		this.label = label;
		configureViews();
	}

	private void configureViews() {

		FlowLayout.LayoutParams newLayoutParams = new FlowLayout.LayoutParams(HORIZONTAL_SPACING, VERTICAL_SPACING);
		((FlowLayout)layout).setFlowLayoutParams(newLayoutParams);

		TextView verseNumberText = (TextView) layout.findViewById(R.id.verse_detail_item_label);
		// Night mode is read on every call. The color is left as is while mBibleFormatter is unset.
		if (mBibleFormatter != null) {
			verseNumberText.setTextColor(getResources().getColor(SettingsHelper.getSettingNightReadingMode()?mBibleFormatter.getBibleNightModeTextColorResId():mBibleFormatter.getSuperScriptTextColorResId()));
		}
		verseNumberText.setText(this.label);

	}
	
}
