/*
 * Gson-mapped note attached to the verse range verseKey to endVerseKey, carrying its text and a
 * timestamp; Gson fills it through the no-argument constructor, and code builds it with the
 * four-argument one.
 */
package com.garsabex.macarthurstudybible.models;

public class CoreNote {
    @com.google.gson.annotations.SerializedName("verseKey")
    private String mVerseKey;

    @com.google.gson.annotations.SerializedName("endVerseKey")
    private String mEndVerseKey;

    @com.google.gson.annotations.SerializedName("text")
    private String mText;

    /**
     * The timestamp is a primitive, so a JSON reply without it leaves 0 rather than null.
     */
    @com.google.gson.annotations.SerializedName("timestamp")
    private long mTimestamp;

    public CoreNote() {
    }

    public CoreNote(String verseKey, String endVerseKey, String text, long timestamp) {
        mVerseKey = verseKey;
        mEndVerseKey = endVerseKey;
        mText = text;
        mTimestamp = timestamp;
    }

    public String getVerseKey() {
        return mVerseKey;
    }

    public String getEndVerseKey() {
        return mEndVerseKey;
    }

    public String getText() {
        return mText;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
