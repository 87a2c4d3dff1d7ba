/*
 * Plain Gson target: Gson fills the private fields by reflection from the JSON keys named in the
 * annotations. The getters only read the fields back, so each value is null when its key is
 * missing from the response.
 */
package com.garsabex.macarthurstudybible.models;

import com.google.gson.annotations.SerializedName;

/**
 * Response of the legacy /Token login.
 */
public class LoginResult {
    @SerializedName("access_token")
    private String mAccessToken;

    @SerializedName("first")
    private String mFirstName;

    @SerializedName("last")
    private String mLastName;

    @SerializedName("userName")
    private String mUsername;

    /**
     * Issued and expiry times stay as the raw response strings; nothing here parses them.
     */
    @SerializedName(".issued")
    private String mIssuedDate;

    @SerializedName(".expires")
    private String mExpiresDate;

    /**
     * Boxed, so a missing key leaves null, which callers must tell apart from false.
     */
    @SerializedName("isPaidUser")
    private Boolean mIsPaidUser;

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getIssuedDate() {
        return mIssuedDate;
    }

    public String getExpiresDate() {
        return mExpiresDate;
    }

    public Boolean getIsPaidUser() {
        return mIsPaidUser;
    }
}
