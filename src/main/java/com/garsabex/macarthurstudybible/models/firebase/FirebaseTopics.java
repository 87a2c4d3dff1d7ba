/*
 * Holds three topic entries that Gson reads from the "app_updates", "bible_updates" and
 * "free_offers" keys of the "topics" object, each one a FirebaseTopic. A key missing from the JSON
 * leaves its field null, so callers check for null before reading an add date.
 */
package com.garsabex.macarthurstudybible.models.firebase;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FirebaseTopics implements Serializable {

    /**
     * Gson matches on these annotation strings, not on the field names, so a field can be renamed
     * freely while changing an annotation string breaks parsing of that key.
     */
    @SerializedName("app_updates")
    private FirebaseTopic mAppUpdatesTopic;
    @SerializedName("bible_updates")
    private FirebaseTopic mBibleUpdatesTopic;
    @SerializedName("free_offers")
    private FirebaseTopic mFreeOffersTopic;

    public FirebaseTopic getAppUpdatesTopic() {
        return mAppUpdatesTopic;
    }

    public void setAppUpdatesTopic(FirebaseTopic appUpdatesTopic) {
        this.mAppUpdatesTopic = appUpdatesTopic;
    }

    public FirebaseTopic getBibleUpdatesTopic() {
        return mBibleUpdatesTopic;
    }

    public void setBibleUpdatesTopic(FirebaseTopic bibleUpdatesTopic) {
        this.mBibleUpdatesTopic = bibleUpdatesTopic;
    }

    public FirebaseTopic getFreeOffersTopic() {
        return mFreeOffersTopic;
    }

    public void setFreeOffersTopic(FirebaseTopic freeOffersTopic) {
        this.mFreeOffersTopic = freeOffersTopic;
    }
}
