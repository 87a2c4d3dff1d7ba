/*
 * Turns the parsed elements of a chapter into styled text in one SpannableStringBuilder, and later
 * recolors that text for different reading states. Each apply method takes updatedLength, the
 * number of characters inserted so far, and adds it to the element's own index to find where the
 * element sits in the builder. It then attaches style spans and returns the count plus any text it
 * inserted. Callers pass that return value into the next call, so elements must be handled in
 * ascending index order. decorateVerse, formatVerseSpans and formatNonVerseSpans then find the
 * attached spans in a range and change their colors in place for saved, selected, note, night and
 * red-letter states.
 */
package com.garsabex.macarthurstudybible.biblereader.text;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.View;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleFormatter;
import com.garsabex.macarthurstudybible.biblereader.Enums;
import com.garsabex.macarthurstudybible.biblereader.domain.BlockIndent;
import com.garsabex.macarthurstudybible.biblereader.domain.Chapter;
import com.garsabex.macarthurstudybible.biblereader.domain.CrossReference;
import com.garsabex.macarthurstudybible.biblereader.domain.Footnote;
import com.garsabex.macarthurstudybible.biblereader.domain.Heading;
import com.garsabex.macarthurstudybible.biblereader.domain.Indent;
import com.garsabex.macarthurstudybible.biblereader.domain.Line;
import com.garsabex.macarthurstudybible.biblereader.domain.LineBreak;
import com.garsabex.macarthurstudybible.biblereader.domain.Paragraph;
import com.garsabex.macarthurstudybible.biblereader.domain.Subheading;
import com.garsabex.macarthurstudybible.biblereader.domain.Verse;
import com.garsabex.macarthurstudybible.biblereader.domain.VerseNumber;
import com.garsabex.macarthurstudybible.biblereader.domain.WordOfChrist;
import com.garsabex.macarthurstudybible.biblereader.util.ColorUtil;
import com.garsabex.macarthurstudybible.biblereader.util.ViewUtil;

@SuppressWarnings("unused")
public class ReaderFormats {

	public static final String SPACE = " ";

	/**
	 * Inserted after each chapter title; applyChapterTitle adds its actual length, not a fixed 1,
	 * to the running offset.
	 */
	public static final String LINE_BREAK = System.getProperty("line.separator");

	/**
	 * These indents are in dp and are converted to pixels by pixelsFromDP whenever a span is
	 * built. BLOCK_INDENT is used for subheadings and line continuations, LINE_INDENT for indented
	 * lines, and PARAGRAPH_BLOCK_INDENT for block indents.
	 */
	public static final int BLOCK_INDENT = 18;

	public static final int LINE_INDENT = 36;

	public static final int PARAGRAPH_BLOCK_INDENT = 9;

	public static final int PARAGRAPH_INDENT = 50;

	public static int pixelsFromDP(double DP) {

		return ViewUtil.pixelsFromDIP(DP);
	}

	/**
	 * Styles a heading whose text is already in the builder with size, color and typeface spans.
	 * Nothing is inserted, so the offset is returned unchanged.
	 */
	public static int applyHeading(
		final BibleFormatter bibleFormatter,
		final Heading heading,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		// The heading's own index is shifted by the characters inserted before it; for example,
		// index 120 after 14 inserted characters maps to builder position 134.
		final int spanStartIndex = heading.getIndex() + updatedLength;
		final int spanEndIndex = heading.getIndex() + updatedLength + heading.getLength();
		final CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("",
			bibleFormatter.getSectionHeaderTypeface());
		// A one-argument AbsoluteSizeSpan takes pixels, and the cast truncates the float size, so
		// 17.9 becomes 17.
		final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(
			(int) bibleFormatter.getSectionHeaderTextSize());
		final CustomForegroundColorSpan headingColor = new CustomForegroundColorSpan(
			Enums.ForegroundColorSpanType.heading,
			ColorUtil.getResource(bibleFormatter.getSectionHeaderTextColorResId()));

		// The size span is exclusive at both ends, so text inserted later at either edge does not
		// take on the heading size.
		sbText.setSpan(absoluteSizeSpan, spanStartIndex, spanEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sbText.setSpan(headingColor, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(typefaceSpan, spanStartIndex, spanEndIndex, 0);

		return updatedLength;
	}

	/**
	 * Works like applyHeading, but also indents the subheading by BLOCK_INDENT dp on its first
	 * line and on every wrapped line.
	 */
	public static int applySubheading(
		final BibleFormatter bibleFormatter,
		final Subheading subheading,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		final int spanStartIndex = subheading.getIndex() + updatedLength;
		final int spanEndIndex = subheading.getIndex() + updatedLength + subheading.getLength();
		final LeadingMarginSpan.Standard leadingMarginSpan = new LeadingMarginSpan.Standard(pixelsFromDP(BLOCK_INDENT),
			pixelsFromDP(BLOCK_INDENT));
		final CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("",
			bibleFormatter.getSubHeadingTypeface());
		final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int) bibleFormatter.getSubHeadingTextSize());
		final CustomForegroundColorSpan subheadingColor = new CustomForegroundColorSpan(
			Enums.ForegroundColorSpanType.subHeading,
			ColorUtil.getResource(bibleFormatter.getSubHeadingTextColorResId()));

		sbText.setSpan(typefaceSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(leadingMarginSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(absoluteSizeSpan, spanStartIndex, spanEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sbText.setSpan(subheadingColor, spanStartIndex, spanEndIndex, 0);

		return updatedLength;
	}

	/**
	 * Marks a paragraph start by inserting five spaces at its shifted index, then adds 5 to the
	 * offset so that every later element lands five characters further on. No spans are attached.
	 */
	public static int applyParagraph(
		final Paragraph paragraph,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		final String insertText = SPACE + SPACE + SPACE + SPACE + SPACE;

		int insertIndex = paragraph.getIndex() + updatedLength;

		sbText.insert(insertIndex, insertText);

		return updatedLength + insertText.length();
	}

	/**
	 * Indents every line of a block by PARAGRAPH_BLOCK_INDENT dp without inserting any text.
	 */
	public static int applyBlockIndent(
		final BlockIndent blockIndent,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		final int spanStartIndex = blockIndent.getIndex() + updatedLength;
		final int spanEndIndex = blockIndent.getIndex() + updatedLength + blockIndent.getLength();
		final LeadingMarginSpan.Standard leadingMarginSpan = new LeadingMarginSpan.Standard(
			pixelsFromDP(PARAGRAPH_BLOCK_INDENT),
			pixelsFromDP(PARAGRAPH_BLOCK_INDENT));

		sbText.setSpan(leadingMarginSpan, spanStartIndex, spanEndIndex, 0);

		return updatedLength;
	}

	public static int applyLine(
		final Line line,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		final int spanStartIndex = line.getIndex() + updatedLength;
		final int spanEndIndex = line.getIndex() + updatedLength + line.getLength();

		int initialIndent;

		// A line that begins a verse starts flush left and wraps to BLOCK_INDENT. Any other line
		// is indented by BLOCK_INDENT on all of its lines, so its continuations line up.
		if (line.startsVerse()) {

			initialIndent = 0;

		} else {

			initialIndent = BLOCK_INDENT;
		}

		final LeadingMarginSpan.Standard leadingMarginSpan = new LeadingMarginSpan.Standard(pixelsFromDP(initialIndent),
			pixelsFromDP(BLOCK_INDENT));

		sbText.setSpan(leadingMarginSpan, spanStartIndex, spanEndIndex, 0);

		return updatedLength;
	}

	/**
	 * Indents all lines of the range by LINE_INDENT dp, which is twice BLOCK_INDENT, and inserts
	 * no text.
	 */
	public static int applyLineIndent(
		final Indent indent,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		final int spanStartIndex = indent.getIndex() + updatedLength;
		final int spanEndIndex = indent.getIndex() + updatedLength + indent.getLength();
		final LeadingMarginSpan.Standard leadingMarginSpan = new LeadingMarginSpan.Standard(
			pixelsFromDP(LINE_INDENT),
			pixelsFromDP(LINE_INDENT));

		sbText.setSpan(leadingMarginSpan, spanStartIndex, spanEndIndex, 0);

		return updatedLength;
	}

	public static int applyChapterTitle(
		final BibleFormatter bibleFormatter,
		final Chapter chapter,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		final int spanStartIndex = chapter.getIndex() + updatedLength;
		// The end is computed from the title's length before the title is inserted, so the spans
		// cover exactly the inserted text.
		final int spanEndIndex = spanStartIndex + chapter.getLength();

		// Inserting the title at its shifted index pushes all later text to the right by the
		// title's length.
		sbText.insert(spanStartIndex, chapter.getText());

		final InternalURLChapterSpan internalURLChapterSpan = new InternalURLChapterSpan(null);
		final CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("",
			bibleFormatter.getChapterHeaderTypeface());
		final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(
			(int) bibleFormatter.getChapterHeaderTextSize());
		final CustomForegroundColorSpan chapterTextColor = new CustomForegroundColorSpan(
			Enums.ForegroundColorSpanType.chapterTitle,
			ColorUtil.getResource(bibleFormatter.getChapterHeaderTextColorResId()));

		sbText.setSpan(internalURLChapterSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(chapterTextColor, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(customTypefaceSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(absoluteSizeSpan, spanStartIndex, spanEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The space and line break go in after the spans are set, at the title's end, so they
		// follow the styled title text.
		sbText.insert(spanEndIndex, SPACE);
		sbText.insert(spanEndIndex + 1, LINE_BREAK);

		// The offset grows by the title, the space and the line break; a 9-character title with a
		// one-character separator adds 11.
		return updatedLength + chapter.getLength() + 1 + LINE_BREAK.length();
	}

	/**
	 * Attaches a tap target, a highlight, a tracked text color, a typeface and a size over the
	 * verse, without inserting any text. The text color starts as the night-mode color when night
	 * reading is on, and as the normal color otherwise.
	 */
	public static int applyVerse(
		final BibleFormatter bibleFormatter,
		final Verse verse,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		int verseTextColorResId;

		if (bibleFormatter.isNightReadingMode()) {
			verseTextColorResId = bibleFormatter.getBibleNightModeTextColorResId();
		} else {
			verseTextColorResId = bibleFormatter.getBibleTextColorResId();
		}

		final int spanStartIndex = verse.getIndex() + updatedLength;
		final int spanEndIndex = spanStartIndex + verse.getLength();
		final InternalURLSpan internalURLSpan = new InternalURLSpan(null);
		final HighlightSpan highlightSpan = new HighlightSpan(
			ColorUtil.getResource(R.color.bible_reader_highlight_yellow));
		final BibleTextSpan bibleTextColor = new BibleTextSpan(ColorUtil.getResource(verseTextColorResId),
			spanStartIndex, spanEndIndex, verse.getReference().getCrosswayReference());
		final CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("",
			bibleFormatter.getBibleTypeface());
		final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int) bibleFormatter.getBibleTextSize());

		sbText.setSpan(internalURLSpan, verse.getIndex() + updatedLength,
			verse.getIndex() + updatedLength + verse.getLength(),
			0);
		sbText.setSpan(highlightSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(bibleTextColor, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(customTypefaceSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(absoluteSizeSpan, spanStartIndex, spanEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Rewrites the verse's stored index to its builder position, so decorateVerse can read
		// getIndex directly with no offset. From here on the index is absolute, so this must run
		// only once per verse.
		verse.setIndex(verse.getIndex() + updatedLength);
		// Hands the verse its BibleTextSpan, whose recorded start and end match the range just
		// used.
		verse.setTrackingSpan(bibleTextColor);

		return updatedLength;
	}

	public static int applyWordOfChrist(
		final BibleFormatter bibleFormatter,
		final WordOfChrist wordOfChrist,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		// addIndex runs first, and getIndex is then used directly as the builder position, unlike
		// the other apply methods, which add updatedLength to a local value.
		wordOfChrist.addIndex(updatedLength);

		final int spanStartIndex = wordOfChrist.getIndex();
		final int spanEndIndex = wordOfChrist.getIndex() + wordOfChrist.getLength();
		final CustomForegroundColorSpan wordOfChristColor = new CustomForegroundColorSpan(
			Enums.ForegroundColorSpanType.wordOfChrist,
			ColorUtil.getResource(bibleFormatter.getBibleWordOfChristTextColorResId()));

		sbText.setSpan(wordOfChristColor, spanStartIndex, spanEndIndex, 0);

		return updatedLength;
	}

	/**
	 * Inserts the verse number text and styles it bold, raised by CustomSuperscriptSpan, with its
	 * own typeface, size and color. It also adds a VerseNumberHighlightSpan, which
	 * formatVerseSpans later recolors for verses that have notes. The offset grows by the number's
	 * length.
	 */
	public static int applyVerseNumber(
		final BibleFormatter bibleFormatter,
		final VerseNumber verseNumber,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		final int spanStartIndex = verseNumber.getIndex() + updatedLength;
		final int spanEndIndex = spanStartIndex + verseNumber.getLength();

		sbText.insert(spanStartIndex, verseNumber.getText());

		final StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
		final CustomSuperscriptSpan superscriptSpan = new CustomSuperscriptSpan();
		final CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("",
			bibleFormatter.getVerseNumberTypeface());
		final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(
			(int) bibleFormatter.getVerseNumberTextSize());
		final CustomForegroundColorSpan versNumberColor = new CustomForegroundColorSpan(
			Enums.ForegroundColorSpanType.verseNumber,
			ColorUtil.getResource(bibleFormatter.getVerseNumberTextColorResId()));
		final VerseNumberHighlightSpan verseNumberHighlightSpan = new VerseNumberHighlightSpan(
			ColorUtil.getResource(bibleFormatter.getVerseNumberNoteSavedTextColorResId()));

		sbText.setSpan(verseNumberHighlightSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(styleSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(superscriptSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(customTypefaceSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(absoluteSizeSpan, spanStartIndex, spanEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sbText.setSpan(versNumberColor, spanStartIndex, spanEndIndex, 0);

		return updatedLength + verseNumber.getLength();
	}

	public static int applyCrossReference(
		final BibleFormatter bibleFormatter,
		final CrossReference crossReference,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		// An empty cross-reference inserts nothing and returns the offset as it was, so no
		// zero-length spans are added for it.
		if (crossReference.getLength() < 1) {
			return updatedLength;
		}

		final int spanStartIndex = crossReference.getIndex() + updatedLength;
		final int spanEndIndex = spanStartIndex + crossReference.getLength();

		sbText.insert(spanStartIndex, crossReference.getText());

		// Uses the standard SuperscriptSpan rather than CustomSuperscriptSpan, so it is raised by
		// the standard amount instead of a quarter of the ascent.
		final SuperscriptSpan superscriptSpan = new SuperscriptSpan();
		final CustomForegroundColorSpan xrefColor = new CustomForegroundColorSpan(
			Enums.ForegroundColorSpanType.crossReference,
			ColorUtil.getResource(bibleFormatter.getSuperScriptTextColorResId()));
		final CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("",
			bibleFormatter.getSuperScriptTypeface());
		final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(
			(int) bibleFormatter.getSuperScriptTextSize());

		sbText.setSpan(customTypefaceSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(absoluteSizeSpan, spanStartIndex, spanEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sbText.setSpan(xrefColor, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(superscriptSpan, spanStartIndex, spanEndIndex, 0);

		return updatedLength + crossReference.getLength();
	}

	/**
	 * Works like applyCrossReference but adds italics, and it has no early return for zero length.
	 */
	public static int applyFootnote(
		final BibleFormatter bibleFormatter,
		final Footnote footnote,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		final int spanStartIndex = footnote.getIndex() + updatedLength;
		final int spanEndIndex = spanStartIndex + footnote.getLength();

		sbText.insert(spanStartIndex, footnote.getText());

		final StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
		final SuperscriptSpan superscriptSpan = new SuperscriptSpan();
		final CustomForegroundColorSpan footnoteElement = new CustomForegroundColorSpan(
			Enums.ForegroundColorSpanType.footnote,
			ColorUtil.getResource(bibleFormatter.getSuperScriptTextColorResId()));
		final CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("",
			bibleFormatter.getSuperScriptTypeface());
		final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(
			(int) bibleFormatter.getSuperScriptTextSize());

		sbText.setSpan(footnoteElement, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(styleSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(superscriptSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(customTypefaceSpan, spanStartIndex, spanEndIndex, 0);
		sbText.setSpan(absoluteSizeSpan, spanStartIndex, spanEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return updatedLength + footnote.getLength();
	}

	public static int applyLineBreak(
		final LineBreak lineBreak,
		final SpannableStringBuilder sbText,
		int updatedLength) {

		// Inserts the line break's own text and grows the offset by getLength; later indices
		// assume that exactly getLength characters were added.
		int insertIndex = lineBreak.getIndex() + updatedLength;

		sbText.insert(insertIndex, lineBreak.getText());

		return updatedLength + lineBreak.getLength();
	}

	/**
	 * Runs formatVerseSpans over the verse, then, if a listener is given, sets it on every
	 * InternalURLSpan in the verse so taps reach it. applyVerse must run first, because getIndex
	 * is read here as an absolute builder position.
	 */
	public static void decorateVerse(
		final BibleFormatter bibleFormatter,
		final Verse verse,
		final SpannableStringBuilder sbText,
		boolean isSaved,
		int savedColor,
		boolean isLastVerse,
		int fillColor,
		boolean isSelected,
		boolean isSelectedIsLastVerse,
		boolean isNoteVerse,
		View.OnClickListener onClickListener) {

		final int startIndex = verse.getIndex();
		// endIndex is the verse's last character, inclusive, and the URL lookup below adds 1 back.
		// A 30-character verse at 100 gives 100 to 129 here and 100 to 130 for the lookup.
		final int endIndex = verse.getIndex() + verse.getLength() - 1;

		formatVerseSpans(bibleFormatter, sbText, startIndex, endIndex, isSaved, savedColor, isLastVerse, fillColor,
			isSelected, isSelectedIsLastVerse, isNoteVerse);

		if (onClickListener != null) {

			final InternalURLSpan[] internalURLSpans = sbText.getSpans(startIndex, endIndex + 1,
				InternalURLSpan.class);

			if (internalURLSpans != null && internalURLSpans.length > 0) {

				for (final InternalURLSpan urlSpan : internalURLSpans) {

					urlSpan.setOnClickListener(onClickListener);
				}
			}
		}
	}

	/**
	 * Recolors the spans in one verse's range in four passes: highlight backgrounds, note markers
	 * on verse numbers, plain verse text, and then typed foreground spans. Every color is resolved
	 * from the formatter on each call, so a mode change takes effect on the next call.
	 */
	public static void formatVerseSpans(
		final BibleFormatter bibleFormatter,
		final SpannableStringBuilder sbText,
		int startIndex,
		int endIndex,
		boolean isSaved,
		int savedColor,
		boolean isLastVerse,
		int fillColor,
		boolean isSelected,
		boolean isSelectedIsLastVerse,
		boolean isNoteVerse) {

		final int bibleSelectedColor = ColorUtil.getResource(bibleFormatter.getBibleSelectedTextColorResId());
		final int chapTitleTextColor = ColorUtil.getResource(bibleFormatter.getChapterHeaderTextColorResId());
		final int verseNumberTextColor = ColorUtil.getResource(bibleFormatter.getVerseNumberTextColorResId());
		final int bibleTextColor = ColorUtil.getResource(bibleFormatter.getBibleTextColorResId());
		final int superScriptTextColor = ColorUtil.getResource(bibleFormatter.getSuperScriptTextColorResId());
		final int wordOfChristNightModeColor = ColorUtil.getResource(
			bibleFormatter.getBibleWordOfChristNightModeTextColorResId());
		final int wordOfChristColor = ColorUtil.getResource(bibleFormatter.getBibleWordOfChristTextColorResId());
		final int bibleNightModeTextColor = ColorUtil.getResource(bibleFormatter.getBibleNightModeTextColorResId());
		final int verseNumberNoteSavedTextColorResId = ColorUtil.getResource(
			bibleFormatter.getVerseNumberNoteSavedTextColorResId());

		final boolean nightModeIsOn = bibleFormatter.isNightReadingMode();
		final boolean redLetterModeIsOn = bibleFormatter.isRedLetterMode();

		//Verse highlight backgrounds
		final HighlightSpan[] sbHighlightSpans = sbText.getSpans(startIndex, endIndex, HighlightSpan.class);

		if (sbHighlightSpans != null && sbHighlightSpans.length > 0) {

			for (HighlightSpan sbHighlightSpan : sbHighlightSpans) {

				int hsStart = sbText.getSpanStart(sbHighlightSpan);

				// A highlight starting before the range belongs to an earlier verse. Such a span
				// is skipped, and later entries in the array are still processed.
				if (hsStart < startIndex) {
					continue;
				}

				// A saved verse gets savedColor; any other verse gets 0, which as an ARGB int is
				// fully transparent.
				if (isSaved) {

					sbHighlightSpan.setColor(savedColor);

				} else {

					sbHighlightSpan.setColor(0);
				}

				// Only the last verse passes fillColor on; every other verse gets 0.
				if (isLastVerse) {

					sbHighlightSpan.setFirstLineNextSpanFillColor(fillColor);

				} else {

					sbHighlightSpan.setFirstLineNextSpanFillColor(0);
				}

				sbHighlightSpan.setFillLastLine(isLastVerse);

				// Selection is applied after the saved color, so a verse that is both saved and
				// selected shows the selected color. In the same way, isSelectedIsLastVerse
				// overrides fillColor.
				if (isSelected) {

					sbHighlightSpan.setColor(bibleSelectedColor);
				}

				if (isSelectedIsLastVerse) {

					sbHighlightSpan.setFirstLineNextSpanFillColor(bibleSelectedColor);
				}
			}
		}

		//Verse numbers in Highlights
		final VerseNumberHighlightSpan[] verseNumberHighlightSpans = sbText.getSpans(startIndex, endIndex,
			VerseNumberHighlightSpan.class);

		if (verseNumberHighlightSpans != null && verseNumberHighlightSpans.length > 0) {

			for (VerseNumberHighlightSpan verseNumberHighlightSpan : verseNumberHighlightSpans) {

				// verseNumberNoteSavedTextColorResId holds an already resolved color, so it goes
				// straight to setColor; verses without notes get 0.
				if (isNoteVerse) {

					verseNumberHighlightSpan.setColor(verseNumberNoteSavedTextColorResId);

				} else {

					verseNumberHighlightSpan.setColor(0);
				}
			}
		}

		//RegularText
		final BibleTextSpan[] bibleTextSpans = sbText.getSpans(startIndex, endIndex, BibleTextSpan.class);

		if (bibleTextSpans != null && bibleTextSpans.length > 0) {

			for (BibleTextSpan bibleTextSpan : bibleTextSpans) {

				// When endIndex - startIndex is exactly 2 (a 3-character verse as passed by
				// decorateVerse), the text color is left unchanged.
				if (endIndex - startIndex != 2) {

					// Saved or selected verses, and any verse outside night mode, get the normal
					// text color; only unsaved, unselected verses in night mode get the night
					// color.
					if (isSaved || isSelected || !nightModeIsOn) {
						Log.e("regular text color text", sbText.subSequence(startIndex, endIndex).toString());
						bibleTextSpan.setColor(bibleTextColor);
					} else {
						bibleTextSpan.setColor(bibleNightModeTextColor);
					}
				}
			}
		}

		//Verse Number
		//Red text
		//ChapHead
		//footnotes
		//xref

		final CustomForegroundColorSpan[] customForegroundColorSpans = sbText.getSpans(startIndex, endIndex,
			CustomForegroundColorSpan.class);

		if (customForegroundColorSpans != null && customForegroundColorSpans.length > 0) {

			for (final CustomForegroundColorSpan customForegroundColorSpan : customForegroundColorSpans) {

				switch (customForegroundColorSpan.getSpanType()) {

					case verseNumber:

						// A note verse's number is white in every mode; otherwise the number takes
						// the night color only when it is unselected and night mode is on.
						if (isNoteVerse) {

							//highlight has white text
							customForegroundColorSpan.setColor(ColorUtil.getResource(R.color.white));

						} else {

							if (!isSelected && nightModeIsOn) {

								customForegroundColorSpan.setColor(bibleNightModeTextColor);

							} else {

								customForegroundColorSpan.setColor(verseNumberTextColor);
							}
						}
						break;

					case wordOfChrist:

						// In red-letter mode, Christ's words keep their red-letter color, or its
						// night variant, even when saved or selected; outside that mode they
						// follow the plain-text rule.
						if (redLetterModeIsOn) {

							if (nightModeIsOn) {

								customForegroundColorSpan.setColor(wordOfChristNightModeColor);

							} else {

								customForegroundColorSpan.setColor(wordOfChristColor);
							}

						} else {

							if (isSaved || isSelected || !nightModeIsOn) {

								customForegroundColorSpan.setColor(bibleTextColor);

							} else {

								customForegroundColorSpan.setColor(bibleNightModeTextColor);
							}
						}
						break;

					case chapterTitle:
						// Chapter titles ignore saved and selected state and depend only on night
						// mode.
						if (nightModeIsOn) {

							customForegroundColorSpan.setColor(bibleNightModeTextColor);
						} else {

							customForegroundColorSpan.setColor(chapTitleTextColor);
						}
						break;

					case footnote:
					case crossReference:
						// Footnote and cross-reference markers follow the plain-text rule but use
						// the superscript color in day mode.
						if (isSaved || isSelected || !nightModeIsOn) {

							customForegroundColorSpan.setColor(superScriptTextColor);

						} else {

							customForegroundColorSpan.setColor(bibleNightModeTextColor);
						}
						break;

					// Headings and subheadings are left unchanged here; formatNonVerseSpans
					// recolors them.
					default:
						break;
				}
			}
		}
	}

	/**
	 * Recolors chapter titles, headings and subheadings in a range by night mode alone, for text
	 * that carries no verse state; other span types are left unchanged.
	 */
	public static void formatNonVerseSpans(
		final BibleFormatter bibleFormatter,
		final SpannableStringBuilder sbText,
		int startIndex,
		int endIndex) {

		final int chapTitleTextColor = ColorUtil.getResource(bibleFormatter.getChapterHeaderTextColorResId());
		final int sectionHeaderTextColor = ColorUtil.getResource(bibleFormatter.getSectionHeaderTextColorResId());
		final int bibleNightModeTextColor = ColorUtil.getResource(bibleFormatter.getBibleNightModeTextColorResId());
		final boolean nightModeIsOn = bibleFormatter.isNightReadingMode();

		//Chapter Title
		//Headings/Subheadings
		final CustomForegroundColorSpan[] customForegroundColorSpans = sbText.getSpans(startIndex, endIndex,
			CustomForegroundColorSpan.class);

		if (customForegroundColorSpans != null && customForegroundColorSpans.length > 0) {

			for (final CustomForegroundColorSpan customForegroundColorSpan : customForegroundColorSpans) {

				switch (customForegroundColorSpan.getSpanType()) {

					case chapterTitle:
						if (nightModeIsOn) {

							customForegroundColorSpan.setColor(bibleNightModeTextColor);

						} else {

							customForegroundColorSpan.setColor(chapTitleTextColor);
						}
						break;

					case heading:
					case subHeading:
						// Headings and subheadings share the section header color in day mode and
						// the night text color at night.
						if (nightModeIsOn) {

							customForegroundColorSpan.setColor(bibleNightModeTextColor);

						} else {

							customForegroundColorSpan.setColor(sectionHeaderTextColor);
						}
						break;

					default:
						break;
				}
			}
		}
	}
}
