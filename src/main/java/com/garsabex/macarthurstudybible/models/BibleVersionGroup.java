/*
 * Gson model for one group in the version list: a version name, a shared cover URL and the
 * BibleVersion entries under it. getBibles returns null when the JSON has no bibles array.
 */
package com.garsabex.macarthurstudybible.models;

import com.google.gson.annotations.SerializedName;

public class BibleVersionGroup {
    
    @SerializedName("cover_image_url")
    private String mCoverImageURL;

    @SerializedName("bible_version")
    private String mBibleVersion;

    @SerializedName("bibles")
    private BibleVersion[] mBibles;

    public String getBibleVersion() {
        return mBibleVersion;
    }

    public void setBibleVersion(String bibleVersion) {
        mBibleVersion = bibleVersion;
    }

    public String getCoverImageURL() {
        return mCoverImageURL;
    }

    public void setCoverImageURL(String coverImageURL) {
        mCoverImageURL = coverImageURL;
    }

    public BibleVersion[] getBibles() {
        return mBibles;
    }

    public void setBibles(BibleVersion[] bibles) {
        mBibles = bibles;
    }
}
