/*
 * Lists the user's bookmarked passages grouped under book headings. updateResults shows the
 * refresh indicator and runs ESVDatabase.AsyncBookmarks, whose listener calls
 * showBookmarksFromDatabase to reload mMasterListItems from the bookmark cursor, sort them with
 * getComparator and pass them to organizeListItems, which fills mOrganizedListItems and notifies
 * mAdapter. Delete and undo both go through ESVDatabase with the one shared mCompletionListener,
 * and both send the same refresh broadcast so that other passage lists reload.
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
 * A Fragment derived class used to display a list of bookmarked passages
 */
public class UserBookmarksFragment extends UserPassagesFragment {

    //region Private Members

    private RESTRequester.RESTRequestCompletionListener mCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        // Acts only on failed requests, and only while attached, since getString and getActivity
        // need an attached fragment. The server's parsed error text is preferred over the generic
        // message. The tag's URL string becomes the analytics action, or an empty label when there
        // is no tag.
        @Override
        public void onRequestCompleted(RESTResult result, Bundle tag) {
            if (! result.isSuccessful() && isAdded()) {
                WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                String message = (error != null) ? error.getError() : getString(R.string.alert_general_error_message);
                AnalyticsHelper.sendEvent("User Bookmark Passages Screen",
                        (tag != null) ? tag.getString("EXTRA_URL_STRING", "") : "",
                        message,
                        1L);

                MessageHelper.showNeutralMessage(getActivity(), message);
            }
        }
    };

    //endregion

    //region Static Methods

    public static UserBookmarksFragment newInstance(boolean useBookComparator) {
        // The flag rides in the arguments Bundle so the framework keeps it when it re-creates the
        // fragment.
        Bundle arguments = new Bundle();
        UserBookmarksFragment fragment = new UserBookmarksFragment();
        arguments.putBoolean("EXTRA_USE_BOOK_COMPARATOR_DEFAULT", useBookComparator);
        fragment.setArguments(arguments);
        return fragment;
    }

    //endregion

    //region Override Methods

    @Override
    protected void updateResults() {
        super.updateResults();
        // This indicator is stopped only at the end of showBookmarksFromDatabase, so it stays up
        // until the listener below has fired and the list is rebuilt.
        startRefreshing();

        new ESVDatabase.AsyncBookmarks(getActivity(), new SyncCompleteListener() {
            @Override
            public void onSyncComplete() {
                showBookmarksFromDatabase();
            }
        }).executeTask();
    }

    /**
     * Analytics goes out before the removal request. The broadcast is skipped when detached
     * because getActivity would then be null. The list is not rebuilt in this method.
     */
    @Override
    protected void deleteItem(BibleRange bibleRange) {
        //analytics
        AnalyticsHelper.sendEvent("User Bookmark Passages Screen",
                "Delete List Item",
                bibleRange.toString(),
                1L);

        ESVDatabase.removeFavorite(getActivity(), bibleRange, mCompletionListener);

        if (isAdded()) {
            //send broadcast to notify others of data repull
            Intent intent = new Intent();
            intent.setAction("com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY");
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Only logs the gesture; no reload is started from here.
     */
    @Override
    protected void pullToRefresh() {
        AnalyticsHelper.sendEvent("User Bookmark Passages Screen",
                "Pull to Refresh",
                "Bookmarks List",
                1L);
    }

    /**
     * The undo token is a Bundle holding the range under EXTRA_BIBLE_RANGE. The isFavorite check
     * stops a second copy being added when the range is already bookmarked again. The list is
     * rebuilt right after addFavorite is called rather than in mCompletionListener.
     */
    @Override
    public void onUndo(Parcelable token) {
        if (token != null && token instanceof Bundle) {
            Bundle args = (Bundle)token;
            BibleRange bibleRange = (BibleRange)args.getSerializable("EXTRA_BIBLE_RANGE");
            if (bibleRange != null) {
                //check if it's removed or not and undelete
                if (! ESVDatabase.isFavorite(bibleRange)) {
                    //analytics
                    AnalyticsHelper.sendEvent("User Bookmark Passages Screen",
                            "Undo Delete List Item",
                            bibleRange.toString(),
                            1L);

                    ESVDatabase.addFavorite(getActivity(), bibleRange, mCompletionListener);
                    showBookmarksFromDatabase();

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
        AnalyticsHelper.sendEvent("User Bookmark Passages Screen",
                "Touch Verse Summary List Item",
                bibleRange.toString(),
                1L);
    }

    //endregion

    //region Protected Override Methods

    @Override
    protected int getUndoDeleteMessageResId() {
        return R.string.user_passages_undo_deleted_bookmark_message;
    }

    //endregion

    //region Private Methods

    private void showBookmarksFromDatabase() {
        // Each bookmark row's _id, created, start_ref and end_ref become one DARK-themed item
        // whose range runs from start_ref to end_ref. A null or empty cursor leaves
        // mMasterListItems empty, which organizeListItems turns into the no-results row.
        // stopRefreshing runs even if organizeListItems returns early on a detached fragment.
        final Cursor cursor = ESVDatabase.allFavorites();
        int beginMasterListCount = mMasterListItems.size();

        //clear the list
        mMasterListItems.clear();

        //collect the bookmarks
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String created = cursor.getString(cursor.getColumnIndex("created"));
                String startReference = cursor.getString(cursor.getColumnIndex("start_ref"));
                String endReference = cursor.getString(cursor.getColumnIndex("end_ref"));

                BibleRange bibleRange = new BibleRange(startReference, endReference);

                //add the bible range that contains the bookmark
                mMasterListItems.add(new VerseSummaryListAdapter.VerseSummaryListItem(bibleRange,
                        VerseSummaryListAdapter.VerseSummaryListItem.VerseSummaryListItemTheme.DARK,
                        id, created));

            } while (cursor.moveToNext());
        }

        // The cursor is closed as soon as the rows are copied, before any sorting or view work.
        ESVDatabase.safelyClose(cursor);

        //sort the list
        Collections.sort(mMasterListItems, getComparator());

        organizeListItems();
        stopRefreshing();
    }

    /**
     * Adds a header row whenever an item's book differs, ignoring case, from the previous item's
     * book. Example: if getBook gives Genesis, Genesis, John for the sorted items, the rows become
     * GENESIS, item, item, JOHN, item, which takes five notifyItemInserted calls. Only neighbours
     * share a header, so a comparator that does not keep a book's items together gives that book
     * several headers.
     */
    private void organizeListItems() {
        //safety check
        if (! isAdded()) {
            // The no-results branch uses getString and getResources, which need an attached
            // fragment.
            return;
        }

        // The old size must be read before clear(). In the other order the removal would cover
        // zero rows while the adapter still counted the old ones.
        mAdapter.notifyItemRangeRemoved(0, mOrganizedListItems.size());
        mOrganizedListItems.clear();

        boolean nightReadingMode = SettingsHelper.getSettingNightReadingMode();

        // The single no-results row is coloured white in night reading mode and black otherwise.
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
                // Items of other types are skipped and get no row.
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
