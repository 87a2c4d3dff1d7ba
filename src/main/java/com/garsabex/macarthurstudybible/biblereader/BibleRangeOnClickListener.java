/*
 * Click handler that broadcasts an intent with action ON_BIBLE_RANGE_CLICK_NOTIFICATION_KEY,
 * carrying its BibleRange under EXTRA_BIBLE_RANGE, to receivers registered for that action.
 */
package com.garsabex.macarthurstudybible.biblereader;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;

public class BibleRangeOnClickListener implements View.OnClickListener {

    private Context mContext;
    private BibleRange mBibleRange;
    public static final String ON_BIBLE_RANGE_CLICK_NOTIFICATION_KEY = "ON_BIBLE_RANGE_CLICK_NOTIFICATION_KEY";
    public static final String EXTRA_BIBLE_RANGE = "EXTRA_BIBLE_RANGE";

    public BibleRangeOnClickListener(Context context, BibleRange bibleRange) {
        mContext = context;
        mBibleRange = bibleRange;
    }

    @Override
    public void onClick(View v) {
        // If either the context or the range is null, the click does nothing instead of failing.
        if (mBibleRange != null && mContext != null) {
            Intent intent = new Intent(ON_BIBLE_RANGE_CLICK_NOTIFICATION_KEY);
            // Setting the package limits delivery to receivers in this app's own package.
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(EXTRA_BIBLE_RANGE, mBibleRange);
            mContext.sendBroadcast(intent);
        }
    }
}
