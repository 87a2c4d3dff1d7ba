/*
 * Returns the footnotes for verses in a single-chapter range. A static map gives each book the
 * line where its notes begin in a notes data file. It is filled on a background AsyncTask when the
 * class loads and again when cleared. A lookup skips lines up to the book's start, then reads N
 * lines until one passes the range end. If the lookup runs before the map has an entry for its
 * book, the null index falls into the catch and an empty list comes back.
 */
package com.garsabex.macarthurstudybible.biblereader.cross_refs;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.biblereader.IndexRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.util.LangUtil;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.managers.ExpansionFileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FootnotesData
{
    private static final String TAG = "FootnotesData";
    private static final char BOOK_KEY = 'B';
    private static final char NOTE_KEY = 'N';

    /**
     * Keyed by the book name exactly as getBook returns it. Entries carry only a start line, so
     * each end equals its start.
     */
    private static HashMap<String, IndexRange> footnotesIndexRanges = new HashMap<>();
    static {
        // Starts the asynchronous index load once, when the class is first used.
        loadFootnotesIndex();
    }

    /**
     * The map stays empty from the clear until the background reload fills it again. The reload
     * reads the notes path and the selected Bible afresh.
     */
    public static void clearFootnoteIndexRanges() {
        footnotesIndexRanges.clear();
        loadFootnotesIndex();
    }

    /**
     * Returns null for a book that has no index entry.
     */
    public static IndexRange getLineRangeForBook(BibleReference anchorRef) {
        return footnotesIndexRanges.get(anchorRef.getBook());
    }

    public static List<FootnoteItem> getFootnotesForRange(BibleRange range) {
        // Logs a warning and returns null, not an empty list.
        if (range == null || !range.singleChapter()) {
            Log.w(TAG, "Lookup across chapters is not implemented");
            return null;
        }

        IndexRange bookindex = getLineRangeForBook(range.getBeginning());
        List<FootnoteItem> notes = new LinkedList<>();

        try{
            InputStream is;
            if (TextUtils.equals(SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null), "ESV Bible English")) {
                is = MainApplication.getAppContext().getAssets().open(BibleVersionHelper.getNotesPath() + "notes_dat.txt");
            }
            else {
                is = ExpansionFileManager.getInstance().getExpansionFile(BibleVersionHelper.getNotesPath() + "notes_dat.txt");
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Counts the lines read from zero. Index start values are therefore treated as
            // zero-based line numbers.
            int lnindex = 0;
            while ((line = br.readLine()) != null)
            {
                if (lnindex < bookindex.getStart())
                {
                    lnindex++;
                    continue;
                }

                String key = line.charAt(0) + "";
                if (key.equals(FootnotesData.NOTE_KEY + ""))
                {
                    // N lines use fixed columns: characters 2 to 9 hold the reference, character
                    // 11 the marker, and the note text starts at 13.
                    BibleReference footnoteReference = new BibleReference(line.substring(2, 10));
                    // Stopping here assumes the notes are sorted by reference. Notes for earlier
                    // chapters of the book are still read, but the next check drops them.
                    if (footnoteReference.compareTo(range.getEnd()) > 0) //reached notes on next chapter; done
                        break;

                    //right chapter, within range?
                    if (footnoteReference.compareTo(range.getBeginning()) >= 0)
                    {
                        String number = line.substring(11, 12);
                        String note = line.substring(13);
                        notes.add(new FootnoteItem(footnoteReference, number, note));
                    }
                }
                lnindex++;
            }
            br.close();

        } catch (IOException | NullPointerException ue){
            {
                // Whatever notes were collected before the failure are still returned below.
                AnalyticsHelper.sendEvent("getFootnotesForRange Error", "Exception", "Notes Path: " + BibleVersionHelper.getNotesPath() + "; Range: " + range.toString(), 1L);
            }
        }
        return notes;
    }

    /**
     * Returns at once. The map is filled later on the background thread.
     */
    private static void loadFootnotesIndex() {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InputStream is;
                    if (TextUtils.equals(SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null), "ESV Bible English")) {
                        is = MainApplication.getAppContext().getAssets().open(BibleVersionHelper.getNotesPath() + "notes_index.txt");
                    }
                    else {
                        is = ExpansionFileManager.getInstance().getExpansionFile(BibleVersionHelper.getNotesPath() + "notes_index.txt");
                    }
                    // A missing index stream leaves the map empty without reporting anything.
                    if (is != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Each index line has the form book:start. Only the first two
                            // colon-separated fields are used.
                            String[] vals = line.split(":");
                            String book = vals[0];
                            int start = LangUtil.parseInt(vals[1]);
                            // The -1 end is below the start, so IndexRange sets the end to the
                            // start. A repeated book replaces its earlier entry.
                            footnotesIndexRanges.put(book, new IndexRange(start, -1));
                        }
                    }
                } catch (IOException | NullPointerException ie) {
                    {
                        AnalyticsHelper.sendEvent("LoadFootnotesIndex Error", "Exception", "Notes Path: " + BibleVersionHelper.getNotesPath(), 1L);
                    }
                }
                return null;
            }
        }.execute();
    }
}
