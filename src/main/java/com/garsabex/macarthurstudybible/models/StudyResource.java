/*
 * Holds a bundled study resource's id, type, title and HTML content. toString returns the title,
 * so anything that renders the object through toString shows the title. buildHTML wraps a body in
 * a page with the theme's CSS and is shared with Resource.
 */
package com.garsabex.macarthurstudybible.models;

import android.content.Context;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.helpers.CSSHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.helpers.StudyResourcesHelper;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;

/**
 * A bundled study resource (article, chart, diagram, illustration, introduction or map).
 */
public class StudyResource implements Serializable {
    private String mId;
    private String mType;
    private String mTitle;
    private String mContent;

    public StudyResource(String id, String type, String title, String content) {
        mId = id;
        mType = type;
        mTitle = title;
        mContent = content;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContentHTML(Context context, StudyResourcesHelper.StudyResourceTheme theme) {
        return buildHTML(context, theme, mContent);
    }

    @Override
    public String toString() {
        return mTitle;
    }

    /**
     * A page with the theme's formatted CSS (tablet or phone file) and the given body.
     */
    static String buildHTML(Context context, StudyResourcesHelper.StudyResourceTheme theme, String body) {
        String cssString = "";
        try {
            // A boolean resource chooses between the theme's tablet and phone CSS asset.
            boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
            cssString = IOUtils.toString(context.getAssets().open(isTablet ? theme.getCSSPathTablet() : theme.getCSSPath()));
            // Before embedding, the raw CSS is passed through CSSHelper with the current Bible
            // formatter.
            cssString = CSSHelper.formatCSS(context, cssString, SettingsHelper.getCurrentBibleFormatter());
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        // Defines scrollAnchor(id), which jumps to an element inside the page by setting the
        // location hash.
        sb.append("<head><script>function scrollAnchor(id) {window.location.hash = id;}</script>")
          .append("<style>").append(cssString).append("</style>")
          .append("</head>");
        // A null body gives an empty body element rather than the text "null".
        sb.append("<body>").append(body == null ? "" : body).append("</body>");
        return sb.toString();
    }
}
