/*
 * Loads the cross-references for a verse range within one chapter. It reads a per-chapter text
 * resource, from the app assets when the ESV Bible is selected and from the expansion file
 * otherwise. Each line has a one-character key, one separator character and a value. A V line sets
 * the current verse. For verses inside the range, a c line starts a new InlineRefSet, and
 * following r and m lines add items to that set.
 */
package com.garsabex.macarthurstudybible.biblereader.cross_refs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.util.AppUtil;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.managers.ExpansionFileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CrossReferencesData
{
    private static final String TAG = "CrossReferenceData";
    private static final String LEGACY_DATA = "refs_dat.jet";
    private static final String DATA_PREFIX = "refs_";
    private static final char LETTER_KEY = 'c';
    private static final char BOOK_KEY = 'B';
    private static final char CHAPTER_KEY = 'C';
    private static final char VERSE_KEY = 'V';
    private static final char REF_KEY = 'r';
    private static final char META_KEY = 'm';
    private static final char CID_KEY = 'i';

    /**
     * Lowercases the book, turns spaces into underscores and appends the chapter, so "1 John"
     * chapter 2 gives refs_1_john_2.
     */
    private static String getChapterResourceName(BibleReference startRef) {
        return DATA_PREFIX +
               startRef.getBook().toLowerCase().replace(' ', '_').trim() +
               "_" +
               startRef.getChapter();
    }

    public static List<InlineRefSet> getCrossReferencesForRange(BibleRange range) {
        // Returns null, not an empty list, for a null range or one spanning chapters, so callers
        // must check for null.
        if (range == null || !range.singleChapter()) {
            Log.e(TAG, "Lookup across chapters is not implemented");
            return null;
        }

        List<InlineRefSet> refSets = new LinkedList<>();
        InlineRefSet currentSet = null;

        Context context = AppUtil.getContext();

        try
        {
            String resourceName = getChapterResourceName(range.getBeginning());
            InputStream is;
            if (TextUtils.equals(SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null), "ESV Bible English")) {
                is = context.getAssets().open(BibleVersionHelper.getCrossRefPath() + resourceName + ".txt");
            }
            else {
                is = ExpansionFileManager.getInstance().getExpansionFile(BibleVersionHelper.getCrossRefPath() + resourceName + ".txt");
            }

            // A null stream from the expansion file manager ends the lookup with null.
            if (is == null)
                return null;

            String allLines;
            try {
                // The whole file is read into memory, and the finally block closes the stream even
                // when reading fails.
                allLines = IOUtils.toString(is);
            } finally {
                is.close();
            }
            BufferedReader br = new BufferedReader(new StringReader(allLines));

            String nextLine;
            BibleReference currentVerse = null;
            while ((nextLine = br.readLine()) != null)
            {
                // Blank lines are skipped because charAt(0) would throw on them.
                if (nextLine.length() < 1)
                    continue;

                char key = nextLine.charAt(0);
                // Lines must be at least two characters long, or substring(2) throws.
                String value = nextLine.substring(2);

                // The verse is updated before the range check, so the V line itself reaches the
                // switch and falls to the default case.
                if (key == VERSE_KEY)
                {
                    BibleReference endReference = new BibleReference(value);
                    currentVerse = endReference;
                }
                // Drops lines that come before the first V line and lines for verses outside the
                // range. Both range ends are inclusive.
                if (currentVerse != null)
                    if (range.getBeginning().compareTo(currentVerse) <= 0 && range.getEnd().compareTo(currentVerse) >= 0)
                    {
                        switch (key)
                        {
                            case META_KEY:
                                // Note text and reference lines attach to whichever set the latest
                                // c line started.
                                currentSet.getItems().add(new TextItem(value));
                                break;
                            case CID_KEY:
                                break;
                            case REF_KEY:
                                currentSet.getItems().add(new CrossReferenceItem(value));
                                break;
                            case LETTER_KEY:
                                // The previous set is only stored when the next one begins.
                                if (currentSet != null)
                                    refSets.add(currentSet);
                                currentSet = new InlineRefSet(value, currentVerse);
                                break;
                            default:
                                break;
                        }
                    }
            }

            // No later c line flushes the last set, so it is added here.
            if (currentSet != null)
                refSets.add(currentSet);

        } catch (IOException ex) { throw new RuntimeException("Problem loading crossref data file", ex); }

        return refSets;
    }
}
