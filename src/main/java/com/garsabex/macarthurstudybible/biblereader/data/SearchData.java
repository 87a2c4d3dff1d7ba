/*
 * Loads an ordered list of [low, high] term bounds from a word index file and reports which pair
 * contains a search term. It also holds a fixed list of common words excluded from search. Loading
 * runs in the static initializer. The selected-Bible setting at the class's first use therefore
 * picks assets or the expansion file, and later setting changes are not picked up.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import android.content.Context;
import android.text.TextUtils;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.managers.ExpansionFileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SearchData {
	private static final String TAG = "SearchData";
	
	private static String[] nonSearchWords = new String[] {"a", "an", "the", "i", "is", "in", "to", "on", "so", "with", "that", "this", "too", "for", "or", "nor", "you", "your", "would", "who", "whom", "what", "will", "not", "out", "that", "had", "and", "but", "was", "as", 
				"has", "into", "of", "if", "from", "which", "are", "were", "yet", "be", "by", "whose", "our", "than", "its", "it", "also", "being", "thus", "though", "whether", "thereby", "therebut", "these", "they", "thing", "things", "those", "upon", "when", "where", "while", "because", "been", "all", "some", "else", "may", "my", "their", "ago", "at", "any", "both", "do", "did"};

	/**
	 * Each element is a two-string array {low, high}; its list position is the index that
	 * getWordIndexFileForTerm returns.
	 */
	private static List<String[]> searchWordIndex = new ArrayList<String[]>();
	static {
		loadSearchWordIndex();
	}

	/**
	 * Returns the position of the first pair whose bounds contain the term, inclusive at both
	 * ends, using case-sensitive compareTo. Returns -1 when nothing matches or the index is empty.
	 * With pairs {"aaron","beget"} and {"begin","david"}, "babel" gives 0 and "begot" gives 1.
	 */
	public static int getWordIndexFileForTerm(String term) {
		int index = 0;
		for (String[] s : searchWordIndex) {
			if (term.compareTo(s[0]) >= 0 && term.compareTo(s[1]) <= 0) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public static String[] getNonSearchWords() {
		return nonSearchWords;
	}

	/**
	 * Exact, case-sensitive comparison with each excluded word; a null term counts as excluded.
	 */
	public static boolean wordIsDiscountedFromSearch(String term) {
		if (term == null) {
			return true;
		}
		for (int i = 0; i < nonSearchWords.length; i++) {
			if (nonSearchWords[i].equals(term)) {
				return true;
			}
		}
		return false;
	}
	
	private static void loadSearchWordIndex() {
		Context context = MainApplication.getAppContext();
		InputStream in = null;
		try {
			if (TextUtils.equals(SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null), "ESV Bible English")) {
				in = context.getAssets().open(BibleVersionHelper.getSearchPath() + "word_index.txt");
			} else {
				in = ExpansionFileManager.getInstance().getExpansionFile(BibleVersionHelper.getSearchPath() + "word_index.txt");
			}
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line = "";
				while ((line = reader.readLine()) != null) {
					// Each line is read as "key:low,high". The key is not stored, so the index a
					// term maps to depends only on line order. A null stream leaves the list
					// empty.
					String key = line.split(":")[0];
					String[] termRanges = new String[2];
					termRanges[0] = line.split(":")[1].split(",")[0];
					termRanges[1] = line.split(":")[1].split(",")[1];
					searchWordIndex.add(termRanges);
				}
			} else {
				return;
			}
		} catch (IOException e) {
			throw new RuntimeException("Problem loading search word index file", e);
		}
	}
}
