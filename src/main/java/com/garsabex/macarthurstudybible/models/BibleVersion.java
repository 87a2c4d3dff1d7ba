/*
 * Describes one Bible edition in the version list. It is filled by Gson from JSON, or built in
 * code with a bundled cover, and it also carries flags for download progress, selection and an
 * available update. It implements Serializable, so instances can go through Java serialization.
 */
package com.garsabex.macarthurstudybible.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BibleVersion implements Serializable {
            
    @SerializedName("bible_title")
    private String mTitle;

    @SerializedName("language")
    private String  mLanguage;

    @SerializedName("cover_image_url")
    private String mCoverImageURL;

    @SerializedName("download_url_android")
    private String mDownloadURL;

    /**
     * Android-specific key. Read it through getVersionNumber, which turns a missing value into 0.
     */
    @SerializedName("version_number_android")
    private Integer mVersionNumber;

    private Integer mLocalCoverImage;
    private Boolean mIsDownloading = false;
    private Boolean mIsSelected = false;
    private Boolean mIsUpdatable = false;

    public BibleVersion() {

    }

    /**
     * For entries built in code: no cover URL, download URL or version number is set, so
     * getVersionNumber returns 0.
     */
    public BibleVersion(String title, String language, Integer localCoverImage) {
        mTitle = title;
        mLanguage = language;
        mLocalCoverImage = localCoverImage;
    }

    public String getCoverImageURL() {
        return mCoverImageURL;
    }

    public void setCoverImageURL(String coverImageURL) {
        mCoverImageURL = coverImageURL;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDownloadURL() {
        return mDownloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        mDownloadURL = downloadURL;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public Integer getLocalCoverImage() {
        return mLocalCoverImage;
    }

    public void setLocalCoverImage(Integer localCoverImage) {
        mLocalCoverImage = localCoverImage;
    }

    public Boolean getIsDownloading() {
        return mIsDownloading;
    }

    public void setIsDownloading(Boolean isDownloading) {
        mIsDownloading = isDownloading;
    }

    public Boolean getIsSelected() {
        return mIsSelected;
    }

    public void setIsSelected(Boolean isSelected) {
        mIsSelected = isSelected;
    }

    public Boolean getIsUpdatable() {
        return mIsUpdatable;
    }

    public void setIsUpdatable(Boolean isUpdatable) {
        mIsUpdatable = isUpdatable;
    }

    public Integer getVersionNumber() {
        // Null becomes 0, for example when the JSON lacks version_number_android, so callers
        // comparing version numbers never unbox a null.
        return mVersionNumber == null ? 0 : mVersionNumber;
    }

    public void setVersionNumber(Integer versionNumber) {
        mVersionNumber = versionNumber;
    }

}
