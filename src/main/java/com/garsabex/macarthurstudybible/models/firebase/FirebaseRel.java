/*
 * Middle layer of the Gson model: the "rel" object's "topics" key becomes a FirebaseTopics, and a
 * missing key leaves the field null.
 */
package com.garsabex.macarthurstudybible.models.firebase;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FirebaseRel implements Serializable {

    @SerializedName("topics")
    private FirebaseTopics mFirebaseTopics;

    public FirebaseTopics getFirebaseTopics() {
        return mFirebaseTopics;
    }

    public void setFirebaseTopics(FirebaseTopics firebaseTopics) {
        this.mFirebaseTopics = firebaseTopics;
    }
}
