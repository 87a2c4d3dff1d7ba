/*
 * Gson model whose JSON key "rel" becomes a FirebaseRel; it is serializable so the whole nested
 * topic tree can be passed as one object.
 */
package com.garsabex.macarthurstudybible.models.firebase;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FirebaseInstallation implements Serializable {

    @SerializedName("rel")
    private FirebaseRel mFirebaseRel;

    public FirebaseRel getFirebaseRel() {
        return mFirebaseRel;
    }

    public void setFirebaseRel(FirebaseRel firebase) {
        this.mFirebaseRel = firebase;
    }
}
