/*
 * Holds the ESV canon as parallel static tables indexed by book number minus one, so index i of
 * the titles, abbreviations and verse counts describes the same book. Lookups by title go through
 * getBookNumber, which maps an exact title to 1 to 66 or to 0. The count methods turn 0 or any
 * other out-of-range number into 0 rather than throwing. A static block builds a map from
 * normalized names to titles out of the titles, abbreviations and extra aliases, so free-form
 * input resolves to a canonical title. Nothing changes after class initialization.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * ESV canon data: the 66 book titles in order (book numbers 1 to 66), their abbreviations, the
 * verse count of every chapter, common book names and the verses the ESV omits.
 */
public final class ESVData {

	/**
	 * The order fixes the book numbers: position 0 is book 1, and BOOK_ABBREVIATIONS and
	 * VERSE_COUNTS must follow the same order.
	 */
	private static final String[] BOOK_TITLES = {
		"Genesis",
		"Exodus",
		"Leviticus",
		"Numbers",
		"Deuteronomy",
		"Joshua",
		"Judges",
		"Ruth",
		"1 Samuel",
		"2 Samuel",
		"1 Kings",
		"2 Kings",
		"1 Chronicles",
		"2 Chronicles",
		"Ezra",
		"Nehemiah",
		"Esther",
		"Job",
		"Psalms",
		"Proverbs",
		"Ecclesiastes",
		"Song of Solomon",
		"Isaiah",
		"Jeremiah",
		"Lamentations",
		"Ezekiel",
		"Daniel",
		"Hosea",
		"Joel",
		"Amos",
		"Obadiah",
		"Jonah",
		"Micah",
		"Nahum",
		"Habakkuk",
		"Zephaniah",
		"Haggai",
		"Zechariah",
		"Malachi",
		"Matthew",
		"Mark",
		"Luke",
		"John",
		"Acts",
		"Romans",
		"1 Corinthians",
		"2 Corinthians",
		"Galatians",
		"Ephesians",
		"Philippians",
		"Colossians",
		"1 Thessalonians",
		"2 Thessalonians",
		"1 Timothy",
		"2 Timothy",
		"Titus",
		"Philemon",
		"Hebrews",
		"James",
		"1 Peter",
		"2 Peter",
		"1 John",
		"2 John",
		"3 John",
		"Jude",
		"Revelation"
	};

	/**
	 * Must have exactly as many entries as BOOK_TITLES, since the static block reads both with the
	 * same index; a shorter array throws during class initialization, and a shifted one maps every
	 * later abbreviation to the wrong book.
	 */
	private static final String[] BOOK_ABBREVIATIONS = {
		"Gen",
		"Ex",
		"Lev",
		"Num",
		"Deut",
		"Josh",
		"Judg",
		"Ruth",
		"1 Sam",
		"2 Sam",
		"1 Kings",
		"2 Kings",
		"1 Chron",
		"2 Chron",
		"Ezra",
		"Neh",
		"Esth",
		"Job",
		"Ps",
		"Prov",
		"Eccles",
		"Song",
		"Isa",
		"Jer",
		"Lam",
		"Ezek",
		"Dan",
		"Hos",
		"Joel",
		"Amos",
		"Obad",
		"Jonah",
		"Mic",
		"Nah",
		"Hab",
		"Zeph",
		"Hag",
		"Zech",
		"Mal",
		"Matt",
		"Mark",
		"Luke",
		"John",
		"Acts",
		"Rom",
		"1 Cor",
		"2 Cor",
		"Gal",
		"Eph",
		"Phil",
		"Col",
		"1 Thess",
		"2 Thess",
		"1 Tim",
		"2 Tim",
		"Titus",
		"Philem",
		"Heb",
		"James",
		"1 Pet",
		"2 Pet",
		"1 John",
		"2 John",
		"3 John",
		"Jude",
		"Rev"
	};

	/** Verses per chapter, by book number - 1 and chapter - 1. */
	private static final int[][] VERSE_COUNTS = {
		{31, 25, 24, 26, 32, 22, 24, 22, 29, 32, 32, 20, 18, 24, 21, 16, 27, 33, 38, 18, 34, 24, 20, 67, 34, 35, 46, 22, 35, 43, 55, 32, 20, 31, 29, 43, 36, 30, 23, 23, 57, 38, 34, 34, 28, 34, 31, 22, 33, 26}, // Genesis
		{22, 25, 22, 31, 23, 30, 25, 32, 35, 29, 10, 51, 22, 31, 27, 36, 16, 27, 25, 26, 36, 31, 33, 18, 40, 37, 21, 43, 46, 38, 18, 35, 23, 35, 35, 38, 29, 31, 43, 38}, // Exodus
		{17, 16, 17, 35, 19, 30, 38, 36, 24, 20, 47, 8, 59, 57, 33, 34, 16, 30, 37, 27, 24, 33, 44, 23, 55, 46, 34}, // Leviticus
		{54, 34, 51, 49, 31, 27, 89, 26, 23, 36, 35, 16, 33, 45, 41, 50, 13, 32, 22, 29, 35, 41, 30, 25, 18, 65, 23, 31, 40, 16, 54, 42, 56, 29, 34, 13}, // Numbers
		{46, 37, 29, 49, 33, 25, 26, 20, 29, 22, 32, 32, 18, 29, 23, 22, 20, 22, 21, 20, 23, 30, 25, 22, 19, 19, 26, 68, 29, 20, 30, 52, 29, 12}, // Deuteronomy
		{18, 24, 17, 24, 15, 27, 26, 35, 27, 43, 23, 24, 33, 15, 63, 10, 18, 28, 51, 9, 45, 34, 16, 33}, // Joshua
		{36, 23, 31, 24, 31, 40, 25, 35, 57, 18, 40, 15, 25, 20, 20, 31, 13, 31, 30, 48, 25}, // Judges
		{22, 23, 18, 22}, // Ruth
		{28, 36, 21, 22, 12, 21, 17, 22, 27, 27, 15, 25, 23, 52, 35, 23, 58, 30, 24, 42, 15, 23, 29, 22, 44, 25, 12, 25, 11, 31, 13}, // 1 Samuel
		{27, 32, 39, 12, 25, 23, 29, 18, 13, 19, 27, 31, 39, 33, 37, 23, 29, 33, 43, 26, 22, 51, 39, 25}, // 2 Samuel
		{53, 46, 28, 34, 18, 38, 51, 66, 28, 29, 43, 33, 34, 31, 34, 34, 24, 46, 21, 43, 29, 53}, // 1 Kings
		{18, 25, 27, 44, 27, 33, 20, 29, 37, 36, 21, 21, 25, 29, 38, 20, 41, 37, 37, 21, 26, 20, 37, 20, 30}, // 2 Kings
		{54, 55, 24, 43, 26, 81, 40, 40, 44, 14, 47, 40, 14, 17, 29, 43, 27, 17, 19, 8, 30, 19, 32, 31, 31, 32, 34, 21, 30}, // 1 Chronicles
		{17, 18, 17, 22, 14, 42, 22, 18, 31, 19, 23, 16, 22, 15, 19, 14, 19, 34, 11, 37, 20, 12, 21, 27, 28, 23, 9, 27, 36, 27, 21, 33, 25, 33, 27, 23}, // 2 Chronicles
		{11, 70, 13, 24, 17, 22, 28, 36, 15, 44}, // Ezra
		{11, 20, 32, 23, 19, 19, 73, 18, 38, 39, 36, 47, 31}, // Nehemiah
		{22, 23, 15, 17, 14, 14, 10, 17, 32, 3}, // Esther
		{22, 13, 26, 21, 27, 30, 21, 22, 35, 22, 20, 25, 28, 22, 35, 22, 16, 21, 29, 29, 34, 30, 17, 25, 6, 14, 23, 28, 25, 31, 40, 22, 33, 37, 16, 33, 24, 41, 30, 24, 34, 17}, // Job
		{6, 12, 8, 8, 12, 10, 17, 9, 20, 18, 7, 8, 6, 7, 5, 11, 15, 50, 14, 9, 13, 31, 6, 10, 22, 12, 14, 9, 11, 12, 24, 11, 22, 22, 28, 12, 40, 22, 13, 17, 13, 11, 5, 26, 17, 11, 9, 14, 20, 23, 19, 9, 6, 7, 23, 13, 11, 11, 17, 12, 8, 12, 11, 10, 13, 20, 7, 35, 36, 5, 24, 20, 28, 23, 10, 12, 20, 72, 13, 19, 16, 8, 18, 12, 13, 17, 7, 18, 52, 17, 16, 15, 5, 23, 11, 13, 12, 9, 9, 5, 8, 28, 22, 35, 45, 48, 43, 13, 31, 7, 10, 10, 9, 8, 18, 19, 2, 29, 176, 7, 8, 9, 4, 8, 5, 6, 5, 6, 8, 8, 3, 18, 3, 3, 21, 26, 9, 8, 24, 13, 10, 7, 12, 15, 21, 10, 20, 14, 9, 6}, // Psalms
		{33, 22, 35, 27, 23, 35, 27, 36, 18, 32, 31, 28, 25, 35, 33, 33, 28, 24, 29, 30, 31, 29, 35, 34, 28, 28, 27, 28, 27, 33, 31}, // Proverbs
		{18, 26, 22, 16, 20, 12, 29, 17, 18, 20, 10, 14}, // Ecclesiastes
		{17, 17, 11, 16, 16, 13, 13, 14}, // Song of Solomon
		{31, 22, 26, 6, 30, 13, 25, 22, 21, 34, 16, 6, 22, 32, 9, 14, 14, 7, 25, 6, 17, 25, 18, 23, 12, 21, 13, 29, 24, 33, 9, 20, 24, 17, 10, 22, 38, 22, 8, 31, 29, 25, 28, 28, 25, 13, 15, 22, 26, 11, 23, 15, 12, 17, 13, 12, 21, 14, 21, 22, 11, 12, 19, 12, 25, 24}, // Isaiah
		{19, 37, 25, 31, 31, 30, 34, 22, 26, 25, 23, 17, 27, 22, 21, 21, 27, 23, 15, 18, 14, 30, 40, 10, 38, 24, 22, 17, 32, 24, 40, 44, 26, 22, 19, 32, 21, 28, 18, 16, 18, 22, 13, 30, 5, 28, 7, 47, 39, 46, 64, 34}, // Jeremiah
		{22, 22, 66, 22, 22}, // Lamentations
		{28, 10, 27, 17, 17, 14, 27, 18, 11, 22, 25, 28, 23, 23, 8, 63, 24, 32, 14, 49, 32, 31, 49, 27, 17, 21, 36, 26, 21, 26, 18, 32, 33, 31, 15, 38, 28, 23, 29, 49, 26, 20, 27, 31, 25, 24, 23, 35}, // Ezekiel
		{21, 49, 30, 37, 31, 28, 28, 27, 27, 21, 45, 13}, // Daniel
		{11, 23, 5, 19, 15, 11, 16, 14, 17, 15, 12, 14, 16, 9}, // Hosea
		{20, 32, 21}, // Joel
		{15, 16, 15, 13, 27, 14, 17, 14, 15}, // Amos
		{21}, // Obadiah
		{17, 10, 10, 11}, // Jonah
		{16, 13, 12, 13, 15, 16, 20}, // Micah
		{15, 13, 19}, // Nahum
		{17, 20, 19}, // Habakkuk
		{18, 15, 20}, // Zephaniah
		{15, 23}, // Haggai
		{21, 13, 10, 14, 11, 15, 14, 23, 17, 12, 17, 14, 9, 21}, // Zechariah
		{14, 17, 18, 6}, // Malachi
		{25, 23, 17, 25, 48, 34, 29, 34, 38, 42, 30, 50, 58, 36, 39, 28, 27, 35, 30, 34, 46, 46, 39, 51, 46, 75, 66, 20}, // Matthew
		{45, 28, 35, 41, 43, 56, 37, 38, 50, 52, 33, 44, 37, 72, 47, 20}, // Mark
		{80, 52, 38, 44, 39, 49, 50, 56, 62, 42, 54, 59, 35, 35, 32, 31, 37, 43, 48, 47, 38, 71, 56, 53}, // Luke
		{51, 25, 36, 54, 47, 71, 53, 59, 41, 42, 57, 50, 38, 31, 27, 33, 26, 40, 42, 31, 25}, // John
		{26, 47, 26, 37, 42, 15, 60, 40, 43, 48, 30, 25, 52, 28, 41, 40, 34, 28, 41, 38, 40, 30, 35, 27, 27, 32, 44, 31}, // Acts
		{32, 29, 31, 25, 21, 23, 25, 39, 33, 21, 36, 21, 14, 23, 33, 27}, // Romans
		{31, 16, 23, 21, 13, 20, 40, 13, 27, 33, 34, 31, 13, 40, 58, 24}, // 1 Corinthians
		{24, 17, 18, 18, 21, 18, 16, 24, 15, 18, 33, 21, 14}, // 2 Corinthians
		{24, 21, 29, 31, 26, 18}, // Galatians
		{23, 22, 21, 32, 33, 24}, // Ephesians
		{30, 30, 21, 23}, // Philippians
		{29, 23, 25, 18}, // Colossians
		{10, 20, 13, 18, 28}, // 1 Thessalonians
		{12, 17, 18}, // 2 Thessalonians
		{20, 15, 16, 16, 25, 21}, // 1 Timothy
		{18, 26, 17, 22}, // 2 Timothy
		{16, 15, 15}, // Titus
		{25}, // Philemon
		{14, 18, 19, 16, 14, 20, 28, 13, 28, 39, 40, 29, 25}, // Hebrews
		{27, 26, 18, 17, 20}, // James
		{25, 25, 22, 19, 14}, // 1 Peter
		{21, 22, 18}, // 2 Peter
		{10, 29, 24, 21, 21}, // 1 John
		{13}, // 2 John
		{15}, // 3 John
		{25}, // Jude
		{20, 29, 22, 11, 14, 17, 17, 13, 21, 11, 19, 18, 18, 20, 8, 21, 18, 24, 21, 15, 27, 21}, // Revelation
	};

	/** Other names a book is known by, as pairs of name and title. */
	private static final String[] OTHER_NAMES = {
		"Exod", "Exodus",
		"Deu", "Deuteronomy",
		"Judg", "Judges",
		"Psalm", "Psalms",
		"Psa", "Psalms",
		"Eccl", "Ecclesiastes",
		"Song of Songs", "Song of Solomon",
		"Canticles", "Song of Solomon",
		"Mt", "Matthew",
		"Mk", "Mark",
		"Lk", "Luke",
		"Jn", "John",
		"Phm", "Philemon",
		"Jas", "James",
		"Revelations", "Revelation"
	};

	/** Crossway references of the verses that the ESV omits (textual variants). */
	private static final Set<String> OMITTED_VERSES = new HashSet<String>(Arrays.asList(
		"40017021", "40018011", "40023014",
		"41007016", "41009044", "41009046", "41011026", "41015028",
		"42017036", "42023017",
		"43005004",
		"44008037", "44015034", "44024007", "44028029",
		"45016024"));

	/**
	 * A read-only list over the title array, so getBookNames can hand it out without callers
	 * reordering the titles that book numbers depend on; indexOf on it drives getBookNumber.
	 */
	private static final List<String> BOOK_NAMES = Collections.unmodifiableList(Arrays.asList(BOOK_TITLES));

	/**
	 * Keys are normalized names and values are canonical titles; it is filled only in the static
	 * block and only read afterwards.
	 */
	private static final Map<String, String> COMMON_NAMES = new HashMap<String, String>();

	static {
		// Titles and abbreviations go in first; where an abbreviation equals its title, as with
		// "Ruth" or "1 Kings", both puts write the same key and value.
		for (int i = 0; i < BOOK_TITLES.length; i++) {
			COMMON_NAMES.put(normalizeName(BOOK_TITLES[i]), BOOK_TITLES[i]);
			COMMON_NAMES.put(normalizeName(BOOK_ABBREVIATIONS[i]), BOOK_TITLES[i]);
		}
		// OTHER_NAMES is read in pairs, so i steps by 2 and i + 1 is the title, and an odd-length
		// array would throw here. Aliases go in last, so one that normalizes to an existing key
		// replaces that entry; "Judg" already matches the Judges abbreviation and writes the same
		// title.
		for (int i = 0; i < OTHER_NAMES.length; i += 2) {
			COMMON_NAMES.put(normalizeName(OTHER_NAMES[i]), OTHER_NAMES[i + 1]);
		}
	}

	/**
	 * Private so the class is used only through its static members.
	 */
	private ESVData() {
	}

	/** Lowercase without spaces or periods, so "1 Cor." and "1cor" match. */
	private static String normalizeName(String name) {
		// Locale.US keeps lowercasing independent of the device language, so a Turkish locale
		// can't change how "I" lowers. Only spaces and periods are removed; other whitespace stays
		// in the key.
		return name.toLowerCase(Locale.US).replace(" ", "").replace(".", "");
	}

	/** The title of a book number from 1 to 66, or null for any other number. */
	public static String getBookTitle(int bookNumber) {
		// Checks both ends, so 0, negatives and 67 return null instead of throwing.
		if (bookNumber < 1 || bookNumber > BOOK_TITLES.length) {
			return null;
		}
		return BOOK_TITLES[bookNumber - 1];
	}

	/** The book number from 1 to 66 of an exact title, or 0 when it is not a title. */
	public static int getBookNumber(String bookTitle) {
		// indexOf gives -1 for a miss, so adding 1 yields 0 for an unknown or null title. Matching
		// is exact and case-sensitive: "Psalms" gives 19 but "psalms" gives 0.
		return BOOK_NAMES.indexOf(bookTitle) + 1;
	}

	/** The 66 book titles in canonical order. */
	public static List<String> getBookNames() {
		return BOOK_NAMES;
	}

	/**
	 * The title for a book title, abbreviation or other common name in any case, e.g. "psalm" or
	 * "1 Cor" gives "Psalms" or "1 Corinthians". Returns null when the name is unknown.
	 */
	public static String getCanonicalForCommonName(String name) {
		if (name == null) {
			return null;
		}
		// Trimming removes outer whitespace, and normalizeName then drops inner spaces and
		// periods, so " 1 cor. " becomes "1cor" and finds "1 Corinthians".
		return COMMON_NAMES.get(normalizeName(name.trim()));
	}

	/**
	 * An unknown title becomes book 0, which the int overload reports as 0 chapters.
	 */
	public static int getChapterCount(String bookTitle) {
		return getChapterCount(getBookNumber(bookTitle));
	}

	/** The number of chapters of a book, or 0 for an unknown book. */
	public static int getChapterCount(int bookNumber) {
		// Example: book 31 gives 1, because its row holds a single entry.
		if (bookNumber < 1 || bookNumber > VERSE_COUNTS.length) {
			return 0;
		}
		return VERSE_COUNTS[bookNumber - 1].length;
	}

	public static int getVerseCount(String bookTitle, int chapter) {
		return getVerseCount(getBookNumber(bookTitle), chapter);
	}

	/** The number of verses of a chapter, or 0 for an unknown book or chapter. */
	public static int getVerseCount(int bookNumber, int chapter) {
		// Reusing getChapterCount means an invalid book gives a count of 0, so every chapter fails
		// the range check and no missing row is indexed. Example: getVerseCount(31, 1) returns 21,
		// while getVerseCount(31, 2) returns 0.
		int chapterCount = getChapterCount(bookNumber);
		if (chapter < 1 || chapter > chapterCount) {
			return 0;
		}
		return VERSE_COUNTS[bookNumber - 1][chapter - 1];
	}

	/** The abbreviation of a book title, e.g. "1 Cor"; the title itself when it is unknown. */
	public static String getAbbrevForBook(String bookTitle) {
		int bookNumber = getBookNumber(bookTitle);
		// An unknown title, null included, is returned unchanged.
		if (bookNumber == 0) {
			return bookTitle;
		}
		return BOOK_ABBREVIATIONS[bookNumber - 1];
	}

	/** True when the ESV omits the referenced verse; false for null. */
	public static boolean isOmitted(BibleReference ref) {
		// The match is on the string from getCrosswayReference, so it must be formatted exactly
		// like the entries in OMITTED_VERSES.
		return ref != null && OMITTED_VERSES.contains(ref.getCrosswayReference());
	}
}
