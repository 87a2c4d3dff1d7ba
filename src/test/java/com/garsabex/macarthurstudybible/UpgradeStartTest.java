/*
 * Before the app starts, builds a version 2 esv_user_preferences database with its three old
 * tables and one favorite on Genesis 1:1. The app is then started. The reader must show Genesis
 * 1:1's text within ten seconds, and the favorite must still be there after the app opens the
 * older database.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start over an older install's database. Apart from StartTest, as the app keeps its open
 * database and its user for the process.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeStartTest {

    @Test
    public void anInstallWithAVersion2DatabaseUpgradesItAndKeepsItsBookmark() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("esv_user_preferences");
        // openOrCreateDatabase needs the database directory to exist, and on a new install it may
        // not.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE HighlightedVerses (_id INTEGER PRIMARY KEY AUTOINCREMENT, range_start TEXT, range_stop TEXT, creation_timestamp TIMESTAMP)");
        old.execSQL("CREATE TABLE Favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, range_start TEXT, range_stop TEXT, creation_timestamp TIMESTAMP)");
        old.execSQL("CREATE TABLE History (_id INTEGER PRIMARY KEY AUTOINCREMENT, creation_timestamp TIMESTAMP, verse_reference TEXT)");
        old.execSQL("INSERT INTO Favorites (range_start, range_stop) VALUES (?, ?)", new Object[] {"01001001", "01001001"});
        // setVersion writes SQLite's user_version, the number an upgrade is decided from; closing
        // the database releases the file before the app opens it.
        old.setVersion(2);
        old.close();

        MainActivity main = AppHost.skipToReader();
        assertTrue(AppHost.waitFor(() -> AppHost.readerText(main).contains("In the beginning"), 10000));
        assertTrue(ESVDatabase.isFavorite(new BibleRange(new BibleReference("01001001"))));
    }
}
