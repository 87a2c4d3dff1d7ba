/*
 * Gson-mapped reply to a change sent to the server, giving success, an optional message and the
 * version state after the change.
 */
package com.garsabex.macarthurstudybible.models;

public class CoreMutationResult {
    @com.google.gson.annotations.SerializedName("success")
    private boolean mSuccess;

    @com.google.gson.annotations.SerializedName("message")
    private String mMessage;

    @com.google.gson.annotations.SerializedName("version")
    private Integer mVersion;

    @com.google.gson.annotations.SerializedName("serverVersion")
    private Integer mServerVersion;

    @com.google.gson.annotations.SerializedName("upToDate")
    private Boolean mUpToDate;

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Prefers version over serverVersion and falls back to 0. For example, version absent and
     * serverVersion 7 gives 7.
     */
    public int getResolvedVersion() {
        if (mVersion != null) {
            return mVersion;
        }
        if (mServerVersion != null) {
            return mServerVersion;
        }
        return 0;
    }

    /**
     * An absent upToDate counts as false.
     */
    public boolean isUpToDate() {
        return mUpToDate != null && mUpToDate;
    }
}
