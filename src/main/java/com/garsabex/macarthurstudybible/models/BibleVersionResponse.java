/*
 * Gson root of the version list JSON. Its bible_versions array becomes BibleVersionGroup objects,
 * each holding BibleVersion entries.
 */
package com.garsabex.macarthurstudybible.models;

import com.google.gson.annotations.SerializedName;

public class BibleVersionResponse {

    @SerializedName("bible_versions")
    private BibleVersionGroup[] mBibleVersions;

    public BibleVersionGroup[] getBibleVersions() {
        return mBibleVersions;
    }

    public void setBibleVersions(BibleVersionGroup[] bibleVersions) {
        mBibleVersions = bibleVersions;
    }
}
