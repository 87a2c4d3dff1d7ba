/*
 * Stores the user's chosen highlight color name in settings and maps color names to color
 * resources. The setting is read and written under one key, with yellow as the fallback.
 * getHighlightColor instead maps a highlight's class name, ignoring case and surrounding
 * whitespace, and passes the result through ColorUtil.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.text.TextUtils;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.util.ColorUtil;
import com.garsabex.macarthurstudybible.models.Highlight;

import java.util.Locale;

/**
 * Helper class for consistent management of highlights throughout the app.
 */
public class HighlightHelper {

	/**
	 * Lowercase names that are stored in settings and matched by the switches below.
	 */
	public static final String  COLOR_YELLOW   = "yellow";
	public static final String  COLOR_BLUE     = "blue";
	public static final String  COLOR_RED      = "red";
	public static final String  COLOR_GREEN    = "green";
	public static final String  COLOR_PURPLE   = "purple";
	public static final String  COLOR_ORANGE   = "orange";
	public static final String  COLOR_PINK     = "pink";

	public static String getCurrentHighlightColor() {
		return SettingsHelper.getString("SETTINGS_HIGHLIGHT_COLOR_KEY", COLOR_YELLOW);
	}

	public static int getCurrentHighlightColorResId() {
		final String color = SettingsHelper.getString("SETTINGS_HIGHLIGHT_COLOR_KEY", COLOR_YELLOW);
		// Matching here is exact and case-sensitive, so pink, which has no case here, or a value
		// such as "Blue" falls through to yellow.
		switch (color) {
			case COLOR_BLUE: {
				return R.color.bible_reader_highlight_blue;
			}
			case COLOR_RED: {
				return R.color.bible_reader_highlight_red;
			}
			case COLOR_GREEN: {
				return R.color.bible_reader_highlight_green;
			}
			case COLOR_PURPLE: {
				return R.color.bible_reader_highlight_purple;
			}
			case COLOR_ORANGE: {
				return R.color.bible_reader_highlight_orange;
			}
			default: {
				return R.color.bible_reader_highlight_yellow;
			}
		}
	}

	public static void setCurrentHighlightColor(final String color) {
		// Only six names are accepted; pink or null returns without saving, and an accepted value
		// is stored with the caller's casing.
		if (  !HighlightHelper.COLOR_YELLOW.equalsIgnoreCase(color)
		   && !HighlightHelper.COLOR_BLUE  .equalsIgnoreCase(color)
		   && !HighlightHelper.COLOR_RED   .equalsIgnoreCase(color)
		   && !HighlightHelper.COLOR_GREEN .equalsIgnoreCase(color)
		   && !HighlightHelper.COLOR_PURPLE.equalsIgnoreCase(color)
		   && !HighlightHelper.COLOR_ORANGE.equalsIgnoreCase(color)) {
			return;
		}
		SettingsHelper.setString("SETTINGS_HIGHLIGHT_COLOR_KEY", color);
	}

	public static int getHighlightColor(final Highlight highlight) {
		// A null highlight becomes a null class name, which resolves to yellow.
		return ColorUtil.getResource(getHighlightColor(highlight != null ? highlight.getClassName() : null));
	}

	public static int getHighlightColor(final String className) {
		if (TextUtils.isEmpty(className)) {
			return R.color.bible_reader_highlight_yellow;
		}

		// Trimming and lowercasing make " Pink " resolve to red, because pink shares red's
		// resource here.
		switch (className.trim().toLowerCase(Locale.US)) {

			case "red":
			case "pink": {
				return R.color.bible_reader_highlight_red;
			}

			case "blue": {
				return R.color.bible_reader_highlight_blue;
			}

			case "green": {
				return R.color.bible_reader_highlight_green;
			}

			case "purple": {
				return R.color.bible_reader_highlight_purple;
			}

			case "orange": {
				return R.color.bible_reader_highlight_orange;
			}

			// The default label is grouped with yellow, so any unknown class name gets yellow.
			default:
			case "yellow": {
				return R.color.bible_reader_highlight_yellow;
			}
		}
	}


}
