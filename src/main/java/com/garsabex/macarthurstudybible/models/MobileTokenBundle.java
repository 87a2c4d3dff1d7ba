/*
 * Gson-filled holder of three token strings taken from the annotated JSON keys. With no setters,
 * the values come only from deserialization and are null when a key is absent.
 */
package com.garsabex.macarthurstudybible.models;

import com.google.gson.annotations.SerializedName;

/**
 * The core API tokens of the mobile login response (data.token).
 */
public class MobileTokenBundle {
    @SerializedName("access_token")
    private String mAccessToken;

    @SerializedName("refresh_token")
    private String mRefreshToken;

    @SerializedName("id_token")
    private String mIdToken;

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
