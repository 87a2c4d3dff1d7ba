/*
 * Wraps one app-wide SharedPreferences file behind static typed getters and setters, and layers
 * named reader settings on top of them. Every read and write reopens the file by the name held in
 * APP_PREFERENCES, so calling setPreference redirects all later calls to a different file. The
 * setting accessors pair each key constant with a default that applies while the key is absent.
 * getCurrentBibleFormatter reads those settings at call time to build a freshly configured
 * BibleFormatter. MainApplication.getAppContext must be available before any method here runs,
 * because both the file and the resources are reached through it.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleFormatter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.models.devotion.DevotionItem;

import java.util.HashSet;
import java.util.Set;

public class SettingsHelper {

	/**
	 * Name of the preferences file used by every method. It is volatile, so a name set on one
	 * thread is seen by reads on another.
	 */
	private static volatile String APP_PREFERENCES =
			"com.garsabex.macarthur.PREFERENCES";

	/**
	 * Switches to another file name. Values stored under the old name stay in that file and are
	 * not copied, so reads after the switch see only what the new file holds.
	 */
	public static void setPreference(String prefString){
		APP_PREFERENCES = prefString;
	}

	
	//***************************************************************************
	//
	//  Static Get and Set methods
	//
	//***************************************************************************

	//---------------------------------------------------------------------------
	private static SharedPreferences getPreferences(){
		// Looked up on each call rather than cached, which is what lets setPreference take effect
		// at once. MODE_PRIVATE keeps the file readable only by this app.
		return MainApplication.getAppContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	}

	//---------------------------------------------------------------------------
	private static SharedPreferences.Editor getEditor(){
		// Returns a new editor each time. Its edits are not stored until commit or apply is called
		// on it.
		return getPreferences().edit();
	}

	//---------------------------------------------------------------------------
	public static String getString(String key, String valueIfNot){
		// valueIfNot is returned only when the key is absent. A key holding a value of another
		// type makes SharedPreferences throw ClassCastException, so each key must always be
		// written and read through the same typed pair.
		return getPreferences().getString(key, valueIfNot);
	}

	//---------------------------------------------------------------------------
	public static void setString(String key, String stringToStore){
		SharedPreferences.Editor editor = getEditor();
		// commit writes to disk before returning, so the value is persisted when this call ends,
		// at the cost of blocking the calling thread.
		editor.putString(key, stringToStore ).commit();
	}

	//---------------------------------------------------------------------------
	public static boolean getBoolean(String key, boolean valueIfNot){
		// As with getString, the default applies only to a missing key. A key written by setInt
		// and read here throws ClassCastException instead.
		return getPreferences().getBoolean(key, valueIfNot);
	}

	//---------------------------------------------------------------------------
	public static void setBoolean(String key, boolean boolToStore){
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(key, boolToStore).commit();
	}

	//---------------------------------------------------------------------------
	public static long getLong(String key, long valueIfNot){
		// Long and int are separate stored types. A value saved with setLong must be read with
		// getLong, even when it fits in an int.
		return getPreferences().getLong(key, valueIfNot);
	}

	//---------------------------------------------------------------------------
	public static void setLong(String key, long longToStore){
		SharedPreferences.Editor editor = getEditor();
		editor.putLong(key, longToStore).commit();
	}

	//---------------------------------------------------------------------------
	public static int getInt(String key, int valueIfNot){
		// Returns valueIfNot, for example 0 when the caller passes 0, only if nothing is stored
		// under the key.
		return getPreferences().getInt(key, valueIfNot);
	}

	//---------------------------------------------------------------------------
	public static void setInt(String key, int intToStore){
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(key, intToStore).commit();
	}

	//---------------------------------------------------------------------------
	public static float getFloat(String key, float valueIfNot){
		// Floats keep only single precision, so a double passed through setFloat comes back
		// rounded.
		return getPreferences().getFloat(key, valueIfNot);
	}

	//---------------------------------------------------------------------------
	public static void setFloat(String key, float floatToStore){
		SharedPreferences.Editor editor = getEditor();
		editor.putFloat(key, floatToStore).commit();
	}

	//---------------------------------------------------------------------------
	public static void clearAll(){
		SharedPreferences.Editor editor = getEditor();
		// Removes every key in the current file, so each setting getter below falls back to its
		// default: font GEORGIA, size MEDIUM, red letter on, other display flags off,
		// shouldClearUsertoken true, no saved location and an empty read-devotion set.
		editor.clear().commit();
	}

    //---------------------------------------------------------------------------
    public static BibleFormatter getCurrentBibleFormatter() {
        // Builds a new formatter from the stored settings on each call, so a changed setting shows
        // up only in formatters built afterwards.
        Resources resources = MainApplication.getAppContext().getResources();
        BibleFormatter formatter = new BibleFormatter();

        // Each setting is read once, up front. A stored font or size name that matches no enum
        // constant makes valueOf throw here, before any formatting is set.
        Enums.BibleFont selectedFont = getSettingSelectedFont();
        Enums.BibleFontSize settingFontSize = getSettingFontSize();
        boolean settingsNightReadingMode = getSettingNightReadingMode();
        boolean settingsRedLetterMode = getSettingRedLetterMode();
        boolean settingsHideVerseNumbersMode = getSettingHideVerseNumbersMode();
        boolean settingsHideCrossReferencesMode = getSettingHideCrossReferencesMode();
        boolean settingsHideFootnotesMode = getSettingHideFootnotesMode();

        // formatting modes
        formatter.setNightReadingMode(settingsNightReadingMode);
        // The flags are copied straight across. The formatter, not this method, decides how each
        // one changes the output.
        formatter.setRedLetterMode(settingsRedLetterMode);
        formatter.setHideVerseNumbersMode(settingsHideVerseNumbersMode);
        formatter.setHideCrossReferenceMode(settingsHideCrossReferencesMode);
        formatter.setHideFootnotesMode(settingsHideFootnotesMode);

        // default text colors
        formatter.setVerseNumberTextColorResId(R.color.bible_reader_verse_number);
        // Both day and night colors are always supplied, leaving the choice between them to the
        // formatter according to the night mode set above.
        formatter.setBibleTextColorResId(R.color.bible_reader_text);
        formatter.setBibleTextColorNightModeResId(R.color.bible_reader_text_night_mode);
        formatter.setBibleSelectedTextColorResId(R.color.bible_text_selection);
        formatter.setBibleWordOfChristTextColorResId(R.color.bible_reader_text_woc_day_mode);
        formatter.setBibleWordOfChristNightModeTextColorResId(R.color.bible_reader_text_woc_night_mode);
        formatter.setChapterHeaderTextColorResId(R.color.bible_reader_chapter_header);
        formatter.setSectionHeaderTextColorResId(R.color.bible_reader_section_header);
        formatter.setSuperScriptTextColorResId(R.color.bible_reader_super_script);
        // Sub-headings reuse the section header color rather than a color of their own.
        formatter.setSubHeadingTextColorResId(R.color.bible_reader_section_header);
        // Verse numbers that have a saved note are shown in the app accent color.
        formatter.setVerseNumberNoteSavedTextColorResId(R.color.colorAccent);

        // font type face
        switch (selectedFont) {
            // Each font case applies one face to all six text roles, so body text, headers, verse
            // numbers and superscripts always match.
            case GEORGIA:
                formatter.setBibleTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                formatter.setSectionHeaderTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                formatter.setSubHeadingTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                formatter.setChapterHeaderTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                formatter.setVerseNumberTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                formatter.setSuperScriptTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                break;

            case CAMBRIA:
                formatter.setBibleTypeface(FontHelper.getCambria(MainApplication.getAppContext()));
                formatter.setSectionHeaderTypeface(FontHelper.getCambria(MainApplication.getAppContext()));
                formatter.setSubHeadingTypeface(FontHelper.getCambria(MainApplication.getAppContext()));
                formatter.setChapterHeaderTypeface(FontHelper.getCambria(MainApplication.getAppContext()));
                formatter.setVerseNumberTypeface(FontHelper.getCambria(MainApplication.getAppContext()));
                formatter.setSuperScriptTypeface(FontHelper.getCambria(MainApplication.getAppContext()));
                break;

            case PALATINO:
                formatter.setBibleTypeface(FontHelper.getPalatinoRoman(MainApplication.getAppContext()));
                formatter.setSectionHeaderTypeface(FontHelper.getPalatinoRoman(MainApplication.getAppContext()));
                formatter.setSubHeadingTypeface(FontHelper.getPalatinoRoman(MainApplication.getAppContext()));
                formatter.setChapterHeaderTypeface(FontHelper.getPalatinoRoman(MainApplication.getAppContext()));
                formatter.setVerseNumberTypeface(FontHelper.getPalatinoRoman(MainApplication.getAppContext()));
                formatter.setSuperScriptTypeface(FontHelper.getPalatinoRoman(MainApplication.getAppContext()));
                break;

            case AVENIR_MEDIUM:
                formatter.setBibleTypeface(FontHelper.getAvenirMedium(MainApplication.getAppContext()));
                formatter.setSectionHeaderTypeface(FontHelper.getAvenirMedium(MainApplication.getAppContext()));
                formatter.setSubHeadingTypeface(FontHelper.getAvenirMedium(MainApplication.getAppContext()));
                formatter.setChapterHeaderTypeface(FontHelper.getAvenirMedium(MainApplication.getAppContext()));
                formatter.setVerseNumberTypeface(FontHelper.getAvenirMedium(MainApplication.getAppContext()));
                formatter.setSuperScriptTypeface(FontHelper.getAvenirMedium(MainApplication.getAppContext()));
                break;

            case GILL_SANS:
                formatter.setBibleTypeface(FontHelper.getGillSansBook(MainApplication.getAppContext()));
                formatter.setSectionHeaderTypeface(FontHelper.getGillSansBook(MainApplication.getAppContext()));
                formatter.setSubHeadingTypeface(FontHelper.getGillSansBook(MainApplication.getAppContext()));
                formatter.setChapterHeaderTypeface(FontHelper.getGillSansBook(MainApplication.getAppContext()));
                formatter.setVerseNumberTypeface(FontHelper.getGillSansBook(MainApplication.getAppContext()));
                formatter.setSuperScriptTypeface(FontHelper.getGillSansBook(MainApplication.getAppContext()));
                break;

            case SENTINEL_SSM:
                formatter.setBibleTypeface(FontHelper.getSentinelSSmBook(MainApplication.getAppContext()));
                formatter.setSectionHeaderTypeface(FontHelper.getSentinelSSmBook(MainApplication.getAppContext()));
                formatter.setSubHeadingTypeface(FontHelper.getSentinelSSmBook(MainApplication.getAppContext()));
                formatter.setChapterHeaderTypeface(FontHelper.getSentinelSSmBook(MainApplication.getAppContext()));
                formatter.setVerseNumberTypeface(FontHelper.getSentinelSSmBook(MainApplication.getAppContext()));
                formatter.setSuperScriptTypeface(FontHelper.getSentinelSSmBook(MainApplication.getAppContext()));
                break;

            case OPEN_SANS:
                formatter.setBibleTypeface(FontHelper.getOpenSans(MainApplication.getAppContext()));
                formatter.setSectionHeaderTypeface(FontHelper.getOpenSans(MainApplication.getAppContext()));
                formatter.setSubHeadingTypeface(FontHelper.getOpenSans(MainApplication.getAppContext()));
                formatter.setChapterHeaderTypeface(FontHelper.getOpenSans(MainApplication.getAppContext()));
                formatter.setVerseNumberTypeface(FontHelper.getOpenSans(MainApplication.getAppContext()));
                formatter.setSuperScriptTypeface(FontHelper.getOpenSans(MainApplication.getAppContext()));
                break;

            case BASKERVILLE:
                formatter.setBibleTypeface(FontHelper.getBaskerville(MainApplication.getAppContext()));
                formatter.setSectionHeaderTypeface(FontHelper.getBaskerville(MainApplication.getAppContext()));
                formatter.setSubHeadingTypeface(FontHelper.getBaskerville(MainApplication.getAppContext()));
                formatter.setChapterHeaderTypeface(FontHelper.getBaskerville(MainApplication.getAppContext()));
                formatter.setVerseNumberTypeface(FontHelper.getBaskerville(MainApplication.getAppContext()));
                formatter.setSuperScriptTypeface(FontHelper.getBaskerville(MainApplication.getAppContext()));
                break;

            // Any BibleFont constant not listed above falls back to Georgia, the same font that
            // getSettingSelectedFont returns when no font is stored.
            default:    // default is Georgia
                formatter.setBibleTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                formatter.setSectionHeaderTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                formatter.setSubHeadingTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                formatter.setChapterHeaderTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                formatter.setVerseNumberTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                formatter.setSuperScriptTypeface(FontHelper.getGeorgia(MainApplication.getAppContext()));
                break;
        }

        // font size
        switch (settingFontSize) {
            // getDimensionPixelSize turns each dimension resource into whole pixels for the
            // current screen density. A nonzero size is kept at one pixel or more.
            case XSMALL:
                formatter.setVerseNumberTextSize(resources.getDimensionPixelSize(R.dimen.font_size_verse_number_xsmall));
                formatter.setBibleTextSize(resources.getDimensionPixelSize(R.dimen.font_size_bible_text_xsmall));
                formatter.setChapterHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_chapter_header_xsmall));
                formatter.setSectionHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_header_xsmall));
                formatter.setSubHeadingTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_sub_header_xsmall));
                formatter.setSuperScriptTextSize(resources.getDimensionPixelSize(R.dimen.font_size_super_script_xsmall));
                break;

            case SMALL:
                formatter.setVerseNumberTextSize(resources.getDimensionPixelSize(R.dimen.font_size_verse_number_small));
                formatter.setBibleTextSize(resources.getDimensionPixelSize(R.dimen.font_size_bible_text_small));
                formatter.setChapterHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_chapter_header_small));
                formatter.setSectionHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_header_small));
                formatter.setSubHeadingTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_sub_header_small));
                formatter.setSuperScriptTextSize(resources.getDimensionPixelSize(R.dimen.font_size_super_script_small));
                break;

            case MEDIUM:
                formatter.setVerseNumberTextSize(resources.getDimensionPixelSize(R.dimen.font_size_verse_number_medium));
                formatter.setBibleTextSize(resources.getDimensionPixelSize(R.dimen.font_size_bible_text_medium));
                formatter.setChapterHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_chapter_header_medium));
                formatter.setSectionHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_header_medium));
                formatter.setSubHeadingTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_sub_header_medium));
                formatter.setSuperScriptTextSize(resources.getDimensionPixelSize(R.dimen.font_size_super_script_medium));
                break;

            case LARGE:
                formatter.setVerseNumberTextSize(resources.getDimensionPixelSize(R.dimen.font_size_verse_number_large));
                formatter.setBibleTextSize(resources.getDimensionPixelSize(R.dimen.font_size_bible_text_large));
                formatter.setChapterHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_chapter_header_large));
                formatter.setSectionHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_header_large));
                formatter.setSubHeadingTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_sub_header_large));
                formatter.setSuperScriptTextSize(resources.getDimensionPixelSize(R.dimen.font_size_super_script_large));
                break;

            case XLARGE:
                formatter.setVerseNumberTextSize(resources.getDimensionPixelSize(R.dimen.font_size_verse_number_xlarge));
                formatter.setBibleTextSize(resources.getDimensionPixelSize(R.dimen.font_size_bible_text_xlarge));
                formatter.setChapterHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_chapter_header_xlarge));
                formatter.setSectionHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_header_xlarge));
                formatter.setSubHeadingTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_sub_header_xlarge));
                formatter.setSuperScriptTextSize(resources.getDimensionPixelSize(R.dimen.font_size_super_script_xlarge));
                break;

            // Any other size falls back to the medium dimensions, matching the default that
            // getSettingFontSize returns when no size is stored.
            default: // default is MEDIUM
                formatter.setVerseNumberTextSize(resources.getDimensionPixelSize(R.dimen.font_size_verse_number_medium));
                formatter.setBibleTextSize(resources.getDimensionPixelSize(R.dimen.font_size_bible_text_medium));
                formatter.setChapterHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_chapter_header_medium));
                formatter.setSectionHeaderTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_header_medium));
                formatter.setSubHeadingTextSize(resources.getDimensionPixelSize(R.dimen.font_size_section_sub_header_medium));
                formatter.setSuperScriptTextSize(resources.getDimensionPixelSize(R.dimen.font_size_super_script_medium));
                break;
        }

        // The caller gets its own instance. Changing it does not affect formatters returned by
        // other calls.
        return formatter;
    }

    /**
     * Keys under which settings are stored. Changing a value orphans whatever is already saved
     * under the old string.
     */
    public static final String SETTINGS_TEXT_SIZE_KEY = "SETTINGS_TEXT_SIZE_KEY";
    public static final String SETTINGS_NIGHT_READING_MODE_KEY = "SETTINGS_NIGHT_READING_MODE_KEY";
    public static final String SETTINGS_RED_LETTER_MODE_KEY = "SETTINGS_RED_LETTER_MODE_KEY";
    public static final String SETTINGS_HIDE_VERSE_NUMBERS_MODE_KEY = "SETTINGS_HIDE_VERSE_NUMBERS_MODE_KEY";
    public static final String SETTINGS_HIDE_CROSS_REFERENCES_MODE_KEY = "SETTINGS_HIDE_CROSS_REFERENCES_MODE_KEY";
    public static final String SETTINGS_HIDE_FOOTNOTES_MODE_KEY = "SETTINGS_HIDE_FOOTNOTES_MODE_KEY";
    public static final String SETTINGS_CURRENT_BIBLE_LOCATION_KEY = "SETTINGS_CURRENT_BIBLE_LOCATION_KEY";
    public static final String SETTINGS_SELECTED_FONT_KEY = "SETTINGS_SELECTED_FONT_KEY";
    /**
     * Flag that stays true until clearedUserToken stores false.
     */
    public static final String SETTINGS_SHOULD_CLEAR_USER_TOKEN = "SETTINGS_SHOULD_CLEAR_USER_TOKEN";
    /**
     * Holds a string set of devotion guids rather than a single value.
     */
    public static final String SETTINGS_READ_DEVOTIONS = "SETTINGS_READ_DEVOTIONS";

    //---------------------------------------------------------------------------
    public static Enums.BibleFontSize getSettingFontSize() {
        // Sizes are stored as the enum constant name, for example "LARGE" maps to
        // BibleFontSize.LARGE. With nothing stored, the default name MEDIUM is parsed instead.
        return Enums.BibleFontSize.valueOf(getString(SettingsHelper.SETTINGS_TEXT_SIZE_KEY,  Enums.BibleFontSize.MEDIUM.name()));
    }

    //---------------------------------------------------------------------------
    public static boolean getSettingNightReadingMode() {
        return getBoolean(SettingsHelper.SETTINGS_NIGHT_READING_MODE_KEY, false);
    }

    //---------------------------------------------------------------------------
    public static boolean getSettingRedLetterMode() {
        // Red letter mode defaults to on, while the other display flags default to off.
        return getBoolean(SettingsHelper.SETTINGS_RED_LETTER_MODE_KEY, true);
    }

    //---------------------------------------------------------------------------
    public static boolean getSettingHideVerseNumbersMode() {
        return getBoolean(SettingsHelper.SETTINGS_HIDE_VERSE_NUMBERS_MODE_KEY, false);
    }

    //---------------------------------------------------------------------------
    public static boolean getSettingHideCrossReferencesMode() {
        return getBoolean(SettingsHelper.SETTINGS_HIDE_CROSS_REFERENCES_MODE_KEY, false);
    }

    //---------------------------------------------------------------------------
    public static boolean getSettingHideFootnotesMode() {
        return getBoolean(SettingsHelper.SETTINGS_HIDE_FOOTNOTES_MODE_KEY, false);
    }

    //---------------------------------------------------------------------------
    public static void setSettingCurrentBibleLocation(BibleReference bibleReference) {
        // Stores the text from getCrosswayReference. Passing null writes null, which
        // SharedPreferences treats as removing the key, so the getter then returns null.
        setString(SETTINGS_CURRENT_BIBLE_LOCATION_KEY, (bibleReference == null) ? null : bibleReference.getCrosswayReference());
    }

    public static BibleReference getSettingCurrentBibleLocation() {
        String reference = getString(SETTINGS_CURRENT_BIBLE_LOCATION_KEY, null);
        // Rebuilt through the BibleReference string constructor, so the stored text must be in a
        // form that constructor accepts.
        return (reference == null) ? null : new BibleReference(reference);
    }

    public static Enums.BibleFont getSettingSelectedFont() {
        // Same name-to-constant mapping as the font size, with GEORGIA parsed when nothing is
        // stored.
        return Enums.BibleFont.valueOf(getString(SettingsHelper.SETTINGS_SELECTED_FONT_KEY,  Enums.BibleFont.GEORGIA.name()));
    }

    public static boolean shouldClearUsertoken() {
        // Reads true until clearedUserToken has run, and true again after clearAll wipes the flag.
        return getBoolean(SettingsHelper.SETTINGS_SHOULD_CLEAR_USER_TOKEN, true);
    }

    public static void clearedUserToken() {
        // Stored with commit, so the flag is on disk before this returns.
        setBoolean(SettingsHelper.SETTINGS_SHOULD_CLEAR_USER_TOKEN, false);
    }

    public static Set<String> getReadDevotions() {
        // The returned set belongs to SharedPreferences. With nothing stored, a new empty HashSet
        // is returned instead, which callers can treat the same way as a stored set.
        return getPreferences().getStringSet(SETTINGS_READ_DEVOTIONS, new HashSet<String>());
    }

    public static void setDevotionAsRead(DevotionItem devotionItem) {
        // copy, since the set returned by SharedPreferences must not be modified
        Set<String> devotions = new HashSet<String>(getReadDevotions());
        // A guid already in the set skips the write entirely, so marking the same devotion twice
        // has no effect.
        if (!devotions.contains(devotionItem.guid)) {
            devotions.add(devotionItem.guid);
            // apply updates the in-memory copy at once and writes to disk in the background,
            // unlike the commit used by the typed setters above.
            getPreferences().edit().putStringSet(SETTINGS_READ_DEVOTIONS, devotions).apply();
        }
    }
}
