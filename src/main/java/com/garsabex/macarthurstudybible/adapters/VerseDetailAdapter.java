/*
 * Feeds a RecyclerView that shows details for a Bible range: the verse text with its cross
 * references, footnotes and the user's notes, an HTML notes page, and related resources with
 * loading, empty and offline footers. Callers build a list of BaseVerseDetailListItem subclasses.
 * getItemViewType maps each item's class to an integer view type, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder hands the item to that holder's bindItem.
 * Holders read settings and database state when they bind and report taps through the listeners
 * passed to the constructor. The list is held by reference, not copied.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.cross_refs.CrossReferenceItem;
import com.garsabex.macarthurstudybible.biblereader.cross_refs.CrossReferencesData;
import com.garsabex.macarthurstudybible.biblereader.cross_refs.FootnoteItem;
import com.garsabex.macarthurstudybible.biblereader.cross_refs.FootnotesData;
import com.garsabex.macarthurstudybible.biblereader.cross_refs.InlineItem;
import com.garsabex.macarthurstudybible.biblereader.cross_refs.InlineRefSet;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.biblereader.data.UserNote;
import com.garsabex.macarthurstudybible.biblereader.text.ReaderFormats;
import com.garsabex.macarthurstudybible.biblereader.ui.CrossReferenceButton;
import com.garsabex.macarthurstudybible.biblereader.ui.VerseDetailItem;
import com.garsabex.macarthurstudybible.biblereader.util.ViewUtil;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.helpers.FontHelper;
import com.garsabex.macarthurstudybible.helpers.HighlightHelper;
import com.garsabex.macarthurstudybible.helpers.MacArthurNotesManager;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.models.Highlight;
import com.garsabex.macarthurstudybible.models.Resource;

import java.util.List;

/**
 * Uses the raw RecyclerView.Adapter type, so onCreateViewHolder returns and onBindViewHolder
 * receives the base ViewHolder, and each bind step casts only after an instanceof check.
 */
public class VerseDetailAdapter extends RecyclerView.Adapter {

    @SuppressWarnings("unused")
    private static final String TAG = "VerseDetailAdapter";

    /**
     * View type ids shared by getItemViewType and onCreateViewHolder; a value added here needs a
     * case in both. The values 4, 5, 6, 8 and 9 all inflate the same related-resources footer
     * layout and differ only in which holder fills it.
     */
    private static final int ITEM_TYPE_VERSE_DETAIL            = 0;
    private static final int ITEM_TYPE_MACARTHUR_NOTES         = 1;
    private static final int ITEM_TYPE_RELATED_RESOURCE_TITLE  = 2;
    private static final int ITEM_TYPE_RELATED_RESOURCE        = 3;
    private static final int ITEM_TYPE_NO_RELATED_RESOURCES    = 4;
    private static final int ITEM_TYPE_SEE_MORE_RELATED_RESOURCES = 5;
    private static final int ITEM_TYPE_LOADING_RELATED_RESOURCES  = 6;
    private static final int ITEM_TYPE_GET_MACARTHUR_NOTES        = 7;
    private static final int ITEM_TYPE_NO_INTERNET_CONNECTION     = 8;
    private static final int ITEM_TYPE_LOADING_MACARTHUR_RESOURCES= 9;

    private CrossReferenceButton.OnCrossReferenceClickListener mCrossReferenceClickListener;
    /**
     * The caller's own list. getItemCount and binding read it live, so any change the caller makes
     * to it must be followed by the matching notify call on this adapter.
     */
    private List<BaseVerseDetailListItem>          mListItems;
    private Context                                mContext;
    /**
     * Receives taps from related-resource rows, from the see-more and no-results footers, and from
     * the no-connection footer. Each call site checks it for null first, so a null listener makes
     * those taps do nothing.
     */
    private BibleResourcesFragment.OnFragmentInteractionListener mRelatedResourcesListener;

    /**
     * Built once in the constructor. Every verse holder reads verse text, text sizes and the
     * formatter it passes to child views through this one helper.
     */
    private BibleTextHelper                        mBibleTextHelper;
    /**
     * Receives note taps and the get-notes tap; both call sites skip the call when it is null.
     */
    private VerseDetailListListener                mVerseDetailListListener;
    /**
     * Handed to each WebViewClient created for the notes page.
     */
    private MacArthurNotesManager.MacArthurNotesWebViewClient.OnLinkClickListener mOnMacArthurLinkClickListener;

    public VerseDetailAdapter(Context context, List<BaseVerseDetailListItem> listItems,
                             BibleResourcesFragment.OnFragmentInteractionListener listener,
                             VerseDetailListListener verseDetailListListener,
                             CrossReferenceButton.OnCrossReferenceClickListener crossReferenceClickListener,
                             MacArthurNotesManager.MacArthurNotesWebViewClient.OnLinkClickListener onMacArthurLinkClickListener) {
        super();
        this.mContext                       = context;
        this.mListItems                     = listItems;
        this.mRelatedResourcesListener      = listener;
        this.mVerseDetailListListener       = verseDetailListListener;
        this.mCrossReferenceClickListener   = crossReferenceClickListener;
        this.mOnMacArthurLinkClickListener  = onMacArthurLinkClickListener;
        // The current formatter setting is read here and passed to BibleTextHelper.getInstance.
        // Holders later read formatter values back through mBibleTextHelper.getBibleFormatter().
        this.mBibleTextHelper               = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every layout is inflated with attachToRoot false, so RecyclerView attaches the view
        // itself while the parent still supplies layout params.
        View view;
        switch (viewType) {
            case ITEM_TYPE_VERSE_DETAIL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_verse_detail, parent, false);
                return new VerseDetailHolder(view);
            case ITEM_TYPE_MACARTHUR_NOTES:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_macarthur_notes, parent, false);
                return new MacArthurNotesHolder(view);
            case ITEM_TYPE_RELATED_RESOURCE_TITLE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_related_resource_title, parent, false);
                return new RelatedResourcesTitleHolder(view);
            case ITEM_TYPE_RELATED_RESOURCE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bible_resource, parent, false);
                return new RelatedResourceHolder(view);
            // The no-results, see-more, loading, no-connection and notes-loading footers all share
            // this one layout. Each of their holders sets the texts, colours and visibility it
            // needs.
            case ITEM_TYPE_NO_RELATED_RESOURCES:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_related_resources_footer, parent, false);
                return new NoRelatedResourcesHolder(view);
            case ITEM_TYPE_SEE_MORE_RELATED_RESOURCES:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_related_resources_footer, parent, false);
                return new SeeMoreRelatedResourcesHolder(view);
            case ITEM_TYPE_LOADING_RELATED_RESOURCES:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_related_resources_footer, parent, false);
                return new LoadingRelatedResourcesHolder(view);
            case ITEM_TYPE_GET_MACARTHUR_NOTES:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_get_macarthur_notes, parent, false);
                return new GetMacArthurNotesHolder(view);
            case ITEM_TYPE_NO_INTERNET_CONNECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_related_resources_footer, parent, false);
                return new NoInternetConnectionHolder(view);
            case ITEM_TYPE_LOADING_MACARTHUR_RESOURCES:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_related_resources_footer, parent, false);
                return new LoadingMacArthurResourcesHolder(view);
            // Reached for type -1, which getItemViewType returns for a null or unrecognised item.
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch pairs each holder class with its item class. When the holder type and the item
        // type disagree, no branch matches and nothing is bound.
        BaseVerseDetailListItem item = mListItems.get(position);

        if (holder instanceof VerseDetailHolder && item instanceof VerseDetailListItem) {
            ((VerseDetailHolder) holder).bindItem((VerseDetailListItem) item);
        }else if (holder instanceof MacArthurNotesHolder && item instanceof MacArthurNotesListItem) {
            ((MacArthurNotesHolder) holder).bindItem((MacArthurNotesListItem) item);
        }else if (holder instanceof RelatedResourcesTitleHolder && item instanceof RelatedResourcesTitleListItem){
            ((RelatedResourcesTitleHolder) holder).bindItem((RelatedResourcesTitleListItem) item);
        }else if (holder instanceof RelatedResourceHolder && item instanceof RelatedResourceListItem) {
            ((RelatedResourceHolder) holder).bindItem((RelatedResourceListItem) item);
        }else if (holder instanceof SeeMoreRelatedResourcesHolder && item instanceof SeeMoreRelatedResourcesListItem) {
            ((SeeMoreRelatedResourcesHolder) holder).bindItem((SeeMoreRelatedResourcesListItem) item);
        }else if (holder instanceof NoRelatedResourcesHolder && item instanceof NoRelatedResourcesListItem) {
            ((NoRelatedResourcesHolder) holder).bindItem((NoRelatedResourcesListItem) item);
        }else if (holder instanceof LoadingRelatedResourcesHolder && item instanceof LoadingRelatedResourcesListItem) {
            ((LoadingRelatedResourcesHolder) holder).bindItem((LoadingRelatedResourcesListItem) item);
        }else if (holder instanceof LoadingMacArthurResourcesHolder && item instanceof LoadingMacArthurResourcesListItem) {
            ((LoadingMacArthurResourcesHolder) holder).bindItem((LoadingMacArthurResourcesListItem) item);
        }else if (holder instanceof GetMacArthurNotesHolder && item instanceof GetMacArthurNotesListItem) {
            ((GetMacArthurNotesHolder) holder).bindItem((GetMacArthurNotesListItem) item);
        }else if (holder instanceof NoInternetConnectionHolder && item instanceof NoInternetConnectionListItem) {
            ((NoInternetConnectionHolder) holder).bindItem((NoInternetConnectionListItem) item);
        }
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries and any class not listed below map to -1.
        BaseVerseDetailListItem object = mListItems.get(position);
        if (object != null) {
            // Subclasses of SeeMoreRelatedResourcesListItem are checked before their parent
            if (object instanceof VerseDetailListItem) {
                return ITEM_TYPE_VERSE_DETAIL;
            } else if (object instanceof MacArthurNotesListItem) {
                return ITEM_TYPE_MACARTHUR_NOTES;
            } else if (object instanceof RelatedResourcesTitleListItem) {
                return ITEM_TYPE_RELATED_RESOURCE_TITLE;
            } else if (object instanceof RelatedResourceListItem)  {
                return ITEM_TYPE_RELATED_RESOURCE;
            } else if (object instanceof NoRelatedResourcesListItem) {
                return ITEM_TYPE_NO_RELATED_RESOURCES;
            } else if (object instanceof NoInternetConnectionListItem) {
                return ITEM_TYPE_NO_INTERNET_CONNECTION;
            }  else if (object instanceof SeeMoreRelatedResourcesListItem) {
                return ITEM_TYPE_SEE_MORE_RELATED_RESOURCES;
            } else if (object instanceof LoadingRelatedResourcesListItem) {
                return ITEM_TYPE_LOADING_RELATED_RESOURCES;
            } else if (object instanceof LoadingMacArthurResourcesListItem) {
                return ITEM_TYPE_LOADING_MACARTHUR_RESOURCES;
            }else if (object instanceof GetMacArthurNotesListItem) {
                return ITEM_TYPE_GET_MACARTHUR_NOTES;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Shows one verse range: an optional chapter title, the formatted verse text, lettered
     * cross-reference groups, numbered footnotes and the user's notes. It acts as click listener
     * only for the note rows it builds.
     */
    private class VerseDetailHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private LinearLayout    mMasterLayout;
        private TextView        mChapterTitle;
        private TextView        mBibleText;
        private LinearLayout    mCrossRefsLayout;
        private LinearLayout    mFootnotesLayout;

        private LinearLayout    mUserNotesLayout;
        /**
         * The highlight record, highlight flag and night-mode flag are fetched again on every
         * bindItem, so changes appear once the row is rebound.
         */
        private Highlight mHighlight;
        private boolean         isHighlighted;
        private boolean         isNightMode;

        private VerseDetailListItem mVerseDetailListItem;

        public VerseDetailHolder(View view) {
            super(view);
            mMasterLayout            = (LinearLayout) view.findViewById(R.id.verse_detail_master_layout);
            mChapterTitle            = (TextView) view     .findViewById(R.id.verse_detail_chapter_title_text);
            mBibleText               = (TextView) view     .findViewById(R.id.verse_detail_bible_text);
            mCrossRefsLayout         = (LinearLayout) view.findViewById(R.id.verse_detail_cross_reference_layout);
            mFootnotesLayout         = (LinearLayout) view.findViewById(R.id.verse_detail_footnotes_layout);
            mUserNotesLayout         = (LinearLayout) view.findViewById(R.id.verse_detail_user_notes_layout);
        }

        /**
         * The state fields are set before the update methods run, because those methods all read
         * them. Each section clears its container first, so rebinding a recycled holder replaces
         * its rows rather than appending to them.
         */
        public void bindItem(VerseDetailListItem listItem) {
            if (listItem == null) {
                return;
            }
            mVerseDetailListItem = listItem;

            isNightMode         = SettingsHelper.getSettingNightReadingMode();
            // Both the flag and the Highlight record come from ESVDatabase for the whole range.
            // updateScriptureView later derives the colour from the record.
            isHighlighted       = ESVDatabase.isHighlighted(mVerseDetailListItem.getBibleRange());
            mHighlight          = ESVDatabase.getHighlight(mVerseDetailListItem.getBibleRange());

            updateChapterTitle();
            updateScriptureView();
            initializeCrossReferences();
            initializeFootnotes();
            updateUserNotes();
        }

        /**
         * On tablets (R.bool.isTablet true) nothing here runs, so the title's visibility and the
         * verse text's margins stay as the layout defines them. On phones the title shows the
         * range's toString and the verse text's margins are set to zero.
         */
        private void updateChapterTitle() {
            if (!mContext.getResources().getBoolean(R.bool.isTablet)) {
                mChapterTitle.setVisibility(View.VISIBLE);
                mChapterTitle.setText(mVerseDetailListItem.getBibleRange().toString());
                mChapterTitle.setTextColor(mContext.getResources().getColor(isNightMode ? R.color.white : R.color.general_selector_dk_grey4));
                // This cast needs the verse TextView's parent to be a LinearLayout, since
                // LinearLayout.LayoutParams is what it must carry.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)  mBibleText.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                mBibleText.setLayoutParams(lp);
            }
        }

        /**
         * Returns early without touching the view when the helper gives no text, so the TextView
         * keeps any text it already had.
         */
        private void updateScriptureView() {
            CharSequence verseText = mBibleTextHelper.getVerseRange(mVerseDetailListItem.getBibleRange());
            if (verseText == null) {
                return;
            }
            // The helper must return a SpannableStringBuilder; any other CharSequence makes this
            // cast throw ClassCastException. Spans are applied to that same object, which is then
            // set on the view.
            SpannableStringBuilder spannedText = (SpannableStringBuilder)verseText;
            // Formats spans across the full text, from 0 to its length, passing the highlight flag
            // and the colour derived from mHighlight; the remaining arguments are fixed for this
            // view.
            ReaderFormats.formatVerseSpans(
                    mBibleTextHelper.getBibleFormatter(),
                    spannedText,
                    0,
                    verseText.length(),
                    isHighlighted,
                    HighlightHelper.getHighlightColor(mHighlight),
                    false,
                    0,
                    false,
                    false,
                    false);

            // The formatter's size is treated as pixels, so no sp or dp scaling is applied.
            mBibleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBibleTextHelper.getBibleFormatter().getBibleTextSize());
            // OR-ing keeps the existing paint flags and adds subpixel text positioning.
            mBibleText.setPaintFlags(mBibleText.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            mBibleText.setText(verseText, TextView.BufferType.SPANNABLE);
            // In night mode the card background takes the reader text colour resource; otherwise
            // it is white.
            mMasterLayout.setBackgroundColor(mContext.getResources().getColor(isNightMode ? R.color.bible_reader_text : R.color.white));
        }

        /**
         * Builds one VerseDetailItem per InlineRefSet, labelled with the set's letter, and fills
         * it with a button for each CrossReferenceItem in the set; other InlineItem kinds are
         * skipped. A set with no CrossReferenceItem still adds an empty labelled item, and that
         * item also keeps the section visible.
         */
        private void initializeCrossReferences(){
            mCrossRefsLayout.removeAllViews();
            List<InlineRefSet> crossReferences = CrossReferencesData.getCrossReferencesForRange(mVerseDetailListItem.getBibleRange());
            if (crossReferences != null){
                for (InlineRefSet round: crossReferences) {
                    VerseDetailItem crossRefItem = new VerseDetailItem(mContext, round.getLetter(), mBibleTextHelper.getBibleFormatter());
                    int topBottomPadding = mContext.getResources().getDimensionPixelSize(R.dimen.verse_detail_cross_reference_button_top_bottom_padding);
                    int leftRightPadding = mContext.getResources().getDimensionPixelSize(R.dimen.verse_detail_cross_reference_button_left_right_padding);
                    for (InlineItem inlineItem : round.getItems()) {
                        if (inlineItem instanceof CrossReferenceItem){
                            CrossReferenceItem crossRefItem2 = (CrossReferenceItem) inlineItem;
                            // Each button targets the start of the cross reference's range, so a
                            // target spanning several verses opens at its first verse. History is
                            // switched on for that reference object before it is handed to the
                            // button.
                            BibleReference ref = crossRefItem2.getTarget().getBeginning();
                            ref.setHistoryEnabled(true);
                            CrossReferenceButton crossRefButton = new CrossReferenceButton(mContext, ref, crossRefItem2.getText(), mCrossReferenceClickListener, mBibleTextHelper.getBibleFormatter());
                            crossRefButton.setTypeface(FontHelper.getAvenirRoman(mContext));
                            crossRefButton.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                            crossRefButton.setBackgroundColor(mContext.getResources().getColor(R.color.lt_grey));
                            crossRefButton.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
                            crossRefItem.addView(crossRefButton);
                        }
                    }
                    mCrossRefsLayout.addView(crossRefItem);
                }
            }
            // Visibility follows the child count, so a null or empty result hides the whole
            // section.
            mCrossRefsLayout.setVisibility(mCrossRefsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Adds one VerseDetailItem per footnote, labelled with its number, each holding a TextView
         * with the note text in the formatter's superscript size.
         */
        private void initializeFootnotes(){
            mFootnotesLayout.removeAllViews();
            List<FootnoteItem> footnotes = FootnotesData.getFootnotesForRange(mVerseDetailListItem.getBibleRange());
            if (footnotes != null){
                for (FootnoteItem footnote: footnotes) {
                    VerseDetailItem footnoteItem = new VerseDetailItem(mContext, footnote.getNumber(), mBibleTextHelper.getBibleFormatter());

                    TextView f = new TextView(mContext);
                    f.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBibleTextHelper.getBibleFormatter().getSuperScriptTextSize());
                    f.setText(footnote.getNote());
                    // The 5 dp top padding is converted to pixels for setPadding. Line spacing
                    // uses a 1.3 multiplier with no extra spacing.
                    f.setPadding(0, ViewUtil.pixelsFromDIP(5.0), 0, 0);
                    f.setLineSpacing(0f, 1.3f);
                    f.setTextColor(mContext.getResources().getColor(isNightMode ? R.color.bible_reader_text_night_mode: R.color.bible_reader_text));
                    footnoteItem.addView(f);
                    mFootnotesLayout.addView(footnoteItem);
                }
            }
            mFootnotesLayout.setVisibility(mFootnotesLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        }

        /**
         * Inflates a note_row for each stored note on the range and tags the row with its
         * UserNote. This holder becomes the row's click listener, so onClick can recover the note
         * id. The list from getNotes is iterated without a null check, so it must not be null; an
         * empty list hides the section.
         */
        private void updateUserNotes() {
            mUserNotesLayout.removeAllViews();
            List<UserNote> notes = ESVDatabase.getNotes(mVerseDetailListItem.getBibleRange());
            for (UserNote note : notes) {

                // Inflated with no parent, so the row's root XML layout params are dropped and
                // addView gives it the container's default params.
                View noteView = ViewUtil.inflate(R.layout.note_row, null, mContext);
                TextView noteRange = (TextView) noteView.findViewById(R.id.note_range);
                TextView noteText = (TextView) noteView.findViewById(R.id.note_text);
                TextView noteDate = (TextView) noteView.findViewById(R.id.note_date);

                noteDate.setText(note.getTimestampString());
                // The stored note is turned into a string and parsed as HTML, so its markup
                // appears as styled text.
                noteText.setText(Html.fromHtml(note.getNote().toString()));
                noteText.setTextColor(mContext.getResources().getColor(isNightMode ? R.color.bible_reader_text_night_mode: R.color.bible_reader_text));

                noteView.setOnClickListener(this);
                noteView.setTag(note);
                mUserNotesLayout.addView(noteView);
            }
            mUserNotesLayout.setVisibility(mUserNotesLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }


        /**
         * Fires only for note rows, whose tag is a UserNote. The listener gets the holder's range
         * and that note's id. The verse text is then formatted again whether or not a listener was
         * set.
         */
        @Override
        public void onClick(View view) {

            Object tag = view.getTag();

            if (tag != null && tag instanceof UserNote) {
                if (mVerseDetailListListener != null) {
                    mVerseDetailListListener.onNoteClicked(mVerseDetailListItem.getBibleRange(), ((UserNote) tag).getId());
                }
            }
            updateScriptureView();
        }
    }

    /**
     * Empty common type for every row model; only an item's runtime subclass decides its view
     * type.
     */
    public static abstract class BaseVerseDetailListItem { }

    /**
     * Row model for the verse section; it carries only the range to show.
     */
    public static class VerseDetailListItem extends BaseVerseDetailListItem {

        private BibleRange mBibleRange;

        public VerseDetailListItem(BibleRange range){
            this.mBibleRange = range;
        }

        public BibleRange getBibleRange() {
            return this.mBibleRange;
        }
    }

    /**
     * Renders a ready-made HTML string in a WebView.
     */
    private class MacArthurNotesHolder extends RecyclerView.ViewHolder {

        private WebView                 mWebView;
        private MacArthurNotesListItem  mMacArthurNotesListItem;

        public MacArthurNotesHolder(View view) {
            super(view);
            mWebView = (WebView) view.findViewById(R.id.list_item_macarthur_notes_web_view);
        }

        public void bindItem(MacArthurNotesListItem listItem) {
            if (listItem == null) {
                return;
            }
            mMacArthurNotesListItem = listItem;

            // A new client is set on each bind, so link taps go to the adapter's link listener
            // even on a recycled WebView.
            mWebView.setWebViewClient(new MacArthurNotesManager.MacArthurNotesWebViewClient(mOnMacArthurLinkClickListener));
            // The base URL is the app's internal files directory, so relative paths in the HTML
            // resolve to files stored there. The content is loaded as UTF-8 text/html.
            mWebView.loadDataWithBaseURL("file:///data/data/com.garsabex.macarthurstudybible/files/", mMacArthurNotesListItem.getHTML(), "text/html", "UTF-8", null);
        }
    }

    /**
     * Holds a reference and the HTML for the notes page; the holder reads only the HTML.
     */
    public static class MacArthurNotesListItem extends BaseVerseDetailListItem {

        private BibleReference mBibleReference;
        private String         mHTML;

        public MacArthurNotesListItem(BibleReference bibleReference, String html){
            this.mBibleReference = bibleReference;
            this.mHTML           = html;
        }

        public BibleReference getBibleReference() {
            return this.mBibleReference;
        }

        public String getHTML() {
            return this.mHTML;
        }
    }

    /**
     * Marker row for the related-resources heading; it carries no data.
     */
    public static class RelatedResourcesTitleListItem extends BaseVerseDetailListItem {

    }

    /**
     * Only recolours the heading for night mode; the heading text comes from the layout.
     */
    private class RelatedResourcesTitleHolder extends RecyclerView.ViewHolder {

        private final TextView mTitleTextView;
        private RelatedResourcesTitleListItem mRelatedResourcesTitleListItem;

        public RelatedResourcesTitleHolder(View view) {
            super(view);
            mTitleTextView = (TextView) view.findViewById(R.id.related_resources_text_view);
        }

        public void bindItem(RelatedResourcesTitleListItem item) {
            if (item == null) {
                return;
            }
            mRelatedResourcesTitleListItem = item;
            mTitleTextView.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
        }
    }

    /**
     * Wraps one Resource shown in a related-resources row.
     */
    public static class RelatedResourceListItem extends BaseVerseDetailListItem {
        private Resource mResource;

        public RelatedResourceListItem(Resource resource){
            this.mResource = resource;
        }

        public Resource getResource() {
            return this.mResource;
        }
    }

    /**
     * The whole row is clickable, and a tap hands the bound resource to the related-resources
     * listener.
     */
    private class RelatedResourceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mCategoryTextView, mTitleTextView, mAuthorTextView, mDateTextView;
        private RelatedResourceListItem mRelatedResourceHolder;

        public RelatedResourceHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mCategoryTextView = (TextView) view.findViewById(R.id.resource_category_text_view);
            mTitleTextView    = (TextView) view.findViewById(R.id.resource_title_text_view);
            mAuthorTextView   = (TextView) view.findViewById(R.id.resource_author_text_view);
            mDateTextView     = (TextView) view.findViewById(R.id.resource_date_text_view);
        }

        /**
         * Requires a non-null item with a non-null resource; if either is null, this throws
         * NullPointerException.
         */
        public void bindItem(RelatedResourceListItem item) {
            mRelatedResourceHolder = item;

            String category = item.getResource().getCategory();
            // Category text is set only when it has two or more characters, with the first letter
            // upper-cased, so "sermon" becomes "Sermon". A null or one-character category leaves
            // the view's text unchanged.
            if (category != null && category.length() > 1) {
                category = category.substring(0, 1).toUpperCase() + category.substring(1);
                mCategoryTextView.setText(category);
            }

            Resource resource = item.getResource();

            mTitleTextView.setText(resource.getTitle());
            mAuthorTextView.setText(resource.getAuthor());

            // The date collapses with GONE when the resource reports no valid publish date, so it
            // takes no space.
            if (resource.isPublishDateValid()) {
                mDateTextView.setText(resource.getPublishDateFriendly());
                mDateTextView.setVisibility(View.VISIBLE);
            }else {
                mDateTextView.setVisibility(View.GONE);
            }

            // Only the author text follows night mode here.
            mAuthorTextView.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
        }

        @Override
        public void onClick(View view) {

            // Reports the resource with a fixed second argument of 0.
            if (mRelatedResourceHolder.getResource() != null && mRelatedResourcesListener != null) {
                mRelatedResourcesListener.onRelatedResourceResponse(mRelatedResourceHolder.getResource(), 0);
            }
        }
    }

    /**
     * Row model for the see-more footer. It is also the base class of the no-results and
     * no-connection rows, which is why getItemViewType checks those two first.
     */
    public static class SeeMoreRelatedResourcesListItem extends BaseVerseDetailListItem {

        private BibleReference mBibleReference;

        public SeeMoreRelatedResourcesListItem(BibleReference bibleReference){
            this.mBibleReference = bibleReference;
        }

        public BibleReference getBibleReference() {
            return this.mBibleReference;
        }
    }

    /**
     * Shows the see-more label in the accent colour. A tap asks the listener for more resources on
     * the stored reference and is skipped when that reference is null.
     */
    private class SeeMoreRelatedResourcesHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView                     mTitle;
        private SeeMoreRelatedResourcesListItem mSeeMoreRelatedResourcesListItem;


        public SeeMoreRelatedResourcesHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mTitle       = (TextView)    view.findViewById(R.id.list_item_related_resources_footer_title_text_view);
        }

        public void bindItem(SeeMoreRelatedResourcesListItem item) {
            if (item == null) {
                return;
            }
            mSeeMoreRelatedResourcesListItem = item;
            mTitle.setText(R.string.list_item_see_more_related_resources_title);
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        }

        @Override
        public void onClick(View view) {
            if (mSeeMoreRelatedResourcesListItem.getBibleReference() != null && mRelatedResourcesListener != null) {
                mRelatedResourcesListener.onSeeMoreRelatedResourcesResponse(mSeeMoreRelatedResourcesListItem.getBibleReference());
            }
        }
    }


    /**
     * A footer that reports no results but still offers see-more. It inherits the stored
     * reference, and its tap makes the same see-more call.
     */
    public static class NoRelatedResourcesListItem extends SeeMoreRelatedResourcesListItem {
        public NoRelatedResourcesListItem(BibleReference bibleReference){
            super(bibleReference);
        }
    }

    private class NoRelatedResourcesHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView                     mTitle, mSubTitle;
        private NoRelatedResourcesListItem mNoRelatedResourcesListItem;

        public NoRelatedResourcesHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mTitle       = (TextView)    view.findViewById(R.id.list_item_related_resources_footer_title_text_view);
            mSubTitle    = (TextView)    view.findViewById(R.id.list_item_related_resources_footer_sub_title_text_view);
        }

        /**
         * The title says no resources were found and the subtitle reuses the see-more string. In
         * night mode the title takes the accent colour, otherwise black.
         */
        public void bindItem(NoRelatedResourcesListItem item) {
            if (item == null) {
                return;
            }
            mNoRelatedResourcesListItem = item;
            mTitle.setText(R.string.list_item_no_related_resources_title);
            mSubTitle.setText(R.string.list_item_see_more_related_resources_title);
            mTitle.setVisibility(View.VISIBLE);
            mSubTitle.setVisibility(View.VISIBLE);
            mTitle.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.colorAccent : R.color.black));
            mSubTitle.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        }

        @Override
        public void onClick(View view) {
            if (mNoRelatedResourcesListItem.getBibleReference() != null && mRelatedResourcesListener != null) {
                mRelatedResourcesListener.onSeeMoreRelatedResourcesResponse(mNoRelatedResourcesListItem.getBibleReference());
            }
        }
    }

    /**
     * Footer with a spinner and a loading message; it handles no clicks.
     */
    private class LoadingRelatedResourcesHolder extends RecyclerView.ViewHolder {

        private ProgressBar mProgressBar;
        private TextView    mTitle;
        private LoadingRelatedResourcesListItem mLoadingRelatedResourcesListItem;

        public LoadingRelatedResourcesHolder(View view) {
            super(view);
            mProgressBar = (ProgressBar) view.findViewById(R.id.list_item_related_resources_footer_progress_bar);
            mTitle       = (TextView)    view.findViewById(R.id.list_item_related_resources_footer_title_text_view);
        }

        public void bindItem(LoadingRelatedResourcesListItem item) {
            if (item == null) {
                return;
            }
            mLoadingRelatedResourcesListItem = item;
            mTitle.setText(R.string.list_item_loading_related_resources_title);
            mProgressBar.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.colorAccent : R.color.black));
        }
    }

    /**
     * Same footer layout and behaviour as the related-resources loader, but with the notes-loading
     * message.
     */
    private class LoadingMacArthurResourcesHolder extends RecyclerView.ViewHolder {

        private ProgressBar mProgressBar;
        private TextView    mTitle;
        private LoadingMacArthurResourcesListItem mLoadingRelatedResourcesListItem;

        public LoadingMacArthurResourcesHolder(View view) {
            super(view);
            mProgressBar = (ProgressBar) view.findViewById(R.id.list_item_related_resources_footer_progress_bar);
            mTitle       = (TextView)    view.findViewById(R.id.list_item_related_resources_footer_title_text_view);
        }

        public void bindItem(LoadingMacArthurResourcesListItem item) {
            if (item == null) {
                return;
            }
            mLoadingRelatedResourcesListItem = item;
            mTitle.setText(R.string.macarthur_notes_loading_resource);
            mProgressBar.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.colorAccent : R.color.black));
        }
    }

    /**
     * Marker row with no data, matched by type only.
     */
    public static class LoadingRelatedResourcesListItem extends BaseVerseDetailListItem {

    }

    /**
     * Marker row with no data, matched by type only.
     */
    public static class LoadingMacArthurResourcesListItem extends BaseVerseDetailListItem {

    }

    /**
     * Row offering to fetch the notes page for a reference.
     */
    public static class GetMacArthurNotesListItem extends BaseVerseDetailListItem {

        private BibleReference mBibleReference;

        public GetMacArthurNotesListItem(BibleReference bibleReference){
            this.mBibleReference = bibleReference;
        }

        public BibleReference getBibleReference() {
            return this.mBibleReference;
        }
    }

    private class GetMacArthurNotesHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView                     mSubTitle;
        private GetMacArthurNotesListItem    mGetMacArthurNotesListItem;


        public GetMacArthurNotesHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mSubTitle       = (TextView)    view.findViewById(R.id.list_item_get_macarthur_notes_sub_title);
        }

        public void bindItem(GetMacArthurNotesListItem item) {
            if (item == null) {
                return;
            }
            mGetMacArthurNotesListItem = item;
            mSubTitle.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
        }

        @Override
        public void onClick(View view) {
            // The tap forwards the reference to the verse detail listener; nothing happens if
            // either one is null.
            if (mGetMacArthurNotesListItem.getBibleReference() != null && mVerseDetailListListener != null) {
                mVerseDetailListListener.onGetMacArthurNotes(mGetMacArthurNotesListItem.getBibleReference());
            }
        }
    }

    /**
     * Always built with a null reference. Its holder's tap does not read the reference and calls
     * onCheckOSInternetSettings instead of see-more.
     */
    public static class NoInternetConnectionListItem extends SeeMoreRelatedResourcesListItem {
        public NoInternetConnectionListItem(){
            super(null);
        }
    }

    private class NoInternetConnectionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView                     mTitle,mSubTitle;
        private NoInternetConnectionListItem mNoRelatedResourcesListItem;


        public NoInternetConnectionHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mTitle       = (TextView)    view.findViewById(R.id.list_item_related_resources_footer_title_text_view);
            mSubTitle    = (TextView)    view.findViewById(R.id.list_item_related_resources_footer_sub_title_text_view);
        }

        public void bindItem(NoInternetConnectionListItem item) {
            if (item == null) {
                return;
            }
            mNoRelatedResourcesListItem = item;
            mTitle.setText(R.string.list_item_no_internet_connection_title);
            mSubTitle.setText(R.string.list_item_fix_internet_connection_title);
            mTitle.setVisibility(View.VISIBLE);
            mSubTitle.setVisibility(View.VISIBLE);
            // Both lines take the accent colour in night mode and black otherwise.
            mTitle.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.colorAccent : R.color.black));
            mSubTitle.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.colorAccent : R.color.black));
        }

        @Override
        public void onClick(View view) {
            if (mRelatedResourcesListener != null) {
                mRelatedResourcesListener.onCheckOSInternetSettings();
            }
        }
    }

    /**
     * Callbacks for taps the adapter passes on: opening a user note, given its range and id, and
     * requesting the notes page for a reference.
     */
    public interface VerseDetailListListener {
        void onNoteClicked(BibleRange bibleRange, long noteId);
        void onGetMacArthurNotes(BibleReference bibleReference);
    }

}
