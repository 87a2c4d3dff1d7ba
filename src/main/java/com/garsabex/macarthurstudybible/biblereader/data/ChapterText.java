/*
 * Holds one chapter's styled text and its formatting data, identified by book name and chapter
 * number. It records the wall-clock time when it is built and each time getSpannedText is called,
 * and the cache evicts entries by that time. Verse extraction finds Verse entries in the
 * formatting list and cuts the styled text at the edges of the BibleTextSpans that cover them.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import android.os.RemoteException;
import android.text.Spannable;

import com.garsabex.macarthurstudybible.biblereader.domain.IChapter;
import com.garsabex.macarthurstudybible.biblereader.domain.ReaderFormatting;
import com.garsabex.macarthurstudybible.biblereader.domain.Verse;
import com.garsabex.macarthurstudybible.biblereader.text.BibleTextSpan;

import java.util.Date;
import java.util.List;

public class ChapterText {
	private String book;
	private int chapter;
	private CharSequence spannedText;
	private IChapter formats;
	/**
	 * Milliseconds since the epoch, set by the constructors and by getSpannedText only; other
	 * getters leave it unchanged.
	 */
	private long lastAccess;

	public ChapterText(String book, int chapter, CharSequence spannedText, IChapter formats) {
		this.book = book;
		this.chapter = chapter;
		this.spannedText = spannedText;
		this.formats = formats;
		wasAccessed();
	}

	public ChapterText(BibleReference ref, CharSequence spannedText, IChapter formats) {
		this.book = ref.getBook();
		this.chapter = ref.getChapter();
		this.spannedText = spannedText;
		this.formats = formats;
		wasAccessed();
	}

	public BibleReference getReference() {
		return new BibleReference(book, chapter);
	}

	public String getBook() {
		return book;
	}

	public int getChapter() {
		return chapter;
	}

	public CharSequence getSpannedText() {
		wasAccessed();
		return spannedText;
	}

	public IChapter getFormatting() {
		return formats;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	/**
	 * Returns null when no formatting object was supplied; a RemoteException from the formatting
	 * object propagates to the caller.
	 */
	public List<ReaderFormatting> getReaderFormats() throws RemoteException {
		if (formats != null) {
			return formats.getReaderFormats();
		}
		return null;
	}

	public String getPlainText() {
		if (spannedText == null) {
			return null;
		}
		return spannedText.toString();
	}

	/**
	 * Expects spannedText to be a Spannable. Queries spans from the first verse's index to the
	 * last verse's final index, then cuts from the start of the first span returned to the end of
	 * the last one. Reads the field directly, so lastAccess is not updated.
	 */
	public CharSequence getVerseText(BibleRange range) {
		BibleTextSpan[] spans = ((Spannable) spannedText).getSpans(getVerse(range.getBeginning()).getIndex(), getVerse(range.getEnd()).getFinalIndex(), BibleTextSpan.class);
		int start = ((Spannable) spannedText).getSpanStart(spans[0]);
		int end = ((Spannable) spannedText).getSpanEnd(spans[spans.length - 1]);
		return spannedText.subSequence(start, end);
	}

	public String getVersePlainText(BibleRange range) {
		return getVerseText(range).toString();
	}

	private void wasAccessed() {
		lastAccess = new Date().getTime();
	}

	/**
	 * Returns the first Verse in the reader formats whose reference equals ref, or null for a null
	 * ref, a RemoteException or no match.
	 */
	private Verse getVerse(BibleReference ref) {
		if (ref == null) {
			return null;
		}
		List<ReaderFormatting> readFormats = null;
		try {
			readFormats = getReaderFormats();
		} catch (RemoteException e) {
			return null;
		}
		for (ReaderFormatting format : readFormats) {
			if (format instanceof Verse) {
				Verse verse = (Verse) format;
				if (ref.equals(verse.getReference())) {
					return verse;
				}
			}
		}
		return null;
	}
}
