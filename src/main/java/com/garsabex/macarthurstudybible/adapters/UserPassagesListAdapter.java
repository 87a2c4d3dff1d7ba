/*
 * Passes every constructor argument unchanged to VerseSummaryListAdapter and differs from it only
 * by setting mIsNightModeAllowed to true, so the rest of the behaviour of this passage list comes
 * from the parent class.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;

import java.util.List;

public class UserPassagesListAdapter extends VerseSummaryListAdapter {

    public UserPassagesListAdapter(Context context, List<BaseVerseSummaryListItem> listItems, BibleReaderNavigationListener bibleReaderNavigationListener, VerseSummaryListListener verseSummaryListListener, LinearLayoutManager layoutManager, boolean showHeader, boolean isMultiSelect) {
        super(context, listItems, bibleReaderNavigationListener, verseSummaryListListener, layoutManager, showHeader, isMultiSelect);

        // Assigned after the parent constructor returns, overriding whatever value the parent gave
        // it.
        mIsNightModeAllowed = true;
    }

}
