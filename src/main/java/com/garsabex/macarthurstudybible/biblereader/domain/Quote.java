/*
 * Quotation mark formatting that maps a begin or end, single or double type string to the matching
 * curly quote character. Types outside the four known values render as empty text with length 0
 * and count as neither a left nor a right quote.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public class Quote implements ReaderFormatting {
    /**
     * Type strings are compared with equals, so case and spelling must match exactly; these
     * constants are non-final statics, so reassigning one changes the behavior of every instance.
     */
    private static String BEGIN_SINGLE = "begin-single";
    private static String END_SINGLE = "end-single";
    private static String BEGIN_DOUBLE = "begin-double";
    private static String END_DOUBLE = "end-double";
    private static String LEFT_SINGLE_QUOTE = "‘";
    private static String RIGHT_SINGLE_QUOTE = "’";
    private static String LEFT_DOUBLE_QUOTE = "“";
    private static String RIGHT_DOUBLE_QUOTE = "”";
    private int index;
    private final String type;
    private final String quoteId;
    private final String startReferenceId;
    private final String endReferenceId;

    public Quote(
            int index,
            String type,
            String quoteId,
            String startReferenceId,
            String endReferenceId) {
        this.index = index;
        this.type = type;
        this.quoteId = quoteId;
        this.startReferenceId = startReferenceId;
        this.endReferenceId = endReferenceId;
    }

    public boolean isLeftQuote() {
        return BEGIN_SINGLE.equals(type) || BEGIN_DOUBLE.equals(type);
    }

    public boolean isRightQuote() {
        return END_SINGLE.equals(type) || END_DOUBLE.equals(type);
    }

    @Override public int getIndex() {
        return index;
    }

    @Override public int getLength() {
        return getText().length();
    }

    /**
     * Example: type "end-double" returns the right double quote with length 1, and a null type
     * fails every equals check and returns "".
     */
    @Override public String getText() {
        if (BEGIN_SINGLE.equals(type)) {
            return LEFT_SINGLE_QUOTE;
        } else if (END_SINGLE.equals(type)) {
            return RIGHT_SINGLE_QUOTE;
        } else if (BEGIN_DOUBLE.equals(type)) {
            return LEFT_DOUBLE_QUOTE;
        } else if (END_DOUBLE.equals(type)) {
            return RIGHT_DOUBLE_QUOTE;
        }
        return "";
    }
}
