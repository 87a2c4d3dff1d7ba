/*
 * Keeps process-wide static caches for chapter text, plain-text verse ranges and formatted chapter
 * text, and loads a verse range from a chapter's plain-text file. Chapters and verse ranges sit in
 * lists capped at 20 and 75 entries. After each add, the entries with the oldest lastAccess are
 * removed until the cap holds. Formatted chapters sit in an insertion-ordered LinkedHashMap that
 * drops its eldest entry once a put takes it past 20. Accessors recreate any null collection
 * before use, and clearCache replaces all three.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import android.text.TextUtils;
import android.util.Log;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.managers.ExpansionFileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ESVTextCache {
	private static final String	TAG					= "ESVTextCache";
	private static final String	PLAIN_PREFIX		                                                                                                                              = "plain_";
	private static final int	MAX_CHAPTERS_IN_CACHE                                                                                                                                            = 20;
	private static final int	MAX_VERSES_IN_CACHE                                                                                                                                            = 75;

	private static List<ChapterText> storedChapters                                                                                                                                              = new ArrayList<ChapterText>();
	private static List<VerseText> storedVerses                                                                                                                                              = new ArrayList<VerseText>();

	/**
	 * removeEldestEntry runs after each put. Returning true once the size exceeds 20 drops the
	 * entry inserted first, because the map keeps insertion order rather than access order.
	 * Reading an entry therefore does not protect it: the 21st distinct key evicts the first.
	 */
	private static LinkedHashMap<String, CharSequence>	storedFormattedChapters	= new LinkedHashMap<String, CharSequence>() {
																												@Override
																												protected boolean removeEldestEntry(Map.Entry<String, CharSequence> eldest) {
																													return size() > MAX_CHAPTERS_IN_CACHE;
																												}
																											};

	/**
	 * Appends without checking for an entry with the same book and chapter, so several can
	 * coexist; findChapter returns the earliest in list order.
	 */
	public static void addChapter(ChapterText chapter) {
		if (chapter == null) {
			return;
		}
		if (storedChapters == null) {
			storedChapters = new ArrayList<ChapterText>();
		}
		storedChapters.add(chapter);
		pruneStoredChapters();
	}

	public static void addFormattedChapter(BibleReference ref, CharSequence chapter) {
		if (storedFormattedChapters == null) {
			storedFormattedChapters = new LinkedHashMap<String, CharSequence>() {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, CharSequence> eldest) {
					return size() > MAX_CHAPTERS_IN_CACHE;
				}
			};
		}
		// Putting an existing key replaces its value without moving it in insertion order, so the
		// re-added chapter is still evicted as early as before.
		storedFormattedChapters.put(ref.getCrosswayReference(), chapter);
	}

	/**
	 * Checks only the chapter list, not the formatted-chapter map.
	 */
	public static boolean contains(BibleReference ref) {
		return findChapter(ref) != null;
	}

	public static ChapterText getChapter(BibleReference ref) {
		return findChapter(ref);
	}

	public static CharSequence getFormattedChapter(BibleReference ref) {
		return findFormattedChapter(ref);
	}

	public static void addVerseText(VerseText verses) {
		if (verses == null) {
			return;
		}
		if (storedVerses == null) {
			storedVerses = new ArrayList<VerseText>();
		}
		storedVerses.add(verses);
		pruneStoredVerses();
	}

	/**
	 * True only for a cached VerseText whose range equals this one exactly; an overlapping or
	 * enclosing cached range does not count.
	 */
	public static boolean contains(BibleRange ref) {
		return findVerseRange(ref) != null;
	}

	/**
	 * Lowercases, then turns spaces into underscores; for example book "Song of Solomon", chapter
	 * 2 gives "plain_song_of_solomon_2".
	 */
	private static String getChapterResourceName(BibleReference ref) {
		return PLAIN_PREFIX + ref.getBook().toLowerCase().replace(' ', '_').trim() + "_" + ref.getChapter();
	}

	/**
	 * Returns null for a null range or one spanning chapters. It opens the chapter file from app
	 * assets when the selected-Bible setting equals one specific value, and from the expansion
	 * file manager otherwise; a null stream returns null. Each non-empty line is read as
	 * "verse:text". Lines whose verse lies outside the range, or that have nothing after the
	 * colon, are skipped. An IOException becomes a RuntimeException.
	 */
	public static String loadVerseRangePlain(BibleRange range) {
		if (range == null || !range.singleChapter()) {
			Log.e(TAG, "Lookup across chapters is not implemented");
			return null;
		}
		// A single-verse range leaves out the verse-number prefix.
		boolean shortText = range.singleVerse();

		try {
			String resourceName = getChapterResourceName(range.getBeginning());
			InputStream is = null;
			if (TextUtils.equals(SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null), "ESV Bible English")) {
				is = MainApplication.getAppContext().getAssets().open(BibleVersionHelper.getBooksPath() + resourceName + ".txt");
			} else {
				is = ExpansionFileManager.getInstance().getExpansionFile(BibleVersionHelper.getBooksPath() + resourceName + ".txt");
			}
			if (is == null) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try {
			String line = "";
			String text = "";
			while ((line = reader.readLine()) != null) {
				if (line.length() < 1) {
					continue;
				}
				int match = line.indexOf(':');
				// parseInt yields 0 for an unparseable prefix, so such a line is skipped whenever
				// the range starts at verse 1 or later.
				int verseNumber = parseInt(line.substring(0, match));
				if (line.length() <= match + 1 || verseNumber < range.getBeginning().getVerse() || verseNumber > range.getEnd().getVerse()) {
					continue;
				}
				if (!shortText)
				text += verseNumber + " ";
				// Every verse is followed by two spaces. For verses 3–4 with lines "3:In" and
				// "4:And", the result is "3 In  4 And  ".
				text += line.substring(match + 1) + "  ";
			}
			return text;
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					Log.w(TAG, "Could not close plain text file", e);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Problem loading plain text file", e);
		}
	}

	/**
	 * Each pass scans the whole list and removes the entry with the smallest lastAccess; on ties,
	 * the strict comparison keeps the earliest one found. Adding one chapter to a full list of 20
	 * removes exactly one entry.
	 */
	private static void pruneStoredChapters() {
		if (storedChapters == null) {
			storedChapters = new ArrayList<ChapterText>();
		}
		if (storedVerses == null) {
			storedVerses = new ArrayList<VerseText>();
		}
		Log.i(TAG, "Chapter cache size: " + storedChapters.size());
		while (storedChapters.size() > MAX_CHAPTERS_IN_CACHE) {
			ChapterText oldest = storedChapters.get(0);
			for (ChapterText chapter : storedChapters) {
				if (chapter.getLastAccess() < oldest.getLastAccess()) {
					oldest = chapter;
				}
			}
			Log.i(TAG, "Removing chapter: " + oldest.getReference().getChapterTitle());
			storedChapters.remove(oldest);
		}
	}

	/**
	 * Same least-recently-accessed eviction as for chapters, with a cap of 75.
	 */
	private static void pruneStoredVerses() {
		if (storedVerses == null) {
			storedVerses = new ArrayList<VerseText>();
		}
		if (storedChapters == null) {
			storedChapters = new ArrayList<ChapterText>();
		}
		Log.i(TAG, "Verse cache size: " + storedVerses.size());
		while (storedVerses.size() > MAX_VERSES_IN_CACHE) {
			VerseText oldest = storedVerses.get(0);
			for (VerseText chapter : storedVerses) {
				if (chapter.getLastAccess() < oldest.getLastAccess()) {
					oldest = chapter;
				}
			}
			Log.i(TAG, "Removing plain verses: " + oldest.getRange().toString());
			storedVerses.remove(oldest);
		}
	}

	/**
	 * Matches by exact book string and chapter number and returns the first match in insertion
	 * order; lastAccess is not touched.
	 */
	private static ChapterText findChapter(BibleReference ref) {
		if (storedChapters == null) {
			storedChapters = new ArrayList<ChapterText>();
		}
		for (ChapterText chapter : storedChapters) {
			if (chapter.getBook().equals(ref.getBook()) && chapter.getChapter() == ref.getChapter()) {
				return chapter;
			}
		}
		return null;
	}

	public static VerseText findVerseRange(BibleRange range) {
		if (storedVerses == null) {
			storedVerses = new ArrayList<VerseText>();
		}
		for (VerseText verse : storedVerses) {
			if (verse.getRange().equals(range)) {
				return verse;
			}
		}
		return null;
	}

	private static CharSequence findFormattedChapter(BibleReference ref) {
		if (storedFormattedChapters == null) {
			storedFormattedChapters = new LinkedHashMap<String, CharSequence>() {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, CharSequence> eldest) {
					return size() > MAX_CHAPTERS_IN_CACHE;
				}
			};
		}
		return storedFormattedChapters.get(ref.getCrosswayReference());
	}

	public static void clearCache() {
		storedChapters = new ArrayList<ChapterText>();
		storedVerses = new ArrayList<VerseText>();
		storedFormattedChapters = new LinkedHashMap<String, CharSequence>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CharSequence> eldest) {
				return size() > MAX_CHAPTERS_IN_CACHE;
			}
		};
	}

	/**
	 * Trims before parsing; on a non-numeric string it logs and returns 0, which cannot be told
	 * apart from a real 0.
	 */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException nfe) {
			Log.w("LangUtil", "ParseInt could not parse input", nfe);
		}
		return 0;
	}
}
