/*
 * Works out where the selected Bible version's content lives and holds two pieces of shared state
 * about versions: a JSON cache of the version list kept in settings, and an in-memory map from
 * title to abbreviation. The four path getters all read the selected title from the same settings
 * key. The built-in ESV goes to a fixed relative ExpansionFile path, and any other title goes to a
 * folder under the app's private files directory. Download status, cache lookup and paths all key
 * on the exact, case-sensitive title, so titles must match across settings, the cache and disk.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.models.BibleVersion;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper class that provides information from the {@link BibleVersion} object.
 */
public class BibleVersionHelper {
    public static final String mESVLanguage = "English";
    public static final String mESVTitle = "ESV Bible English";
    public static final String mKJVTitle = "King James Version";
    public static final String mNASBTitle = "NASB English";
    public static final String mESVAbbreviation = "ESV";
    /**
     * The built-in ESV version: its title is the default selection and the only title that never
     * needs a download.
     */
    public static final BibleVersion mESVBible = new BibleVersion(mESVTitle, mESVLanguage,
            R.drawable.cover_esv_en);
    /**
     * A shared, mutable map seeded with just the ESV entry; setBibleVersionAbbreviation adds other
     * titles at runtime.
     */
    private static final HashMap<String, String> mBibleVersionAbbreviations =
            new HashMap<String, String>() {{
                // English Abbreviation
                put(mESVTitle, mESVAbbreviation);
            }};

    /**
     * Returns the path to the selected Bible version's book files.
     */
    public static String getBooksPath() {
        // Falls back to the ESV title when nothing is stored, and the check below also treats a
        // stored empty string as ESV.
        String bibleTitle = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", mESVTitle);

        // Example: a stored title "NASB English" yields "<filesDir>/bibles/NASB English/NASB
        // English/books/", while ESV yields the relative "ExpansionFile/ESV Bible English/books/".
        return TextUtils.isEmpty(bibleTitle) ||
                bibleTitle.equals(mESVTitle) ?
                "ExpansionFile/ESV Bible English/books/" :
                getBibleVersionDownloadPath(bibleTitle) + "/" + bibleTitle + "/books/";
    }

    /**
     * Returns the path to the selected Bible version's notes files.
     */
    public static String getNotesPath() {
        // Uses the same resolution as getBooksPath, ending in the notes folder.
        String bibleTitle = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", mESVTitle);

        return TextUtils.isEmpty(bibleTitle) ||
                bibleTitle.equals(mESVTitle) ?
                "ExpansionFile/ESV Bible English/notes/" :
                getBibleVersionDownloadPath(bibleTitle) + "/" + bibleTitle + "/notes/";
    }

    /**
     * Returns the path to the selected Bible version's cross reference files.
     */
    public static String getCrossRefPath() {
        // Uses the same resolution as getBooksPath, ending in the crossrefs folder.
        String bibleTitle = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", mESVTitle);

        return TextUtils.isEmpty(bibleTitle) ||
                bibleTitle.equals(mESVTitle) ?
                "ExpansionFile/ESV Bible English/crossrefs/" :
                getBibleVersionDownloadPath(bibleTitle) + "/" + bibleTitle + "/crossrefs/";
    }

    /**
     * Returns the path to the selected Bible version's search files.
     */
    public static String getSearchPath() {
        // Uses the same resolution as getBooksPath, ending in the search folder.
        String bibleTitle = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", mESVTitle);

        return TextUtils.isEmpty(bibleTitle) ||
                bibleTitle.equals(mESVTitle) ?
                "ExpansionFile/ESV Bible English/search/" :
                getBibleVersionDownloadPath(bibleTitle) + "/" + bibleTitle + "/search/";
    }

    /**
     * Caches the Bible list as a JSON array in the settings.
     *
     * @param items The Bibles to cache. Can be set to null.
     */
    public static void cacheBibleVersionsList(BibleVersion[] items) {
        // A null array writes null under the cache key instead of an empty JSON array.
        if (items != null) {
            Gson gson = new GsonBuilder().create();
            // Gson serializes the whole array as one tree, so each element becomes a JSON object
            // of BibleVersion's serialized fields.
            JsonArray jArray = gson.toJsonTree(items).getAsJsonArray();
            String bibleArray = jArray.toString();
            SettingsHelper.setString("SETTINGS_BIBLE_VERSIONS_CACHE_KEY", bibleArray);
        } else {
            SettingsHelper.setString("SETTINGS_BIBLE_VERSIONS_CACHE_KEY", null);
        }
    }

    /**
     * Gets the cached Bible list.
     *
     * @return The cached Bibles, or null if there is no cache or it can't be parsed.
     */
    public static BibleVersion[] getBibleVersionCache() {
        // See if we have a cache.
        String cache = SettingsHelper.getString("SETTINGS_BIBLE_VERSIONS_CACHE_KEY", null);
        // A JSONException from parsing or element access ends in null rather than a partly filled
        // array.
        if (cache != null) {
            // If we do, parse it.
            try {
                JSONArray cachedArray = new JSONArray(cache);
                BibleVersion[] cachedVersions = new BibleVersion[cachedArray.length()];
                for (int i = 0; i < cachedArray.length(); i++) {
                    // Each element is read back as a string and deserialized on its own by
                    // GsonHelper.getObject; the array is sized from the parsed JSON, so indices
                    // line up one to one.
                    cachedVersions[i] =
                            GsonHelper.getObject(BibleVersion.class, cachedArray.getString(i));
                }
                return cachedVersions;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Gets a cached Bible by title.
     *
     * @param title The title of the Bible to find
     * @return The cached Bible if it exists, null if not.
     */
    public static BibleVersion getCachedBibleVersion(String title) {
        BibleVersion[] cachedBibles = getBibleVersionCache();
        // An empty title or a missing cache returns null; otherwise the first exact title match
        // wins, and later duplicates are never returned.
        if (!TextUtils.isEmpty(title) && cachedBibles != null) {
            for (int x = 0; x < cachedBibles.length; x++) {
                if (TextUtils.equals(cachedBibles[x].getTitle(), title)) {
                    return cachedBibles[x];
                }
            }
        }
        return null;
    }

    /**
     * Determines if a Bible has been downloaded
     *
     * @param bibleVersion The Bible version we wish to check
     */
    public static boolean bibleHasBeenDownloaded(BibleVersion bibleVersion) {
        // ESV counts as downloaded by title alone, without touching disk; any other version needs
        // <filesDir>/bibles/<title> to exist, and a null version gives false.
        return bibleVersion != null &&
                (TextUtils.equals(bibleVersion.getTitle(), mESVTitle) ||
                        getBibleVersionDownloadPath(bibleVersion).exists());
    }

    /**
     * Returns the path of the Bible download as a {@link File}.
     *
     * @param bibleVersion The Bible version we wish to get the path for
     * @return The path to the downloaded Bible
     */
    public static File getBibleVersionDownloadPath(BibleVersion bibleVersion) {
        // Both overloads resolve to <filesDir>/bibles/<title>; this one dereferences bibleVersion,
        // so it must be non-null, as bibleHasBeenDownloaded ensures.
        return new File(getBibleVersionStorageRoot(), bibleVersion.getTitle());
    }

    /**
     * Returns the path of the Bible download as a {@link File}.
     *
     * @param bibleTitle The Bible version we wish to get the path for
     * @return The path to the downloaded Bible
     */
    public static File getBibleVersionDownloadPath(String bibleTitle) {
        return new File(getBibleVersionStorageRoot(), bibleTitle);
    }

    /**
     * Returns a map of all the Bible versions and their abbreviations
     *
     * @return A map of the abbreviations of all the Bible versions
     */
    public static HashMap<String, String> getBibleVersionAbbreviations() {
        // Returns the live shared map rather than a copy, so changes made by callers affect every
        // later lookup.
        return mBibleVersionAbbreviations;
    }

    /**
     * Returns the abbreviation of the specific Bible version
     *
     * @return A string value of the abbreviation of the Bible version
     */
    public static String getBibleVersionAbbreviation(String title) {
        // Returns null for a title that was never registered.
        return mBibleVersionAbbreviations.get(title);
    }

    /**
     * Sets the abbreviation of the specific Bible version if it has none yet
     */
    public static void setBibleVersionAbbreviation(String title, String abbreviation) {
        // The first registration wins: a later abbreviation for the same title is ignored, and the
        // seeded ESV entry can't be replaced here.
        if (!mBibleVersionAbbreviations.containsKey(title)) {
            mBibleVersionAbbreviations.put(title, abbreviation);
        }
    }

    private static File getBibleVersionStorageRoot() {
        return new File(MainApplication.getAppContext().getFilesDir(), "bibles");
    }
}
