/*
 * Turns Bible chapters into formatted, highlighted reader text and converts between flat chapter
 * positions, references and character offsets within a chapter. One shared instance starts a chain
 * of service bindings: openConnection binds the book picker service, whose connection fills
 * ESVUtil.books and then binds the book parser service, which chapter loading needs. A chapter is
 * built by loadChapter, which inserts structural formatting. getChapterPreFetch caches it in
 * ESVTextCache and queues background loads of the neighbouring chapters. decorateVerses then adds
 * per-verse highlight, note and selection styling. Lookups return 0, empty text or null while the
 * book list or parser service is missing.
 */
package com.garsabex.macarthurstudybible.biblereader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.ChapterText;
import com.garsabex.macarthurstudybible.biblereader.data.ESVData;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.biblereader.data.ESVTextCache;
import com.garsabex.macarthurstudybible.biblereader.data.ESVUtil;
import com.garsabex.macarthurstudybible.biblereader.data.PickerBook;
import com.garsabex.macarthurstudybible.biblereader.data.VerseText;
import com.garsabex.macarthurstudybible.biblereader.domain.BlockIndent;
import com.garsabex.macarthurstudybible.biblereader.domain.Book;
import com.garsabex.macarthurstudybible.biblereader.domain.Chapter;
import com.garsabex.macarthurstudybible.biblereader.domain.CrossReference;
import com.garsabex.macarthurstudybible.biblereader.domain.Footnote;
import com.garsabex.macarthurstudybible.biblereader.domain.Heading;
import com.garsabex.macarthurstudybible.biblereader.domain.IChapter;
import com.garsabex.macarthurstudybible.biblereader.domain.Indent;
import com.garsabex.macarthurstudybible.biblereader.domain.Line;
import com.garsabex.macarthurstudybible.biblereader.domain.LineBreak;
import com.garsabex.macarthurstudybible.biblereader.domain.Paragraph;
import com.garsabex.macarthurstudybible.biblereader.domain.ReaderFormatting;
import com.garsabex.macarthurstudybible.biblereader.domain.Subheading;
import com.garsabex.macarthurstudybible.biblereader.domain.Verse;
import com.garsabex.macarthurstudybible.biblereader.domain.VerseNumber;
import com.garsabex.macarthurstudybible.biblereader.domain.WordOfChrist;
import com.garsabex.macarthurstudybible.biblereader.service.BookParserService;
import com.garsabex.macarthurstudybible.biblereader.service.BookPickerService;
import com.garsabex.macarthurstudybible.biblereader.text.BibleTextSpan;
import com.garsabex.macarthurstudybible.biblereader.text.ReaderFormats;
import com.garsabex.macarthurstudybible.biblereader.xml.IBookParserService;
import com.garsabex.macarthurstudybible.biblereader.xml.IBookPickerService;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.HighlightHelper;
import com.garsabex.macarthurstudybible.listeners.SyncCompleteListener;
import com.garsabex.macarthurstudybible.models.Highlight;

import java.util.Iterator;
import java.util.List;

public class BibleTextHelper {
	/**
	 * Lock object used only to create the single shared instance.
	 */
	private static final Object mutex = new Object();
	private static BibleTextHelper instance = null;

	private IBookParserService bookParserService = null;
	private IBookPickerService bookPickerService = null;
	private BibleRange mSelectedRange;
	private BibleFormatter mBibleFormatter;

	/**
	 * The instance is created once under the lock, but every call replaces the shared formatter
	 * with the one passed in. That formatter then drives all later loading and decorating for
	 * every holder of the instance.
	 */
	public static BibleTextHelper getInstance(BibleFormatter formatter) {
		if (BibleTextHelper.instance == null) {
			synchronized (mutex) {
				if (BibleTextHelper.instance == null) {
					BibleTextHelper.instance = new BibleTextHelper();
				}
			}
		}

		BibleTextHelper.instance.setBibleFormatter(formatter);

		return BibleTextHelper.instance;
	}

	public void setBibleFormatter(BibleFormatter formatter) {
		this.mBibleFormatter = formatter;
	}

	public BibleFormatter getBibleFormatter() {
		return this.mBibleFormatter;
	}

	/**
	 * Binds only the picker service. The parser service is bound later from browseConnection, once
	 * the book list has been fetched. A false result from bindService becomes a RuntimeException.
	 */
	public void openConnection() {
		boolean replyFromService = MainApplication
				.getAppContext()
				.bindService(
						new Intent(MainApplication.getAppContext(),
								BookPickerService.class), this.browseConnection,
						Context.BIND_AUTO_CREATE);

		if (replyFromService == false) {
			throw new RuntimeException("Unable to start service "
					+ BookPickerService.class.getSimpleName());
		}
	}

	/**
	 * Each unbind is wrapped on its own, so an IllegalArgumentException from a connection that was
	 * never bound is printed and the other unbind still runs.
	 */
	public void closeConnection() {
		try {
			MainApplication.getAppContext().unbindService(
					this.browseConnection);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		try {
			MainApplication.getAppContext().unbindService(
					this.bookParserConnection);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 until browseConnection has stored the book list.
	 */
	public int getBookCount() {
		if (ESVUtil.books != null) {
			return ESVUtil.books.size();
		}

		return 0;
	}

	/**
	 * Returns "" when the list is absent, the index is at or past its size, or the entry is null.
	 */
	public String getBookTitle(int bookIndex) {
		List<PickerBook> books = ESVUtil.books;

		if (books == null || books.size() <= bookIndex
				|| books.get(bookIndex) == null) {
			return "";
		}

		return books.get(bookIndex).getTitle();
	}

	/**
	 * Chapter count of one book, or 0 for an absent list, an empty list, an index past the end or
	 * a null entry.
	 */
	public int getChapterCount(int bookIndex) {
		if (ESVUtil.books == null || ESVUtil.books.size() == 0) {
			return 0;
		}

		if (bookIndex >= ESVUtil.books.size()) {
			return 0;
		}

		if (ESVUtil.books.get(bookIndex) == null) {
			return 0;
		}

		return ((PickerBook) ESVUtil.books.get(bookIndex)).getChapters().size();
	}

	/**
	 * Total chapters over all books, which is the number of reader positions. It stays 0 until the
	 * parser service is connected, even if the book list is already loaded.
	 */
	public int getChapterCount() {
		int chapterCount = 0;

		if (ESVUtil.books != null && this.bookParserService != null) {
			for (PickerBook book : (List<PickerBook>) ESVUtil.books) {
				chapterCount += book.getChapters().size();
			}
		}

		return chapterCount;
	}

	/**
	 * Maps a position to a reference, fetches the chapter (cached or freshly loaded), and
	 * decorates it on every call. The decorated text is stored in the formatted cache only when
	 * none is stored yet, so an existing entry is never replaced here.
	 */
	public CharSequence getChapterFromPosition(int position) {

		if (ESVUtil.books != null && this.bookParserService != null) {
			BibleReference referenceToRetrieve = this
					.getBibleReferenceFromIndex(position);
			ChapterText highlightedChapter = this
					.getChapterPreFetch(referenceToRetrieve);

			if (highlightedChapter != null) {
				CharSequence spannedChapterText = this
						.decorateVerses(highlightedChapter);

				if (ESVTextCache.getFormattedChapter(highlightedChapter
						.getReference()) == null) {
					ESVTextCache.addFormattedChapter(
							highlightedChapter.getReference(),
							spannedChapterText);
				}

				return spannedChapterText;
			}
		}

		return "";
	}

	/**
	 * The flat index is the chapter total of all earlier books plus chapter − 1, with books
	 * matched by title. For example, if the first book has 50 chapters, chapter 3 of the second
	 * book gives 50 + 2 = 52. Returns −1 when nothing matches or data is unavailable.
	 */
	public int getIndexFromBibleReference(BibleReference bibleReference) {
		int currentIndex = 0;

		if (ESVUtil.books != null && this.bookParserService != null
				&& bibleReference != null) {
			for (PickerBook book : (List<PickerBook>) ESVUtil.books) {
				if (book.getTitle().equals(bibleReference.getBook())) {
					return currentIndex + (bibleReference.getChapter() - 1);
				} else {
					currentIndex += book.getChapters().size();
				}
			}
		}

		return -1;
	}

	/**
	 * Inverse of getIndexFromBibleReference, walking the books while accumulating chapter counts.
	 * With a 50-chapter first book, index 52 falls in 50 ≤ 52 < 50 + n and gives chapter 52 − 50 +
	 * 1 = 3. The title comes from ESVData by book number, not from the PickerBook title. Returns
	 * null for an index outside all books.
	 */
	public BibleReference getBibleReferenceFromIndex(int index) {
		if (ESVUtil.books != null && this.bookParserService != null) {
			int currentIndex = 0;

			for (PickerBook book : (List<PickerBook>) ESVUtil.books) {
				if (currentIndex <= index
						&& index < currentIndex + book.getChapters().size()) {
					String bookId = book.getNumber();
					String bookTitle = ESVData.getBookTitle(Integer
							.valueOf(bookId));
					int chapterNumber = index - currentIndex + 1;
					return new BibleReference(bookTitle, chapterNumber);

				} else {
					currentIndex += book.getChapters().size();
				}
			}
		}
		return null;
	}

	/**
	 * Decorates a copy of the chapter text, so the cached ChapterText is left unstyled. Each Verse
	 * element gets its highlight state, the next verse's highlight state, a notes flag, selection
	 * flags and a click listener. After the verse loop, the non-verse spans are formatted. Returns
	 * "" if the formats cannot be read or the copy fails.
	 */
	private CharSequence decorateVerses(ChapterText highlightedChapter) {
		/*
		 * Get the formatting information for the chapter
		 */
		List<ReaderFormatting> chapterFormattings;
		try {
			chapterFormattings = highlightedChapter.getReaderFormats();
		} catch (RemoteException e) {
			Log.e("", "Could not load reader formats", e);
			return "";
		}

		/*
		 * Get a copy of the chapter text to format
		 */
		SpannableStringBuilder workingText = null;
		try {
			workingText = new SpannableStringBuilder(
					highlightedChapter.getSpannedText());
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			Log.e("",
					"Set Span Error; Chapter Reference: "
							+ highlightedChapter.getReference() + "; Length: "
							+ highlightedChapter.getSpannedText().length());
			return "";
		}

		for (ReaderFormatting chapterFormatting : chapterFormattings) {
			// reformat verse
			if (chapterFormatting instanceof Verse) {
				Verse verseFormatting = (Verse) chapterFormatting;

				/*
				 * The track span will be moved to contain any
				 * inserted characters, so get its updated end index
				 */
				int verseBeginningIndex = workingText
						.getSpanStart(verseFormatting.getTrackingSpan());
				// The Verse's stored end is overwritten here, so its getFinalIndex reflects the
				// decorated text from now on.
				verseFormatting
						.adjustEndOffset(workingText
								.getSpanEnd(verseFormatting.getTrackingSpan()));

				// check if verse should be highlighted
				boolean isVerseHighlighted = ESVDatabase
						.isHighlighted(new BibleRange(verseFormatting
								.getReference()));

				Boolean isNextVerseHighlighted = false;
				Highlight highlight = ESVDatabase
						.getHighlight(new BibleRange(verseFormatting
								.getReference()));

				// For the last verse in the chapter, isNextVerseHighlighted stays false.
				if (!verseFormatting.getReference().isLastVerseInChapter()) {
					isNextVerseHighlighted = ESVDatabase
							.isHighlighted(new BibleRange(verseFormatting
									.getReference().nextVerse()));
				}

				Highlight nextHighlight = ESVDatabase
						.getHighlight(new BibleRange(verseFormatting
								.getReference().nextVerse()));

				boolean hasNotes = ESVDatabase.getNotes(
						new BibleRange(verseFormatting.getReference()))
						.size() > 0;

				// A clone is handed to the click listener with history enabled, so the Verse
				// element's own reference is not altered.
				BibleReference bibleReference = verseFormatting.getReference()
						.clone();

				bibleReference.setHistoryEnabled(true);

				// A null mSelectedRange means nothing is selected, and both selection flags stay
				// false.
				boolean isRangeSelected = mSelectedRange != null
						&& mSelectedRange.contains(verseFormatting
								.getReference());

				boolean isNextRangeSelected = false;

				// As with highlighting, the last verse never reports its following verse as
				// selected.
				if (!verseFormatting.getReference().isLastVerseInChapter()) {
					isNextRangeSelected = mSelectedRange != null
							&& mSelectedRange.contains(verseFormatting
									.getReference().nextVerse());
				}
	
					ReaderFormats.decorateVerse(
							mBibleFormatter,
							verseFormatting,
							workingText,
							isVerseHighlighted,
							HighlightHelper.getHighlightColor(highlight),
							isNextVerseHighlighted,
							HighlightHelper.getHighlightColor(nextHighlight),
							isRangeSelected,
							isNextRangeSelected,
							hasNotes,
							new BibleRangeOnClickListener(MainApplication.getAppContext(),
									new BibleRange(bibleReference)));


			}

		}
		// The end bound is the length of the undecorated chapter text, not of workingText.
		ReaderFormats.formatNonVerseSpans(this.mBibleFormatter,
				workingText, 0, highlightedChapter.getSpannedText().length());

		return workingText;

	}

	/*
	 * Connection to external chapter parsing service
	 */

	public ChapterText loadChapter(BibleReference reference) {
		/*
		 * Get the name of the file to be loaded
		 */
		String resourceFileName = ESVUtil
				.getResourceFileNameForReference(reference);

		if (resourceFileName == null) {
			Log.w("", "Chapter resource file was null");
			return null;
		}

		if (bookParserService == null) {
			Log.w("", "BookParserService is null");
			return null;
		}

		try {
			/*
			 * Retrieve the chapter text and the formatting data
			 */
			IChapter chapter = bookParserService.getChapter(resourceFileName);

			if (chapter == null) {
				return null;
			}

			SpannableStringBuilder chapterText = new SpannableStringBuilder(
					chapter.getText());

			List<ReaderFormatting> formattingData = chapter.getReaderFormats();

			/*
			 * Format the chapter text based on the formatting data
			 */
			int insertedChars = 0;

			// Hide modes are read once per load, so chapters already cached keep the layout that
			// applied when they were loaded.
			boolean hideVerseNumbers = mBibleFormatter
					.isHideVerseNumbersMode();
			boolean hideCrossReferences = mBibleFormatter
					.isHideCrossReferencesMode();
			boolean hideFootnotes = mBibleFormatter
					.isHideFootnotesMode();

			for (ReaderFormatting formatElement : formattingData) {
				// Book elements add nothing and leave insertedChars unchanged.
				if (formatElement instanceof Book) {
					// Don't need to add any book formatting to chapter title
				} else if (formatElement instanceof Chapter) {
					insertedChars = ReaderFormats.applyChapterTitle(
							mBibleFormatter, (Chapter) formatElement,
							chapterText, insertedChars);

				} else if (formatElement instanceof Heading) {
					insertedChars = ReaderFormats.applyHeading(
							mBibleFormatter, (Heading) formatElement, chapterText,
							insertedChars);

				} else if (formatElement instanceof Subheading) {
					insertedChars = ReaderFormats.applySubheading(
							mBibleFormatter, (Subheading) formatElement, chapterText,
							insertedChars);
				} else if (formatElement instanceof VerseNumber) {
					// Hidden verse numbers, cross references and footnotes are skipped entirely,
					// so they add no characters to the running offset.
					if (hideVerseNumbers == false) {
						insertedChars = ReaderFormats.applyVerseNumber(
								mBibleFormatter, (VerseNumber) formatElement,
								chapterText, insertedChars);
					}

				} else if (formatElement instanceof Verse) {
					insertedChars = ReaderFormats.applyVerse(mBibleFormatter,
							(Verse) formatElement, chapterText, insertedChars);

				} else if (formatElement instanceof WordOfChrist) {
					insertedChars = ReaderFormats.applyWordOfChrist(
							mBibleFormatter, (WordOfChrist) formatElement,
							chapterText, insertedChars);
				} else if (formatElement instanceof CrossReference) {
					if (hideCrossReferences == false) {
						insertedChars = ReaderFormats.applyCrossReference(
								mBibleFormatter, (CrossReference) formatElement,
								chapterText, insertedChars);
					}

				} else if (formatElement instanceof Footnote) {
					if (hideFootnotes == false) {
						insertedChars = ReaderFormats.applyFootnote(
								mBibleFormatter, (Footnote) formatElement,
								chapterText, insertedChars);
					}
				} else if (formatElement instanceof BlockIndent) {
					insertedChars = ReaderFormats.applyBlockIndent(
							(BlockIndent) formatElement, chapterText, insertedChars);
				} else if (formatElement instanceof Line) {

					insertedChars = ReaderFormats.applyLine((Line) formatElement,
							chapterText, insertedChars);
				} else if (formatElement instanceof Indent) {

					insertedChars = ReaderFormats.applyLineIndent(
							(Indent) formatElement, chapterText, insertedChars);
				} else if (formatElement instanceof Paragraph) {
					insertedChars = ReaderFormats.applyParagraph(
							(Paragraph) formatElement, chapterText, insertedChars);
				} else if (formatElement instanceof LineBreak) {

					insertedChars = ReaderFormats.applyLineBreak(
							(LineBreak) formatElement, chapterText, insertedChars);
				}

				else {
					// Fallback for any other element type: its text goes in at its raw index plus
					// the offset so far. For example, index 40, 3 characters and 10 already
					// inserted puts it at 50, and the offset becomes 13.
					chapterText.insert(formatElement.getIndex()
							+ insertedChars, formatElement.getText());
					insertedChars += formatElement.getLength();
				}

			}

			return new ChapterText(reference, chapterText, chapter);

		} catch (RemoteException e) {
			Log.e("", "Exception while loading chapter data", e);
		}
		return null;

	}

	/**
	 * Queues a background LoadChapterTask for the previous and next chapter when no formatted text
	 * exists for them. The requested chapter itself is returned from the chapter cache, or loaded
	 * on this thread and then added to the cache.
	 */
	private ChapterText getChapterPreFetch(BibleReference reference) {

		if (reference == null)
			return null;

		/*
		 * Load the chapters for this chapter's neighbors, if needed.
		 */
		if (reference.previousChapter() != null
				&& ESVTextCache
						.getFormattedChapter(reference.previousChapter()) == null) {
			new LoadChapterTask().executeTask(new BibleReference[] { reference.previousChapter() });
		}

		if (reference.nextChapter() != null
				&& ESVTextCache.getFormattedChapter(reference.nextChapter()) == null) {
			new LoadChapterTask().executeTask(new BibleReference[] { reference.nextChapter() });
		}
		/*
		 * Retrieve the chapter from the cache, or load it if necessary
		 */
		ChapterText highlightedChapter = null;

		if (ESVTextCache.contains(reference) == false) {
			highlightedChapter = loadChapter(reference);
			ESVTextCache.addChapter(highlightedChapter);
		} else {
			highlightedChapter = ESVTextCache.getChapter(reference);
		}

		return highlightedChapter;
	}

	/**
	 * Verse 1, a verse below 1 or a null reference scrolls to offset 0. First it searches the
	 * chapter's BibleTextSpans for a matching Crossway reference and returns that span's start. If
	 * none matches, it falls back to the start index of the matching Verse element. It returns 0
	 * when neither is found.
	 */
	public int getCharacterOffsetInReader(BibleReference reference) {
		/*
		 * If a verse other than 1 was passed, find the verse tracking span
		 */

		if (reference == null || reference.getVerse() < 2) {
			return 0;
		}

		ChapterText highlightedChapter = this.getChapterPreFetch(reference);

		if (highlightedChapter == null)
			return 0;

		CharSequence spannedText = highlightedChapter.getSpannedText();

		if (spannedText instanceof Spannable) {
			Spannable spannedSpannedText = (Spannable) spannedText;

			BibleTextSpan[] bibleSpans = spannedSpannedText.getSpans(0,
					spannedSpannedText.length(), BibleTextSpan.class);

			String crosswayReference = reference.getCrosswayReference();

			for (BibleTextSpan span : bibleSpans) {
				if (crosswayReference.equals(span.getCrosswayReference())) {
					return spannedSpannedText.getSpanStart(span);
				}
			}
		}

		/*
		 * Get the formatting information for the chapter
		 */
		List<ReaderFormatting> chapterFormattings;
		try {
			chapterFormattings = highlightedChapter.getReaderFormats();
		} catch (RemoteException e) {
			Log.e("", "Could not load reader formats", e);
			return 0;
		}

		for (ReaderFormatting chapterFormatting : chapterFormattings) {
			if (chapterFormatting instanceof Verse) {
				Verse verseFormatting = (Verse) chapterFormatting;

				if (verseFormatting.getReference().equals(reference)) {
					return verseFormatting.getIndex();
				}
			}
		}

		return 0;
	}

	/**
	 * Returns the reference of the first verse starting strictly after the offset, or null if no
	 * verse does.
	 */
	public BibleReference getFirstReferenceAfterCharacterOffset(
			BibleReference reference, int characterOffset) {

		ChapterText highlightedChapter = this.getChapterPreFetch(reference);

		if (highlightedChapter == null)
			return null;

		/*
		 * Get the formatting information for the chapter
		 */
		List<ReaderFormatting> chapterFormattings;
		try {
			chapterFormattings = highlightedChapter.getReaderFormats();
		} catch (RemoteException e) {
			Log.e("", "Could not load reader formats", e);
			return null;
		}

		for (ReaderFormatting chapterFormatting : chapterFormattings) {
			if (chapterFormatting instanceof Verse) {
				Verse verseFormatting = (Verse) chapterFormatting;

				if (verseFormatting.getIndex() > characterOffset) {

					return verseFormatting.getReference();
				}
			}
		}

		return null;
	}

	/**
	 * Returns the verse just before the first verse starting at or after the offset. Example:
	 * verses start at 0, 40 and 90, so offset 50 gives the verse at 40 and offset 40 gives the
	 * verse at 0. Null results when the first verse already starts at or after the offset, or when
	 * no verse starts at or after it (offset 100).
	 */
	public Verse getFirstVerseBeforeCharacterOffset(int characterOffset,
			BibleReference reference) {

		ChapterText highlightedChapter = this.getChapterPreFetch(reference);

		if (highlightedChapter == null)
			return null;

		/*
		 * Get the formatting information for the chapter
		 */
		List<ReaderFormatting> chapterFormattings;
		try {
			chapterFormattings = highlightedChapter.getReaderFormats();
		} catch (RemoteException e) {
			Log.e("", "Could not load reader formats", e);
			return null;
		}

		Verse lastVerse = null;

		for (ReaderFormatting chapterFormatting : chapterFormattings) {
			if (chapterFormatting instanceof Verse) {
				Verse verseFormatting = (Verse) chapterFormatting;

				if (verseFormatting.getIndex() >= characterOffset) {

					return lastVerse;
				}

				lastVerse = verseFormatting;
			}
		}

		return null;
	}

	/**
	 * Both bounds are inclusive, so an offset equal to a verse's final index still selects that
	 * verse. The first match in list order wins.
	 */
	public Verse getVerseAtCharacterOffset(int characterOffset,
			BibleReference reference) {

		ChapterText highlightedChapter = this.getChapterPreFetch(reference);

		if (highlightedChapter == null)
			return null;

		/*
		 * Get the formatting information for the chapter
		 */
		List<ReaderFormatting> chapterFormattings;
		try {
			chapterFormattings = highlightedChapter.getReaderFormats();
		} catch (RemoteException e) {
			Log.e("", "Could not load reader formats", e);
			return null;
		}

		for (ReaderFormatting chapterFormatting : chapterFormattings) {
			if (chapterFormatting instanceof Verse) {
				Verse verseFormatting = (Verse) chapterFormatting;

				if (verseFormatting.getIndex() <= characterOffset
						&& characterOffset <= verseFormatting.getFinalIndex()) {
					return verseFormatting;
				}

			}
		}

		return null;
	}

	/**
	 * Matches only a verse whose start index equals the offset exactly.
	 */
	public Verse getFirstVerseAtCharacterOffset(int characterOffset,
			BibleReference reference) {

		ChapterText highlightedChapter = this.getChapterPreFetch(reference);

		if (highlightedChapter == null)
			return null;

		/*
		 * Get the formatting information for the chapter
		 */
		List<ReaderFormatting> chapterFormattings;
		try {
			chapterFormattings = highlightedChapter.getReaderFormats();
		} catch (RemoteException e) {
			Log.e("", "Could not load reader formats", e);
			return null;
		}

		for (ReaderFormatting chapterFormatting : chapterFormattings) {
			if (chapterFormatting instanceof Verse) {
				Verse verseFormatting = (Verse) chapterFormatting;

				if (verseFormatting.getIndex() == characterOffset) {
					return verseFormatting;
				}
			}
		}

		return null;
	}

	/**
	 * Unlike getFirstVerseAtCharacterOffset, this is strictly after the offset. It returns the
	 * first such verse in list order.
	 */
	public Verse getFirstVerseAfterCharacterOffset(int characterOffset,
			BibleReference reference) {

		ChapterText highlightedChapter = this.getChapterPreFetch(reference);

		if (highlightedChapter == null)
			return null;

		/*
		 * Get the formatting information for the chapter
		 */
		List<ReaderFormatting> chapterFormattings;
		try {
			chapterFormattings = highlightedChapter.getReaderFormats();
		} catch (RemoteException e) {
			Log.e("", "Could not load reader formats", e);
			return null;
		}

		for (ReaderFormatting chapterFormatting : chapterFormattings) {
			if (chapterFormatting instanceof Verse) {
				Verse verseFormatting = (Verse) chapterFormatting;

				if (verseFormatting.getIndex() > characterOffset) {
					return verseFormatting;
				}
			}
		}

		return null;
	}

	/**
	 * Tolerates up to two trailing characters after the verse. An end offset of 120 matches a
	 * final index of 118, 119 or 120, and the first such verse in list order is returned.
	 */
	public Verse getFirstVerseAtCharacterEndOffset(int characterEndOffset,
			BibleReference reference) {

		ChapterText highlightedChapter = this.getChapterPreFetch(reference);

		if (highlightedChapter == null)
			return null;

		/*
		 * Get the formatting information for the chapter
		 */
		List<ReaderFormatting> chapterFormattings;
		try {
			chapterFormattings = highlightedChapter.getReaderFormats();
		} catch (RemoteException e) {
			Log.e("", "Could not load reader formats", e);
			return null;
		}

		for (ReaderFormatting chapterFormatting : chapterFormattings) {
			if (chapterFormatting instanceof Verse) {
				Verse verseFormatting = (Verse) chapterFormatting;

				if (verseFormatting.getFinalIndex() == characterEndOffset
						|| verseFormatting.getFinalIndex() == characterEndOffset - 1
						|| verseFormatting.getFinalIndex() == characterEndOffset - 2) {

					return verseFormatting;
				}
			}
		}

		return null;
	}

	/**
	 * Only the chapter of the range's beginning is fetched; extracting the text is left to
	 * ChapterText.getVerseText.
	 */
	public CharSequence getVerseRange(BibleRange bibleRange) {
		ChapterText highlightedChapter = this.getChapterPreFetch(bibleRange
				.getBeginning());

		if (highlightedChapter == null)
			return null;

		return highlightedChapter.getVerseText(bibleRange);
	}

	/**
	 * Plain text comes from the verse cache. On a miss it is loaded through ESVTextCache and added
	 * back, so later calls for the same range hit the cache.
	 */
	public String getVerseRangePlain(BibleRange range) {
		// Look in the cache first
		VerseText verseText = ESVTextCache.findVerseRange(range);
		String rangePlain;

		// If not found, load it
		if (verseText == null) {
			rangePlain = ESVTextCache.loadVerseRangePlain(range);
			verseText = new VerseText(range, rangePlain);
			ESVTextCache.addVerseText(verseText);
		}

		return verseText.getText();
	}

	/**
	 * The selection takes effect on the next decorateVerses call and does not restyle text that is
	 * already decorated.
	 */
	public void setSelectedRange(BibleRange bibleRange) {
		this.mSelectedRange = bibleRange;
	}
	
	public BibleRange getSelectedRange() {
		return this.mSelectedRange;
	}

	/**
	 * On connect, it stores the parser stub and broadcasts the connection notice. It then runs
	 * ESVDatabase.AsyncAllGTY, whose completion broadcasts a refresh of user passages.
	 * onServiceDisconnected does nothing.
	 */
	private ServiceConnection bookParserConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			bookParserService = IBookParserService.Stub.asInterface(service);

			Intent readerIntent = new Intent();
			readerIntent.setAction("com.garsabex.macarthurstudybible.BIBLE_READER_CONNECTION_SUCCESSFUL_NOTIFICATION_KEY");
			// setPackage limits delivery to receivers in this app's package.
			readerIntent.setPackage(MainApplication.getAppContext().getPackageName());
			MainApplication.getAppContext().sendBroadcast(readerIntent);
			(new ESVDatabase.AsyncAllGTY(MainApplication.getAppContext(), new SyncCompleteListener() {
											
				
											@Override
											public void onSyncComplete() {
												Intent intent = new Intent();
												intent.setAction("com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY");
												MainApplication.getAppContext()
													.sendBroadcast(intent);
											}
										}
						)).executeTask(new Void[0]);
		}

		public void onServiceDisconnected(ComponentName className) {

		}
	};

	/**
	 * The book list is fetched before the parser service is bound, so ESVUtil.books is set by the
	 * time parser-based lookups become possible. A RemoteException leaves the list as it was, but
	 * binding still proceeds.
	 */
	private ServiceConnection browseConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			bookPickerService = IBookPickerService.Stub.asInterface(service);

			try {
				Log.d("GTY Study Bible", "ADAM book picker start ");
				ESVUtil.books = bookPickerService.getBooks();
				Log.d("GTY Study Bible", "ADAM book picker done ");
			} catch (RemoteException e) {
				// the book list is left as it was
			}

			boolean replyFromService = MainApplication.getAppContext()
					.bindService(
							new Intent(MainApplication.getAppContext(),
									BookParserService.class),
							bookParserConnection, Context.BIND_AUTO_CREATE);

			// Thrown from the connection callback itself, on the thread that delivers it.
			if (replyFromService == false) {
				throw new RuntimeException("Unable to start service "
						+ BookParserService.class.getSimpleName());
			}

		}

		public void onServiceDisconnected(ComponentName className) {

			bookPickerService = null;
		}
	};

	/**
	 * Background prefetch queued by getChapterPreFetch. Only the first reference is used. It loads
	 * the chapter, decorates it and stores the decorated text in the formatted cache. Nothing is
	 * cached when loading returns null.
	 */
	public class LoadChapterTask extends GTYAsyncTask<BibleReference, Void, Void> {

		@Override
		protected Void doInBackground(BibleReference... references) {
			if (references != null && references.length > 0) {
				/*
				 * Load the chapter
				 */
				ChapterText chapterText = loadChapter(references[0]);
				if (chapterText != null) {
					/*
					 * Format the chapter text
					 */
					CharSequence spannableChapterText = decorateVerses(chapterText);
					/*
					 * Add the spannable chapter text to the cache
					 */
					ESVTextCache.addFormattedChapter(references[0],
							spannableChapterText);
				}
			}

			return null;
		}

		@Override
		public String className() {
			
			// Identifies this task type to GTYAsyncTask.
			return LoadChapterTask.class.getSimpleName();
			
		}

	}
}
