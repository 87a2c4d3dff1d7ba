/*
 * Gson model of one topic entry, keeping its "add_date" value as the raw string with no date
 * parsing.
 */
package com.garsabex.macarthurstudybible.models.firebase;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FirebaseTopic implements Serializable {

    @SerializedName("add_date")
    private String mAddDate;

    public String getAddDate() {
        return mAddDate;
    }

    public void setAddDate(String addDate) {
        this.mAddDate = addDate;
    }
}
