/*
 * Collects null-tolerant checks and small helpers for strings, string arrays and lists. They cover
 * emptiness tests that treat null as empty, character removal, array joining and filtering,
 * lenient number parsing that falls back to 0, and URL-to-Uri conversion.
 */
package com.garsabex.macarthurstudybible.biblereader.util;

import android.net.Uri;
import android.util.Log;

import java.net.URL;
import java.util.List;

/**
 * Common language utilities. Readability through consolidation.
 * 
 */
public class LangUtil {

	public static boolean isEmpty(String str) {
		if (str != null) {
			return str.equals("");
		}
		return true;
	}

	/**
	 * Unlike isEmpty, whitespace-only text such as "  " counts as blank.
	 */
	public static boolean isBlank(String str) {
		if (str != null) {
			str = str.trim();
			return str.equals("");
		}
		return true;
	}

	public static boolean isEmpty(List list) {
		if (list != null) {
			return list.isEmpty();
		}
		return true;
	}
	
	/**
	 * Keeps each char not found in excludeChars, in order: removing '-' and '.' from "a-b.c" gives
	 * "abc".
	 */
	public static String removeChars(String text, char[] excludeChars){
		String newText = "";
		for (int i = 0; i < text.length(); i++) {
			boolean keepChar = true;
			for (int j = 0; j < excludeChars.length; j++) {
				if (text.charAt(i) == excludeChars[j]) {
					keepChar = false;
				}
			}
			if (keepChar) {
				newText += text.charAt(i);
			}
		}
		return newText;
	}
	
	public static Uri convertToUri(URL url){
		if(url != null){
			return Uri.parse(url.toExternalForm());
		}
		return null;
	}

	/**
	 * A null array counts as empty. If both are empty the result is null, and if only one is
	 * empty, the other array itself is returned rather than a copy.
	 */
	public static String[] joinStringArrays(String[] array1, String[] array2) {
		int lengthA, lengthB;
		lengthA = array1 == null ? 0 : array1.length;
		lengthB = array2 == null ? 0 : array2.length;
		if (lengthA == 0 && lengthB == 0) {
			return null;
		}
		if (lengthA == 0) {
			return array2;
		}
		if (lengthB == 0) {
			return array1;
		}
		String[] all = new String[lengthA + lengthB];
		System.arraycopy(array1, 0, all, 0, lengthA);
		System.arraycopy(array2, 0, all, lengthA, lengthB);
		return all;
	}

	/**
	 * Drops only the first element equal to value and returns a new, shorter array. With no match,
	 * the same array comes back.
	 */
	public static String[] removeStringFromArray(String[] a, String value) {
		for (int i = 0; i < a.length; i++) {
			if (a[i].equals(value)) {
				String copy[] = new String[a.length - 1];
				System.arraycopy(a, 0, copy, 0, i);
				System.arraycopy(a, i + 1, copy, i, a.length - i - 1);
				return copy;
			}
		}
		return a;
	}

	/**
	 * Matching is trimmed and case-insensitive, but each hit removes the exact element text from
	 * a. The loop walks a snapshot copy, so its indexes stay stable while a shrinks.
	 */
	public static String[] removeStringsFromArray(String[] a, String[] strsToRemove) {
		if (strsToRemove == null || strsToRemove.length == 0 || a == null || a.length == 0) {
			return a;
		}
		String[] strs = new String[a.length];
		System.arraycopy(a, 0, strs, 0, a.length);
		for (int i = 0; i < strs.length; i++) {
			for (int j = 0; j < strsToRemove.length; j++) {
				if (strs[i].trim().toLowerCase().equals(strsToRemove[j].trim().toLowerCase())) {
					a = removeStringFromArray(a, strs[i]);
				}
			}
		}
		return a;
	}

	public static int parseInt(String str) {
		int val = 0;
		try {
			val = Integer.parseInt(str.trim());
		} catch (NumberFormatException ex) {
			Log.w("LangUtil", "ParseInt could not parse input", ex);
		}
		return val;
	}

	public static float parseFloat(String str) {
		float val = 0;
		try {
			// A trailing "sp" becomes "f", which Float.parseFloat accepts as a float suffix, so
			// "14sp" parses to 14.0. Text that cannot be parsed gives 0.
			val = Float.parseFloat(str.replaceAll("sp", "f").trim());
		} catch (NumberFormatException ex) {
			Log.w("LangUtil", "ParseFloat could not parse input", ex);
		}
		return val;
	}

	public static boolean isNumeric(String str) {
		// Accepts an optional sign, digits and an optional fractional part, as in "-3.5".
		return !isEmpty(str) && str.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+");
	}
}
