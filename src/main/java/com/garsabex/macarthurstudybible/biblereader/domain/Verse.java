/*
 * Verse range that starts at an index, accumulates length as text is appended and can carry a
 * tracking span. It also records its type, its reference and whether it begins a paragraph.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

import com.garsabex.macarthurstudybible.biblereader.IndexRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.text.BibleTextSpan;

public final class Verse implements ReaderFormatting {
    private int index;
    private final String type;
    private final BibleReference reference;
    private boolean beginsParagraph;
    private BibleTextSpan span;
    private int length = 0;

    public Verse(
            int index,
            String type,
            BibleReference reference,
            boolean beginsParagraph) {
        this.index = index;
        this.type = type;
        this.reference = reference;
        this.beginsParagraph = beginsParagraph;
    }

    public String getType() {
        return type;
    }

    public BibleReference getReference() {
        return reference;
    }

    public boolean beginsParagraph() {
        return beginsParagraph;
    }

    public boolean isWordsOfChrist() {
        return "woc".equals(type);
    }

    public IndexRange getIndexRange() {
        return new IndexRange(index, getFinalIndex());
    }

    /**
     * Example: index 10 and length 5 give 13, so getIndexRange spans 10 to 13.
     */
    public int getFinalIndex() {
        return index + length - 2;
    }

    public void addLength(int length) {
        this.length += length;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTrackingSpan(BibleTextSpan span) {
        this.span = span;
    }

    public BibleTextSpan getTrackingSpan() {
        return span;
    }

    /**
     * A negative endIndex is ignored. Otherwise length is reset so the verse ends at endIndex
     * inclusive; for example, index 10 and endIndex 14 give length 5. The tracking span end is
     * then moved to match, so setTrackingSpan must run first or span is null here.
     */
    public void adjustEndOffset(int endIndex) {
        if (endIndex < 0) {
            return;
        }
        length = endIndex + 1 - index;
        span.setSpanEnd(endIndex);
    }

    @Override public int getIndex() {
        return index;
    }

    @Override public int getLength() {
        return length;
    }

    @Override public String getText() {
        return "";
    }
}
