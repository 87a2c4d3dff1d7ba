/*
 * Checks how ESVDatabase splits a stored highlight when part of it is recoloured or removed, on a
 * range that crosses from Genesis 1 into Genesis 2. After each step the whole table is read back
 * as "start-end colour" strings and compared in full.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How a colour or a removal over part of a highlight keeps the parts it does not cover. */
@RunWith(RobolectricTestRunner.class)
public class HighlightRulesTest {

    @Test
    public void replaceAndRemoveAtTheEdgesKeepTheRestAcrossAChapterEnd() {
        Context app = RuntimeEnvironment.getApplication();
        // One yellow highlight from Genesis 1:30 to 2:2, written in the eight-digit book, chapter
        // and verse form.
        ESVDatabase.addHighlight(app, range("01001030", "01002002"), "yellow", null);

        ESVDatabase.replaceHighlight(app, range("01001030", "01001030"), "green", null);
        // Recolouring the first verse leaves it green on its own and moves the yellow start on by
        // one verse, to 1:31.
        assertEquals(Arrays.asList("01001030-01001030 green", "01001031-01002002 yellow"), highlights());

        ESVDatabase.removeHighlightSmart(app, range("01002001", "01002002"), null);
        // Removing the tail 2:1–2:2 cuts the yellow row back to 1:31, the verse before 2:1 across
        // the chapter break.
        assertEquals(Arrays.asList("01001030-01001030 green", "01001031-01001031 yellow"), highlights());

        ESVDatabase.removeHighlightSmart(app, range("01001031", "01001031"), null);
        // Removing the only verse left in the yellow row deletes the row and leaves no empty range
        // behind.
        assertEquals(Arrays.asList("01001030-01001030 green"), highlights());
    }

    private static BibleRange range(String start, String end) {
        return new BibleRange(new BibleReference(start), new BibleReference(end));
    }

    private static List<String> highlights() {
        List<String> rows = new ArrayList<>();
        // Sorting start_ref as text gives verse order because the references are fixed-width and
        // zero-padded, so 01001031 sorts before 01002001.
        Cursor cursor = ESVDatabase.query("SELECT start_ref || '-' || end_ref || ' ' || class_name FROM HighlightedVerses ORDER BY start_ref");
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        cursor.close();
        return rows;
    }
}
