/*
 * Gson-filled model of a web-service resource, including a nested list of related resources of the
 * same type. The media-type checks compare the raw media_type string against constants. The
 * publish date is kept as text and parsed again on each call with a fixed US-locale pattern; the
 * friendly form and the validity check both depend on that parse. The body text is rendered to a
 * page through StudyResource.buildHTML.
 */
package com.garsabex.macarthurstudybible.models;

import android.content.Context;

import com.garsabex.macarthurstudybible.constants.Constants;
import com.garsabex.macarthurstudybible.helpers.StudyResourcesHelper;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A sermon, article, audio or video resource from the web service.
 */
public class Resource implements Serializable {
    /**
     * Matches text such as 2024-03-10T08:30:00. No time zone is set, so the text is read in the
     * device's default zone, and formatting uses the same zone, which keeps the displayed day
     * equal to the parsed one.
     */
    private static final String PUBLISH_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String PUBLISH_DATE_FRIENDLY_FORMAT = "MMMM d, yyyy";

    @SerializedName("id")
    private int mResourceID;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("author")
    private String mAuthor;

    @SerializedName("category")
    private String mCategory;

    @SerializedName("media_type")
    private String mMediaType;

    @SerializedName("body_text")
    private String mBodyText;

    @SerializedName("audio_url")
    private String mAudioURL;

    @SerializedName("image_url")
    private String mImageURL;

    @SerializedName("publish_date")
    private String mPublishDate;

    /**
     * Null when the response has no related_resources key.
     */
    @SerializedName("related_resources")
    private List<Resource> mRelatedResourceList;

    public int getResourceID() {
        return mResourceID;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public boolean isVideoResource() {
        // equals is called on the constant, so a null media type gives false instead of throwing.
        return Constants.RESOURCE_MEDIA_TYPE_VIDEO.equals(mMediaType);
    }

    public boolean isAudioResource() {
        return Constants.RESOURCE_MEDIA_TYPE_AUDIO.equals(mMediaType);
    }

    public boolean isArticleResource() {
        return Constants.RESOURCE_MEDIA_TYPE_ARTICLE.equals(mMediaType);
    }

    public String getBodyText() {
        return mBodyText;
    }

    public String getAudioURL() {
        return mAudioURL;
    }

    public String getImageURL() {
        return mImageURL;
    }

    public List<Resource> getRelatedResourceList() {
        return mRelatedResourceList;
    }

    /**
     * The publish date as e.g. "March 10, 2024", or "" when it cannot be read.
     */
    public String getPublishDateFriendly() {
        Date date = getPublishDate();
        return date == null ? "" : new SimpleDateFormat(PUBLISH_DATE_FRIENDLY_FORMAT, Locale.US).format(date);
    }

    /**
     * Parses afresh rather than caching. A null or unparseable string gives false, which makes
     * RelatedResourceView hide its date row.
     */
    public boolean isPublishDateValid() {
        return getPublishDate() != null;
    }

    public String getContentHTML(Context context, StudyResourcesHelper.StudyResourceTheme theme) {
        return StudyResource.buildHTML(context, theme, mBodyText);
    }

    /**
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. A
     * parse failure is swallowed and reported as null.
     */
    private Date getPublishDate() {
        if (mPublishDate == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(PUBLISH_DATE_FORMAT, Locale.US).parse(mPublishDate);
        } catch (ParseException e) {
            return null;
        }
    }
}
