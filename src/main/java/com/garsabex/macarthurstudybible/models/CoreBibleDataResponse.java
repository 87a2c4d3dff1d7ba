/*
 * Gson-mapped reply carrying a user's notes, highlights and favorites along with sync flags. The
 * getters reach through the nested data and attributes objects and substitute a default when any
 * level is absent, so callers get an empty array or 0 instead of null. getVersion prefers the
 * version inside attributes, then the top-level serverVersion, then 0.
 */
package com.garsabex.macarthurstudybible.models;

public class CoreBibleDataResponse {
    @com.google.gson.annotations.SerializedName("upToDate")
    private Boolean mUpToDate;

    @com.google.gson.annotations.SerializedName("serverVersion")
    private Integer mServerVersion;

    @com.google.gson.annotations.SerializedName("data")
    private Data mData;

    /**
     * Example: a reply with serverVersion 12 and no data block returns 12, and a reply with
     * neither value returns 0.
     */
    public int getVersion() {
        if (mData != null && mData.mAttributes != null && mData.mAttributes.mVersion != null) {
            return mData.mAttributes.mVersion;
        }
        if (mServerVersion != null) {
            return mServerVersion;
        }
        return 0;
    }

    /**
     * A missing upToDate field counts as false, so the flag must arrive as true.
     */
    public boolean isUpToDate() {
        return mUpToDate != null && mUpToDate;
    }

    /**
     * A fresh empty array is returned when any level is missing. Otherwise the parsed array itself
     * is handed back, so changing it changes this response.
     */
    public CoreNote[] getNotes() {
        if (mData != null && mData.mAttributes != null && mData.mAttributes.mNotes != null) {
            return mData.mAttributes.mNotes;
        }
        return new CoreNote[0];
    }

    public CoreHighlight[] getHighlights() {
        if (mData != null && mData.mAttributes != null && mData.mAttributes.mHighlights != null) {
            return mData.mAttributes.mHighlights;
        }
        return new CoreHighlight[0];
    }

    public CoreFavorite[] getFavorites() {
        if (mData != null && mData.mAttributes != null && mData.mAttributes.mFavorites != null) {
            return mData.mAttributes.mFavorites;
        }
        return new CoreFavorite[0];
    }

    /**
     * Data and Attributes mirror the JSON nesting data.attributes and are read only through the
     * outer class's getters.
     */
    public static class Data {
        @com.google.gson.annotations.SerializedName("id")
        private Integer mId;

        @com.google.gson.annotations.SerializedName("attributes")
        private Attributes mAttributes;
    }

    public static class Attributes {
        @com.google.gson.annotations.SerializedName("version")
        private Integer mVersion;

        @com.google.gson.annotations.SerializedName("notes")
        private CoreNote[] mNotes;

        @com.google.gson.annotations.SerializedName("highlights")
        private CoreHighlight[] mHighlights;

        @com.google.gson.annotations.SerializedName("favorites")
        private CoreFavorite[] mFavorites;
    }
}
