package com.garsabex.macarthurstudybible.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.listeners.OnResourceLoadListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * A manager class to load and handle MacArthur Study Notes.
 */
public class MacArthurNotesManager {

    private static MacArthurNotesManager mInstance;

    private MacArthurNotesManager() {
        // Private constructor.
    }

    /**
     * Created lazily on first call; the instance holds no state.
     */
    public static MacArthurNotesManager getInstance() {
        if (mInstance == null) {
            mInstance = new MacArthurNotesManager();
        }
        return mInstance;
    }

    /**
     * Constructs an HTML representation of the MacArthur Study Notes for a given Bible chapter
     * based on the current settings.
     * @param context The {@link Context}.
     * @param bibleRef The {@link BibleReference} that corresponds to the book/chapter to retrieve
     *                 notes for.
     * @param theme The {@link MacArthurNotesManager.MacArthurNoteTheme} that corresponds to the appearance of the
     *              notes.
     * @return A String that contains the MacArthur Study Notes HTML, or an empty String if no notes
     * were found or the file couldn't be read.
     */
    private static String getMacArthurNotesHTML(final Context context,
                                                final BibleReference bibleRef,
                                                final MacArthurNoteTheme theme) {

        // Asset folder names differ from reference names for some books, so they are remapped
        // before the path is built. bibleRef.getBook() keeps the unmapped name for the header
        // below.
        String book = bibleRef.getBook();
        String bookChapterTitle = bibleRef.getChapterTitle();

        // Psalms:
        if (book.equalsIgnoreCase("Psalms")) {
            // For Psalms, both the folder name and the file name change, e.g. a title containing
            // "Psalms" becomes "Psalm".
            book = book.replace("Psalms", "Psalm");
            bookChapterTitle = bookChapterTitle.replace("Psalms", "Psalm");
        }

        // Revelation:
        if (book.equalsIgnoreCase("Revelation")) {
            book = book.replace("Revelation", "Revelations");
            bookChapterTitle = bookChapterTitle.replace("Revelation", "Revelation");
        }

		// Habakkuk:
		if (book.equalsIgnoreCase("Habakkuk")) {
			// Only the folder name is remapped here; the file name keeps the chapter title.
			book = book.replace("Habakkuk", "Habakukk");
		}

        try {
            // Path is ExpansionFile/MacArthurNotes/<book>/<chapter title>.xml. A missing asset
            // throws IOException and ends in "". onPostExecute treats null and "" the same.
            final InputStream is = context.getAssets().open("ExpansionFile/MacArthurNotes/" + book
                    + "/" + bookChapterTitle + ".xml");

            if (is == null) {
                return null;
            }

            String notes = IOUtils.toString(is);
            is.close();

            StringBuilder sb = new StringBuilder();

            // If we are in tablet mode, user the tablet notes CSS.
            String cssString;
            // The isTablet resource picks the tablet or phone CSS path from the theme.
            boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                cssString = IOUtils.toString(context.getAssets().open(theme.getCSSPathTablet()));
            } else {
                cssString = IOUtils.toString(context.getAssets().open(theme.getCSSPath()));
            }
            // Format the CSS before applying it.
            cssString = CSSHelper.formatCSS(context, cssString, SettingsHelper.getCurrentBibleFormatter());

            // scrollAnchor(id) lets the page be scrolled to an element by setting the location
            // hash.
            sb.append("<head><script>function scrollAnchor(id) {window.location.hash = id;}</script>")
              .append("<style>").append(cssString).append("</style>")
              .append("</head>");

            // If reference is a chapter, then return it all
            if (bibleRef.getRawVerse() == 0) {
                // Add the disclaimer annotation if the current Bible translation is different from the notes translation (ESV).
                String disclaimer = "";
                // Falls back to the ESV title when nothing is selected, so the disclaimer is added
                // only for a different selected Bible.
                String currBibleName = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
                if (!TextUtils.equals(BibleVersionHelper.mESVBible.getTitle(), currBibleName)) {
                    disclaimer = context.getString(R.string.macarthur_notes_non_esv_disclaimer);
                }

                // A whole chapter is returned with the file contents unfiltered, after the
                // disclaimer.
                return sb.append("<body>").append(disclaimer).append(notes).append("</body>").toString();
            }

            // .. Otherwise, extract just the notes for a specific verse
            else {
                // Get just the <note> elements from the note block.  The XML file has trash before
                // and after the notes themselves, so let's just get the raw <notes/> block without anything else.
                int startIndex = notes.indexOf("<note");
                // The span runs from the first "<note" to the end of the last "</note>".
                int endIndex = notes.lastIndexOf("</note>") + "</note>".length();

                String interimDoc;
                if (startIndex > -1 && endIndex > -1) {
                    interimDoc = notes.substring(startIndex, endIndex);
                } else {
                    // Nothing to display.
                    return "";
                }

                // Splitting on "<note" strips that prefix from each piece, and a kept piece gets
                // it back. Index 0 is the empty text before the first match.
                String[] notesArray = interimDoc.trim().split("<note");
                String verseNotes = "";

                // Parse each note into a string and add them to the verse notes
                for (int i = 2; i < notesArray.length; i++) {

                    String currentNote = notesArray[i];

                    // Extract the note's start, so we can be sure to be all up in the verse
                    Pattern patt = Pattern.compile("start=\"[a-z].*?([0-9].*?)\"");
                    Matcher matcher = patt.matcher(currentNote);

                    if (matcher.find()) {
                        try {
                            String match = matcher.group(1);

                            // Bring to 8 character length to match VerseIds
                            while (match.length() < 8) {
                                // Left-pads to the 8-character verse id, e.g. "1001003" becomes
                                // "01001003". Longer matches stay unchanged.
                                match = "0" + match;
                            }

                            BibleReference ref = new BibleReference(match);

                            // If the verse ids are equal...BINGO!  We've got a note for this verse.
                            if (bibleRef.compareTo(ref) == 0) {
                                // We've got it align matey, add it to thy string.
                                verseNotes += "<note" + currentNote;
                            }
                        } catch (IllegalStateException e) {
                            // Shame. Looks like we couldn't find the note you were looking for!
                            // Log and move on
                            e.printStackTrace();
                        }
                    }
                }
                // If we found nary a thing for our verse, return an empty string.
                if (verseNotes.equals("")) {
                    // Returns "", not null, when no note matches the verse.
                    return verseNotes;
                }

                // Wraps the matched notes in a root element and a book element. The book element
                // carries the book number and the unmapped title, e.g. "Psalms" rather than the
                // folder name.
                String rawHeader = "";
                rawHeader += "<?xml version=\"1.0\" standalone=\"no\"?>\n";
                rawHeader += "<!DOCTYPE crossway-studynotes SYSTEM \"schema/crossway.studynotes.dtd\">\n";
                rawHeader += "<crossway-studynotes translation=\"English Standard Version\" revision=\"2010-09-22\">\n";
                rawHeader += "\t<book num=\"" + bibleRef.getBookNumber() + "\" title=\"" + bibleRef.getBook() + "\">";
                rawHeader += "<b>MacArthur:</b>";

                // Add the disclaimer annotation if the current Bible translation is different from the notes translation (ESV).
                String disclaimer = "";
                String currBibleName = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
                if (!TextUtils.equals(BibleVersionHelper.mESVBible.getTitle(), currBibleName)) {
                    disclaimer = context.getString(R.string.macarthur_notes_non_esv_disclaimer);
                }

                StringBuilder sbVerse = new StringBuilder();
                sbVerse.append(rawHeader).append(verseNotes);
                sbVerse.append("\n\t</book>\n");
                sbVerse.append("</crossway-studynotes>");
                // The disclaimer goes before the wrapped notes, inside body.
                return sb.append("<body>").append(disclaimer).append(sbVerse.toString()).append("</body>").toString();

            }

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The XML is read through the application context, while the CSS and the tablet flag come from
     * the given context. Returns "" when no resource matches.
     */
    public static String getMacArthurIntroductionHTML(final Context context,
                                                      final String introductionId,
                                                      final MacArthurNoteTheme theme) {

        try {
            final InputStream is = MainApplication.getAppContext().getAssets()
                    .open("ExpansionFile/BibleResources/introductions.xml");

            if (is == null) {
                return null;
            }

            String introductions = IOUtils.toString(is);

            StringBuilder sb = new StringBuilder();

            // If we are in tablet mode, user the tablet notes CSS.
            String cssString;
            boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                cssString = IOUtils.toString(context.getAssets().open(theme.getCSSPathTablet()));
            } else {
                cssString = IOUtils.toString(context.getAssets().open(theme.getCSSPath()));
            }
            // Format the CSS before applying it.
            cssString = CSSHelper.formatCSS(context, cssString, SettingsHelper.getCurrentBibleFormatter());

            sb.append("<head><script>function scrollAnchor(id) {window.location.hash = id;}</script>")
              .append("<style>").append(cssString).append("</style>")
              .append("</head>");

            // Get just the <resource> elements from the note block.  The XML file has trash before
            // and after the notes themselves, so let's just get the raw <notes/> block without anything else.
            int startIndex = introductions.indexOf("<resource");
            int endIndex = introductions.lastIndexOf("</resource>") + "</resource>".length();

            String interimDoc;
            if (startIndex > -1 && endIndex > -1) {
                interimDoc = introductions.substring(startIndex, endIndex);
            } else {
                // Nothing to display.
                return "";
            }

            // interimDoc starts with "<resource", so piece 0 is empty and the loop starts at 1.
            String[] introsArray = interimDoc.trim().split("<resource");
            String currIntroduction = "";

            // Look through each resource for the requested introduction
            for (int i = 1; i < introsArray.length; i++) {

                String resource = introsArray[i];

                // Extract the resource's introduction id
                Pattern patt = Pattern.compile("type=\"introduction\" id=\"(.*?)\"");
                Matcher matcher = patt.matcher(resource);

                if (matcher.find()) {
                    try {
                        String match = matcher.group(1);

                        // Strip off article id in case we're linking into an article from an introduction.
                        // URL is case introduction#article-introduction
                        String strippedIntroductionId = introductionId;
                        if (introductionId.contains("#")) {
                            strippedIntroductionId = introductionId.substring(0, introductionId.indexOf('#'));
                        }

                        // If the introductions are equal, we found what we're looking for.
                        if (strippedIntroductionId.equalsIgnoreCase(match)) {
                            // We've got it align matey, add it to thy string.
                            currIntroduction = "<resource" + resource;
                            break;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            // No matches, return emptiness
            if (currIntroduction.equals("")) {
                return currIntroduction;
            }

            // Unlike verse notes, there is no book element; the resource sits directly under the
            // root.
            String rawHeader = "";
            rawHeader += "<?xml version=\"1.0\" standalone=\"no\"?>\n";
            rawHeader += "<!DOCTYPE crossway-studynotes SYSTEM \"schema/crossway.studynotes.dtd\">\n";
            rawHeader += "<crossway-studynotes translation=\"English Standard Version\" revision=\"2010-09-22\">\n";

            StringBuilder sbVerse = new StringBuilder();
            sbVerse.append(rawHeader).append("\t").append(currIntroduction);
            sbVerse.append("\n");
            sbVerse.append("</crossway-studynotes>");
            return sb.append("<body>").append(sbVerse.toString()).append("</body>").toString();

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Routes link taps inside the notes WebView to the listener instead of navigating.
     */
    public static class MacArthurNotesWebViewClient extends WebViewClient {

        private OnLinkClickListener mOnLinkClickListener;

        public MacArthurNotesWebViewClient(final OnLinkClickListener onLinkClickListener) {
            super();
            this.mOnLinkClickListener = onLinkClickListener;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only URLs containing this file prefix are handled here. Others return false and the
            // WebView loads them itself.
            final String BASE_URL = "file:///data/data/com.garsabex.macarthurstudybible/files/";
            int baseUrlIndex = url.indexOf(BASE_URL);
            // This must fall inside the URL for a non-empty resource name to follow the prefix.
            int startOfResourceIndex = baseUrlIndex + BASE_URL.length();

            // Only parse URLs that point at the app's own resources
            if (baseUrlIndex > -1 && startOfResourceIndex < url.length()) {
                String resourceName = url.substring(startOfResourceIndex);

                String anchor = "";

                // "name#anchor" splits into resource and anchor. Without '#', the anchor stays "".
                String[] split = resourceName.split("#");
                if (split.length > 1) {
                    resourceName = split[0];
                    anchor = split[1];
                }

                // Quick check to determine if the URL is pointing at a Bible reference
                Pattern patt = Pattern.compile("([0-9]{8})");
                Matcher matcher = patt.matcher(resourceName);
                if (matcher.find() && matcher.groupCount() == 1) {
                    String verseIdString = matcher.group(1);

                    BibleReference temp = new BibleReference(verseIdString);

                    // Call the interface
                    if (mOnLinkClickListener != null) {
                        mOnLinkClickListener.onBibleVerseClicked(temp);
                    }
                }
                else if (resourceName.contains("introduction") ||
                         resourceName.contains("article-introduction")) {
                    if (mOnLinkClickListener != null) {
                        mOnLinkClickListener.onStudyResourceClicked(resourceName, anchor);
                    }
                }
                // Don't load the URL because we have special HTML to work with and it would be lost
                // if we loaded it
                return true;
            }
            return false;
        }

        public interface OnLinkClickListener {
            /**
             * Called when a Bible verse reference link is clicked and successfully parsed.
             * @param bibleRef The {@link BibleReference} based on the clicked link.
             */
            void onBibleVerseClicked(final BibleReference bibleRef);

            /**
             * Called when a Study Resource reference link is clicked.
             *
             * @param introductionId The {@link String} id of which resource to be displayed
             * @param anchor The {@link String} anchor link within the resource
             */
            void onStudyResourceClicked(final String introductionId, final String anchor);
        }
    }

    /**
     * An {@link android.os.AsyncTask} to fetch the MacArthur Study Notes HTML from a background thread.
     */
    public static class LoadMacArthurNotesTask extends GTYAsyncTask<String, Void, String> {

        private Context mContext;
        private BibleReference mBibleReference;
        private MacArthurNoteTheme mTheme;
        private OnResourceLoadListener mCompletionListener;

        public LoadMacArthurNotesTask(final Context context, final BibleReference bibleReference,
                                      final MacArthurNoteTheme theme,
                                      final OnResourceLoadListener completionListener) {
            super();
            this.mContext = context;
            this.mBibleReference = bibleReference;
            this.mCompletionListener = completionListener;
            this.mTheme = theme;


        }

        @Override
        protected String doInBackground(String... params) {
            // params are ignored; all inputs come from the constructor.
            return getMacArthurNotesHTML(mContext, mBibleReference, mTheme);
        }

        @Override
        protected void onPostExecute(String result) {
            if (mCompletionListener != null) {
                if (!TextUtils.isEmpty(result)) {
                    // Notes pass null as the first argument, while introductions pass their title.
                    mCompletionListener.onLoadSuccessful(null, result);
                } else {
                    mCompletionListener.onLoadUnsuccessful();
                }
            }
        }

        @Override
        public String className() {
            return LoadMacArthurNotesTask.class.getSimpleName();
        }
    }

    public static class LoadMacArthurIntroductionTask extends GTYAsyncTask<String, Void, String> {

        private Context mContext;
        private String mIntroductionTitle;
        private MacArthurNoteTheme mTheme;
        private OnResourceLoadListener mCompletionListener;

        public LoadMacArthurIntroductionTask(final Context context, final String introductionTitle,
                                      final MacArthurNoteTheme theme,
                                      final OnResourceLoadListener completionListener) {
            super();
            this.mContext = context;
            this.mIntroductionTitle = introductionTitle;
            this.mCompletionListener = completionListener;
            this.mTheme = theme;


        }

        @Override
        protected String doInBackground(String... params) {
            // introductionTitle may carry "#anchor"; the lookup ignores everything after '#'.
            return getMacArthurIntroductionHTML(mContext, mIntroductionTitle, mTheme);
        }

        @Override
        protected void onPostExecute(String result) {
            if (mCompletionListener != null) {
                if (!TextUtils.isEmpty(result)) {
                    mCompletionListener.onLoadSuccessful(mIntroductionTitle, result);
                } else {
                    mCompletionListener.onLoadUnsuccessful();
                }
            }
        }

        @Override
        public String className() {
            return LoadMacArthurIntroductionTask.class.getSimpleName();
        }
    }

    /**
     * The first path is used on phones and the second on tablets. STUDY_RESOURCE uses one file for
     * both.
     */
    public enum MacArthurNoteTheme {
        LIGHT ("CSS/notes-split-screen-iphone.css", "CSS/notes-split-screen-ipad.css"),
        DARK ("CSS/notes-verse-detail-iphone.css", "CSS/notes-verse-detail-ipad.css"),
        DARK_NIGHT_MODE ("CSS/notes-verse-detail-iphone-dark.css", "CSS/notes-verse-detail-ipad-dark.css"),
        STUDY_RESOURCE ("CSS/resources.css", "CSS/resources.css");

        private String mCSSPath;
        private String mCSSPathTablet;

        private MacArthurNoteTheme(String cssPath, String cssPathTablet) {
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
