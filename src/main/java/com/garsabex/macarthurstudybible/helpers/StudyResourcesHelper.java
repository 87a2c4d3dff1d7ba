package com.garsabex.macarthurstudybible.helpers;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.managers.StudyResourceManager;
import com.garsabex.macarthurstudybible.models.StudyResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Loads the bundled study resources (assets ExpansionFile/BibleResources/<category>.xml) and
 * handles the links inside them.
 */
public class StudyResourcesHelper {

    private static final Pattern TYPE_PATTERN = Pattern.compile("type=\"(.*?)\"");
    private static final Pattern ID_PATTERN = Pattern.compile("id=\"(.*?)\"");
    private static final Pattern TITLE_PATTERN = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    private StudyResourcesHelper() {
    }

    /**
     * Reads every <resource type=".." id=".."><title>..</title>..</resource> of the category's
     * file. Returns an empty list when the file is missing or the category has no file.
     */
    public static ArrayList<StudyResource> getStudyResources(Enums.StudyResourceCategories category) {
        ArrayList<StudyResource> studyResources = new ArrayList<>();

        String fileName = getFileName(category);
        if (fileName == null) {
            return studyResources;
        }

        String resources;
        try {
            InputStream is = MainApplication.getAppContext().getAssets()
                    .open("ExpansionFile/BibleResources/" + fileName);
            resources = IOUtils.toString(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return studyResources;
        }

        // Piece 0 is the text before the first resource.
        String[] pieces = resources.split("<resource");
        for (int i = 1; i < pieces.length; i++) {
            String piece = pieces[i];

            int startTagEnd = piece.indexOf('>');
            int endIndex = piece.indexOf("</resource>");
            // Skips "<resources>" and unterminated pieces
            if (!piece.startsWith(" ") || startTagEnd < 0 || endIndex < startTagEnd) {
                continue;
            }

            String startTag = piece.substring(0, startTagEnd);
            String body = piece.substring(startTagEnd + 1, endIndex);

            Matcher typeMatcher = TYPE_PATTERN.matcher(startTag);
            Matcher idMatcher = ID_PATTERN.matcher(startTag);
            if (!typeMatcher.find() || !idMatcher.find()) {
                continue;
            }

            String title = "";
            Matcher titleMatcher = TITLE_PATTERN.matcher(body);
            if (titleMatcher.find()) {
                title = titleMatcher.group(1).trim();
                body = body.substring(titleMatcher.end());
            }

            studyResources.add(new StudyResource(idMatcher.group(1), typeMatcher.group(1), title, body.trim()));
        }

        return studyResources;
    }

    private static String getFileName(Enums.StudyResourceCategories category) {
        switch (category) {
            case ARTICLES:
                return "articles.xml";
            case CHARTS:
                return "charts.xml";
            case DIAGRAMS:
                return "diagrams.xml";
            case ILLUSTRATIONS:
                return "illustrations.xml";
            case INTRODUCTIONS:
                return "introductions.xml";
            case MAPS:
                return "maps.xml";
            default:
                return null;
        }
    }

    /**
     * Looks the id up in every loaded category; null when no loaded resource has it.
     */
    private static StudyResource findStudyResource(String resourceId) {
        StudyResourceManager studyResourceManager = StudyResourceManager.getInstance();
        for (Enums.StudyResourceCategories category : Enums.StudyResourceCategories.values()) {
            StudyResource studyResource = studyResourceManager.getStudyResourceListItem(category, resourceId);
            if (studyResource != null) {
                return studyResource;
            }
        }
        return null;
    }

    /**
     * Routes link taps inside a study resource WebView to the listener instead of navigating:
     * "images/big/<file>" is an image, an 8-digit name a verse id, anything else
     * "<resource id>[#anchor]" another study resource.
     */
    public static class StudyResourceWebViewClient extends WebViewClient {

        private OnLinkClickListener mOnLinkClickListener;

        public StudyResourceWebViewClient(final OnLinkClickListener onLinkClickListener) {
            super();
            this.mOnLinkClickListener = onLinkClickListener;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The HTML is loaded with this base URL, so relative links resolve under it.
            final String BASE_URL = "file:///data/data/com.garsabex.macarthurstudybible/files/";
            int baseUrlIndex = url.indexOf(BASE_URL);
            int startOfResourceIndex = baseUrlIndex + BASE_URL.length();

            // Only parse URLs that point at the app's own resources
            if (baseUrlIndex < 0 || startOfResourceIndex >= url.length()) {
                return false;
            }

            String resourceName = url.substring(startOfResourceIndex);
            String anchor = "";

            int anchorIndex = resourceName.indexOf('#');
            if (anchorIndex > -1) {
                anchor = resourceName.substring(anchorIndex + 1);
                resourceName = resourceName.substring(0, anchorIndex);
            }

            // An anchor in the current page is left to the WebView
            if (resourceName.length() == 0) {
                return false;
            }

            if (mOnLinkClickListener != null) {
                if (resourceName.startsWith("images/big/")) {
                    // The image was copied to the files directory from the assets at start-up
                    mOnLinkClickListener.onStudyResourceImageClicked(Uri.fromFile(new File(view.getContext().getFilesDir(), resourceName)).toString());
                } else if (resourceName.matches("[0-9]{8}")) {
                    mOnLinkClickListener.onBibleVerseClicked(new BibleReference(resourceName));
                } else {
                    mOnLinkClickListener.onStudyResourceClicked(findStudyResource(resourceName), anchor);
                }
            }
            // Don't load the URL; the page is generated HTML that would be lost
            return true;
        }

        public interface OnLinkClickListener {
            void onBibleVerseClicked(final BibleReference bibleRef);

            /**
             * @param studyResource The linked resource, or null when it is not loaded.
             * @param anchorLinkId The anchor within the resource, "" when none.
             */
            void onStudyResourceClicked(final StudyResource studyResource, final String anchorLinkId);

            /**
             * @param imageURL The file URL of the image under the app's files directory.
             */
            void onStudyResourceImageClicked(final String imageURL);
        }
    }

    /**
     * CSS of a study resource page; the first path is used on phones and the second on tablets.
     */
    public enum StudyResourceTheme {
        LIGHT ("CSS/resources.css", "CSS/resources.css"),
        DARK ("CSS/notes-verse-detail-iphone.css", "CSS/notes-verse-detail-ipad.css"),
        DARK_NIGHT_MODE ("CSS/notes-verse-detail-iphone-dark.css", "CSS/notes-verse-detail-ipad-dark.css");

        private String mCSSPath;
        private String mCSSPathTablet;

        private StudyResourceTheme(String cssPath, String cssPathTablet) {
            this.mCSSPath = cssPath;
            this.mCSSPathTablet = cssPathTablet;
        }

        public String getCSSPath() {
            return this.mCSSPath;
        }

        public String getCSSPathTablet() {
            return this.mCSSPathTablet;
        }
    }
}
