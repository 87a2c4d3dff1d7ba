/*
 * Gson-mapped highlight spanning verseKey to endVerseKey, with a color string and a timestamp. It
 * holds the same fields whether it is read from JSON through the no-argument constructor or built
 * in code with the four-argument one.
 */
package com.garsabex.macarthurstudybible.models;

public class CoreHighlight {
    @com.google.gson.annotations.SerializedName("verseKey")
    private String mVerseKey;

    @com.google.gson.annotations.SerializedName("endVerseKey")
    private String mEndVerseKey;

    /**
     * The color is kept as the raw string from the JSON or the caller; nothing here checks its
     * form.
     */
    @com.google.gson.annotations.SerializedName("color")
    private String mColor;

    @com.google.gson.annotations.SerializedName("timestamp")
    private long mTimestamp;

    public CoreHighlight() {
    }

    public CoreHighlight(String verseKey, String endVerseKey, String color, long timestamp) {
        mVerseKey = verseKey;
        mEndVerseKey = endVerseKey;
        mColor = color;
        mTimestamp = timestamp;
    }

    public String getVerseKey() {
        return mVerseKey;
    }

    public String getEndVerseKey() {
        return mEndVerseKey;
    }

    public String getColor() {
        return mColor;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
