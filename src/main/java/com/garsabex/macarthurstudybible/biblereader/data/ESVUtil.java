/*
 * Maps a reference to its chapter resource name by scanning the static books list, which must be
 * assigned before any lookup.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import android.util.Log;

import com.garsabex.macarthurstudybible.biblereader.util.LangUtil;

import java.util.List;

public class ESVUtil {
	public static List books;
	
	/**
	 * Logs and returns null while books is unset. Otherwise returns the first chapter whose book
	 * title equals the reference's book and whose parsed number equals its chapter, or null.
	 */
	public static String getResourceFileNameForReference(BibleReference ref) {
		if (books == null) {
			Log.e("ESVUtil", "Book list not available for resource lookup");
			return null;
		}

		for (PickerBook book : (List<PickerBook>) books) {
			for (PickerChapter chapter : book.getChapters()) {
				int chapNum = LangUtil.parseInt(chapter.getNumber());
				if (book.getTitle().equals(ref.getBook()) && chapNum == ref.getChapter()) {
					return chapter.getResourceName();
				}
			}
		}

		return null;
	}
}
