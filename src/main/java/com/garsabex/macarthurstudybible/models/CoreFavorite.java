/*
 * Gson-mapped favorite that marks one verse by its verseKey, with a timestamp; Gson creates it
 * through the no-argument constructor and code builds it with the two-argument one.
 */
package com.garsabex.macarthurstudybible.models;

public class CoreFavorite {
    @com.google.gson.annotations.SerializedName("verseKey")
    private String mVerseKey;

    @com.google.gson.annotations.SerializedName("timestamp")
    private long mTimestamp;

    public CoreFavorite() {
    }

    public CoreFavorite(String verseKey, long timestamp) {
        mVerseKey = verseKey;
        mTimestamp = timestamp;
    }

    public String getVerseKey() {
        return mVerseKey;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
