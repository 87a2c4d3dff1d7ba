/*
 * Chapter heading formatting whose displayed text is the book name and chapter number, with the
 * Psalms book shown in singular form.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public class Chapter implements ReaderFormatting {
    private int index;
    private String book;
    private String num;

    public Chapter(int index, String book, String num) {
        this.index = index;
        this.book = book;
        this.num = num;
    }

    public boolean isPsalm() {
        return "Psalms".equals(book);
    }

    @Override public int getIndex() {
        return index;
    }

    @Override public int getLength() {
        return getText().length();
    }

    @Override public String getText() {
        // Example: book "Psalms" with num "23" gives "Psalm 23" (length 8); any other book, such
        // as "John" with "3", gives "John 3".
        return (isPsalm() ? "Psalm" : book) + " " + num;
    }

    public String getBook() {
        return book;
    }

    /**
     * Falls back to 1 when num is not a parseable integer, including null, so callers always get a
     * chapter number.
     */
    public int getChapterNum() {
        try {
            return Integer.valueOf(num);
        } catch (NumberFormatException e) {
        }
        return 1;
    }

}
