/*
 * Lists passages that have user notes, grouped under book headings, with each row holding the note
 * text. A refresh runs ESVDatabase.AsyncNotes, and its listener calls showNotesFromDatabase, which
 * reloads mMasterListItems as UserNoteListItem objects, sorts them by getComparator and regroups
 * them in organizeListItems while notifying mAdapter. Notes are deleted by row id, not by range.
 * On undo they are restored from the range and content held in the undo token, and both paths send
 * the shared refresh broadcast.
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
 * A Fragment derived class used to display a list of passages with notes attached
 */
public class UserNotesFragment extends UserPassagesFragment {

    //region Private Members

    private RESTRequester.RESTRequestCompletionListener mCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        // Only failures while attached are handled. The parsed server error text is used, or the
        // generic alert when none parses, and it is both logged under the tag's URL string and
        // shown to the user.
        @Override
        public void onRequestCompleted(RESTResult result, Bundle tag) {
            if (! result.isSuccessful() && isAdded()) {
                WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                String message = (error != null) ? error.getError() : getString(R.string.alert_general_error_message);
                AnalyticsHelper.sendEvent("User Note Passages Screen",
                        (tag != null) ? tag.getString("EXTRA_URL_STRING", "") : "",
                        message,
                        1L);

                MessageHelper.showNeutralMessage(getActivity(), message);
            }
        }
    };

    //endregion

    //region Static Methods

    public static UserNotesFragment newInstance(boolean useBookComparator) {
        // The flag is kept in the arguments Bundle, which the framework restores when it
        // re-creates the fragment.
        Bundle arguments = new Bundle();
        UserNotesFragment fragment = new UserNotesFragment();
        arguments.putBoolean("EXTRA_USE_BOOK_COMPARATOR_DEFAULT", useBookComparator);
        fragment.setArguments(arguments);
        return fragment;
    }

    //endregion

    //region Override Methods

    @Override
    protected void updateResults() {
        super.updateResults();
        // The indicator started here is stopped at the end of showNotesFromDatabase, once the
        // listener has fired.
        startRefreshing();

        new ESVDatabase.AsyncNotes(getActivity(), new SyncCompleteListener() {
            @Override
            public void onSyncComplete() {
                showNotesFromDatabase();
            }
        }).executeTask();
    }

    /**
     * Takes the note's row id and widens it to long for the ESVDatabase calls. The analytics label
     * is requested before removeNote is called, and the broadcast is skipped when detached since
     * getActivity is then null.
     */
    @Override
    protected void deleteItem(int noteID) {
        long noteRowID = noteID;

        //analytics
        AnalyticsHelper.sendEvent("User Note Passages Screen",
                "Delete List Item",
                ESVDatabase.getNoteAnalyticLabel(noteRowID),
                1L);

        ESVDatabase.removeNote(getActivity(), noteRowID, mCompletionListener);

        if (isAdded()) {
            //send broadcast to notify others of data repull
            Intent intent = new Intent();
            intent.setAction("com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY");
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    protected void pullToRefresh() {
        // Logs the gesture only; no reload starts here.
        AnalyticsHelper.sendEvent("User Note Passages Screen",
                "Pull to Refresh",
                "Notes List",
                1L);
    }

    /**
     * Both the range and the note content must be in the token, or nothing is restored. No
     * existing-note check is made, so every such undo calls addNote, with the range wrapped in a
     * one-element array. The list is rebuilt right after that call rather than in
     * mCompletionListener.
     */
    @Override
    public void onUndo(Parcelable token) {
        if (token != null && token instanceof Bundle) {
            Bundle args = (Bundle)token;
            BibleRange bibleRange = (BibleRange)args.getSerializable("EXTRA_BIBLE_RANGE");
            String noteContent = args.getString("EXTRA_NOTE_CONTENT");
            if (bibleRange != null && noteContent != null) {
                //analytics
                AnalyticsHelper.sendEvent("User Note Passages Screen",
                        "Undo Delete List Item",
                        bibleRange.toString(),
                        1L);

                ESVDatabase.addNote(getActivity(), new BibleRange[] { bibleRange }, noteContent, mCompletionListener);
                showNotesFromDatabase();

                if (isAdded()) {
                    //send broadcast to notify others of data repull
                    Intent intent = new Intent();
                    intent.setAction("com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY");
                    getActivity().sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    public void onUserNoteClicked(BibleRange bibleRange, long noteID) {
        // Base handling runs first; the analytics label comes from the note id, not the range.
        super.onUserNoteClicked(bibleRange, noteID);
        AnalyticsHelper.sendEvent("User Note Passages Screen",
                "Touch Note Summary List Item",
                ESVDatabase.getNoteAnalyticLabel(noteID),
                1L);
    }

    //endregion

    //region Protected Override Methods

    @Override
    protected int getUndoDeleteMessageResId() {
        return R.string.user_passages_undo_deleted_note_message;
    }

    //endregion

    //region Private Methods

    private void showNotesFromDatabase() {
        // Each note row's _id, content, created, start_ref and end_ref become one DARK-themed
        // UserNoteListItem whose range runs from start_ref to end_ref. With a null or empty cursor
        // the master list stays empty and the no-results row is shown.
        Cursor cursor = ESVDatabase.allNotes();

        //clear the list
        mMasterListItems.clear();

        //collect the notes
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int note_id = cursor.getInt(cursor.getColumnIndex("_id"));
                String note_content = cursor.getString(cursor.getColumnIndex("content"));
                String created = cursor.getString(cursor.getColumnIndex("created"));
                String startReference = cursor.getString(cursor.getColumnIndex("start_ref"));
                String endReference = cursor.getString(cursor.getColumnIndex("end_ref"));

                BibleRange bibleRange = new BibleRange(startReference, endReference);

                //add the bible range and note
                mMasterListItems.add(new VerseSummaryListAdapter.UserNoteListItem(bibleRange,
                        VerseSummaryListAdapter.VerseSummaryListItem.VerseSummaryListItemTheme.DARK,
                        note_id,
                        created,
                        note_content));

            } while (cursor.moveToNext());
        }

        // Closed once the rows are copied; sorting and view work happen after.
        ESVDatabase.safelyClose(cursor);

        //sort the list
        Collections.sort(mMasterListItems, getComparator());

        organizeListItems();
        // Called even if organizeListItems returned early on a detached fragment, so the indicator
        // still stops.
        stopRefreshing();
    }

    /**
     * Inserts a book header before each run of notes from one book, comparing books
     * case-insensitively and upper-casing the header text. Example: for sorted notes whose books
     * read Psalms, Proverbs, Proverbs, the rows are PSALMS, note, PROVERBS, note, note, which
     * takes five inserts in that order.
     */
    private void organizeListItems() {
        //safety check
        if (! isAdded()) {
            // The no-results row needs getString and getResources, which need an attached
            // fragment.
            return;
        }

        // Reading the size before clear() matters; if the list were cleared first, the removal
        // notice would cover zero rows.
        mAdapter.notifyItemRangeRemoved(0, mOrganizedListItems.size());
        mOrganizedListItems.clear();

        boolean nightReadingMode = SettingsHelper.getSettingNightReadingMode();

        //add in the text indicating there are no results
        if (mMasterListItems.size() == 0) {
            // The lone no-results row is coloured white in night reading mode and black otherwise.
            mOrganizedListItems.add(new VerseSummaryListAdapter.SectionTitleItem(
                    getString(R.string.user_passages_no_results),
                    getResources().getColor(nightReadingMode ? R.color.white : R.color.black)));

            mAdapter.notifyItemInserted(mOrganizedListItems.size() - 1);
        }
        else {
            //organize the passages in the list
            String previousBook = "";

            for (VerseSummaryListAdapter.BaseVerseSummaryListItem listItem : mMasterListItems) {
                // Only UserNoteListItem entries get rows; any other type is skipped.
                if (listItem instanceof VerseSummaryListAdapter.UserNoteListItem) {
                    VerseSummaryListAdapter.UserNoteListItem item = (VerseSummaryListAdapter.UserNoteListItem) listItem;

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
