/*
 * Lists the user's highlighted passages grouped under book headings, each row carrying the
 * highlight's stored class_name. A refresh runs ESVDatabase.AsyncHighlights, and from its listener
 * showHighlightsFromDatabase rebuilds mMasterListItems from the highlight cursor, sorts them by
 * getComparator and regroups them in organizeListItems, which notifies mAdapter row by row.
 * Removal and undo send requests through ESVDatabase that report failures to the shared
 * mCompletionListener. Both also broadcast the common refresh action so that the other passage
 * lists reload.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.listeners.SyncCompleteListener;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;

import java.util.Collections;

/**
 * A Fragment derived class used to display a list of highlighted passages
 */
public class UserHighlightsFragment extends UserPassagesFragment {

    //region Private Members

    private RESTRequester.RESTRequestCompletionListener mCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        // Success is ignored. A failure is reported only while the fragment is attached: it shows
        // the parsed server error if there is one, else the generic alert text, and logs the tag's
        // URL string as the analytics action.
        @Override
        public void onRequestCompleted(RESTResult result, Bundle tag) {
            if (! result.isSuccessful() && isAdded()) {
                WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                String message = (error != null) ? error.getError() : getString(R.string.alert_general_error_message);
                AnalyticsHelper.sendEvent("User Highlight Passages Screen",
                        (tag != null) ? tag.getString("EXTRA_URL_STRING", "") : "",
                        message,
                        1L);

                MessageHelper.showNeutralMessage(getActivity(), message);
            }
        }
    };

    //endregion

    //region Static Methods

    public static UserHighlightsFragment newInstance(boolean useBookComparator) {
        // Kept in the arguments Bundle so the value survives the framework re-creating the
        // fragment.
        Bundle arguments = new Bundle();
        UserHighlightsFragment fragment = new UserHighlightsFragment();
        arguments.putBoolean("EXTRA_USE_BOOK_COMPARATOR_DEFAULT", useBookComparator);
        fragment.setArguments(arguments);
        return fragment;
    }

    //endregion

    //region Override Methods

    @Override
    protected void updateResults() {
        super.updateResults();
        // Paired with stopRefreshing at the end of showHighlightsFromDatabase, so the indicator
        // lasts until the listener has run.
        startRefreshing();

        new ESVDatabase.AsyncHighlights(getActivity(), new SyncCompleteListener() {
            @Override
            public void onSyncComplete() {
                showHighlightsFromDatabase();
            }
        }).executeTask();
    }

    /**
     * The analytics label is the range text, sent before removeHighlight is called. The broadcast
     * needs getActivity, so it is only sent while attached.
     */
    @Override
    protected void deleteItem(BibleRange bibleRange) {
        //analytics
        AnalyticsHelper.sendEvent("User Highlight Passages Screen",
                "Delete List Item",
                bibleRange.toString(),
                1L);

        ESVDatabase.removeHighlight(getActivity(), bibleRange, mCompletionListener);

        if (isAdded()) {
            //send broadcast to notify others of data repull
            Intent intent = new Intent();
            intent.setAction("com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY");
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    protected void pullToRefresh() {
        // Logging only; this method starts no reload.
        AnalyticsHelper.sendEvent("User Highlight Passages Screen",
                "Pull to Refresh",
                "Highlights List",
                1L);
    }

    /**
     * Reads the range and its colour from the undo Bundle; a token without EXTRA_HIGHLIGHT_COLOR
     * restores as yellow. Re-adding happens only when the range is not already highlighted, which
     * avoids a duplicate if the passage was highlighted again before undo. The list rebuild
     * follows addHighlight at once instead of waiting for mCompletionListener.
     */
    @Override
    public void onUndo(Parcelable token) {
        if (token != null && token instanceof Bundle) {
            Bundle args = (Bundle)token;
            BibleRange bibleRange = (BibleRange)args.getSerializable("EXTRA_BIBLE_RANGE");
            String color = args.getString("EXTRA_HIGHLIGHT_COLOR", "yellow");

            if (bibleRange != null) {
                //check if it's removed or not and undelete
                if (! ESVDatabase.isHighlighted(bibleRange)) {
                    //analytics
                    AnalyticsHelper.sendEvent("User Highlight Passages Screen",
                            "Undo Delete List Item",
                            bibleRange.toString(),
                            1L);

                    ESVDatabase.addHighlight(getActivity(), bibleRange, color, mCompletionListener);

                    showHighlightsFromDatabase();

                    if (isAdded()) {
                        //send broadcast to notify others of data repull
                        Intent intent = new Intent();
                        intent.setAction("com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY");
                        getActivity().sendBroadcast(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onVerseSummaryClicked(BibleRange bibleRange) {
        super.onVerseSummaryClicked(bibleRange);
        AnalyticsHelper.sendEvent("User Highlight Passages Screen",
                "Touch Verse Summary List Item",
                bibleRange.toString(),
                1L);
    }

    //endregion

    //region Protected Override Methods

    @Override
    protected int getUndoDeleteMessageResId() {
        return R.string.user_passages_undo_deleted_highlight_message;
    }

    //endregion

    //region Private Methods

    private void showHighlightsFromDatabase() {
        // Each highlight row's _id, created, start_ref, end_ref and class_name go into one
        // DARK-themed item whose range runs from start_ref to end_ref. A null or empty cursor
        // gives an empty master list and so the no-results row.
        final Cursor cursor = ESVDatabase.allHighlighted();

        //clear the list
        mMasterListItems.clear();

        //collect the highlights
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String created = cursor.getString(cursor.getColumnIndex("created"));
                String startReference = cursor.getString(cursor.getColumnIndex("start_ref"));
                String endReference = cursor.getString(cursor.getColumnIndex("end_ref"));
                String className = cursor.getString(cursor.getColumnIndex("class_name"));

                BibleRange bibleRange = new BibleRange(startReference, endReference);

                //add the bible range that contains the highlight
                mMasterListItems.add(new VerseSummaryListAdapter.VerseSummaryListItem(bibleRange,
                        VerseSummaryListAdapter.VerseSummaryListItem.VerseSummaryListItemTheme.DARK,
                        id, created, className));

            } while (cursor.moveToNext());
        }

        // Closed right after the copy loop, so nothing below holds the cursor open.
        ESVDatabase.safelyClose(cursor);

        //sort the list
        Collections.sort(mMasterListItems, getComparator());

        organizeListItems();
        // Runs whether or not organizeListItems built any rows, so the indicator also stops for a
        // detached fragment.
        stopRefreshing();
    }

    /**
     * Walks the sorted master list and inserts a book header before each run of items from one
     * book. Books are compared case-insensitively and shown upper-cased. Example: with books
     * Romans, Romans, Romans, James in sorted order the rows are ROMANS, three items, JAMES, one
     * item, six rows in all, each with its own notifyItemInserted. A book split by another in the
     * sort order gets a header for each run.
     */
    private void organizeListItems() {
        //safety check
        if (! isAdded()) {
            // Bails out when detached, since the empty case needs getString and getResources.
            return;
        }

        // Removal is announced with the old size before clear() empties the list; the reverse
        // order would announce zero removed rows.
        mAdapter.notifyItemRangeRemoved(0, mOrganizedListItems.size());
        mOrganizedListItems.clear();

        boolean nightReadingMode = SettingsHelper.getSettingNightReadingMode();

        // An empty master list yields exactly one title row, coloured white in night reading mode
        // and black otherwise.
        if (mMasterListItems.size() == 0) {
            //add in the text indicating there are no results
            mOrganizedListItems.add(new VerseSummaryListAdapter.SectionTitleItem(
                    getString(R.string.user_passages_no_results),
                    getResources().getColor(nightReadingMode ? R.color.white : R.color.black)));

            mAdapter.notifyItemInserted(mOrganizedListItems.size() - 1);
        }
        else {
            //organize the passages in the list
            String previousBook = "";

            for (VerseSummaryListAdapter.BaseVerseSummaryListItem listItem : mMasterListItems) {
                // Other item types in the master list produce no row.
                if (listItem instanceof VerseSummaryListAdapter.VerseSummaryListItem) {
                    VerseSummaryListAdapter.VerseSummaryListItem item = (VerseSummaryListAdapter.VerseSummaryListItem) listItem;

                    String book = item.getBibleRange().getBeginning().getBook();

                    //check if a new section is needed
                    if (! previousBook.equalsIgnoreCase(book)) {
                        //create a new section item
                        mOrganizedListItems.add(new VerseSummaryListAdapter.UserPassageSectionTitleItem(book.toUpperCase()));
                        mAdapter.notifyItemInserted(mOrganizedListItems.size() - 1);

                        previousBook = book;
                    }

                    //add the list item
                    mOrganizedListItems.add(item);

                    mAdapter.notifyItemInserted(mOrganizedListItems.size() - 1);
                }
            }
        }
    }

    //endregion
}
