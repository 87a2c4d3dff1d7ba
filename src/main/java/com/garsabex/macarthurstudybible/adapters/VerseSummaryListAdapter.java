/*
 * Shows a mixed RecyclerView list of verse summaries, user notes, section headings and "see more"
 * rows, built from a caller-owned list of item objects that all extend one empty base class.
 * getItemViewType maps each item's runtime class to an integer type. onCreateViewHolder inflates
 * the layout and holder for that type, and onBindViewHolder pairs holder and item by instanceof
 * checks before calling that holder's bindItem. Holders are inner classes, so they read the
 * adapter's context, flags, text helper and listeners directly. Taps leave through two callbacks:
 * a navigation listener that opens a Bible location, and a list listener for verse, note and
 * see-more taps.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.util.AppUtil;
import com.garsabex.macarthurstudybible.biblereader.util.ColorUtil;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.helpers.HighlightHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;

import java.util.List;

public class VerseSummaryListAdapter extends RecyclerView.Adapter {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; each code
     * selects one layout and one holder class.
     */
    private final static int ITEM_TYPE_SECTION_TITLE = 0;
    private final static int ITEM_TYPE_VERSE_SUMMARY = 1;
    private final static int ITEM_TYPE_SEE_MORE = 2;
    private final static int ITEM_TYPE_USER_PASSAGE_SECTION_TITLE = 3;
    private final static int ITEM_TYPE_USER_NOTE = 4;

    private Context mContext;
    /**
     * Kept by reference rather than copied, so getItemCount and binding read the caller's list as
     * it is now. A caller that changes the list must also call the matching notify method.
     */
    private List<BaseVerseSummaryListItem> mListItems;
    private BibleReaderNavigationListener mBibleReaderNavCallback;
    private VerseSummaryListListener mVerseSummaryListListener;
    private LinearLayoutManager mLayoutManager;

    private boolean mShowBookTitle;
    /**
     * Checked only in the holder constructors. When false, verse, note and see-more rows are
     * created with no click listener at all.
     */
    private boolean mEnableClickListeners;
    private int mLastAnimationBeginningPosition = -1;
    private int mLastAnimationEndPosition = -1;
    private BibleTextHelper mBibleTextHelper;
    /**
     * Starts false and is never set in this class. Because it is protected, only subclasses or
     * same-package code can switch on the day and night colours of user passage section titles.
     */
    protected boolean mIsNightModeAllowed = false;

    public VerseSummaryListAdapter(Context context, List<BaseVerseSummaryListItem> items, BibleReaderNavigationListener bibleReaderNavCallback, VerseSummaryListListener verseSummaryListListener, LinearLayoutManager layoutManager, boolean showBookTitle, boolean enableClickListeners) {
        mContext = context;
        mListItems = items;
        mBibleReaderNavCallback = bibleReaderNavCallback;
        mVerseSummaryListListener = verseSummaryListListener;
        mLayoutManager = layoutManager;
        mShowBookTitle = showBookTitle;
        mEnableClickListeners = enableClickListeners;
        // The formatter setting is read once here, so every verse description uses the helper that
        // matched the setting in force when the adapter was built.
        mBibleTextHelper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unknown view types fall through to null, including the -1 that getItemViewType returns
        // for an unrecognised item.
        switch (viewType) {
            case ITEM_TYPE_SECTION_TITLE:
                View sectionTitleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_section_title, parent, false);
                return new SectionTitleHolder(sectionTitleView);
            case ITEM_TYPE_VERSE_SUMMARY:
                View verseSummaryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_verse_summary, parent, false);
                return new VerseSummaryHolder(verseSummaryView);
            case ITEM_TYPE_SEE_MORE:
                View seeMoreView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_see_more, parent, false);
                return new SeeMoreHolder(seeMoreView);
            case ITEM_TYPE_USER_PASSAGE_SECTION_TITLE:
                View userPassageSectionTitleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_passages_section_title, parent, false);
                return new UserPassageSectionTitleHolder(userPassageSectionTitleView);
            case ITEM_TYPE_USER_NOTE:
                // Notes reuse the verse summary layout because UserNoteHolder extends
                // VerseSummaryHolder and looks up the same view ids.
                View userNotesView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_verse_summary, parent, false);
                return new UserNoteHolder(userNotesView);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // When holder and item don't match any branch, nothing is bound and a recycled view keeps
        // its previous content.
        BaseVerseSummaryListItem item = mListItems.get(position);

        // The note test must come before the verse-summary test. UserNoteHolder is a
        // VerseSummaryHolder and UserNoteListItem is a VerseSummaryListItem, so the later branch
        // would also match a note and show verse text instead of the note.
        if (viewHolder instanceof UserNoteHolder && item instanceof UserNoteListItem) {
            final UserNoteHolder userNoteHolder = (UserNoteHolder) viewHolder;
            UserNoteListItem itemToBind = (UserNoteListItem)item;
            // The cast makes the call resolve to UserNoteHolder's own bindItem overload, which
            // takes a different parameter type and does not override the parent's.
            userNoteHolder.bindItem(itemToBind);
        } else if (viewHolder instanceof SectionTitleHolder && item instanceof SectionTitleItem) {
            final SectionTitleHolder sectionTitleHolder = (SectionTitleHolder) viewHolder;
            SectionTitleItem itemToBind = (SectionTitleItem)item;
            sectionTitleHolder.bindItem(itemToBind);
        } else if (viewHolder instanceof SeeMoreHolder && item instanceof SeeMoreItem) {
            final SeeMoreHolder seeMoreHolder = (SeeMoreHolder) viewHolder;
            SeeMoreItem itemToBind = (SeeMoreItem)item;
            seeMoreHolder.bindItem(itemToBind);
        } else if (viewHolder instanceof VerseSummaryHolder && item instanceof VerseSummaryListItem) {
            final VerseSummaryHolder verseSummaryHolder = (VerseSummaryHolder) viewHolder;
            VerseSummaryListItem itemToBind = (VerseSummaryListItem)item;
            verseSummaryHolder.bindItem(itemToBind);
        } else if (viewHolder instanceof UserPassageSectionTitleHolder && item instanceof UserPassageSectionTitleItem) {
            final UserPassageSectionTitleHolder userPassageSectionTitleHolder = (UserPassageSectionTitleHolder) viewHolder;
            UserPassageSectionTitleItem itemToBind = (UserPassageSectionTitleItem)item;
            userPassageSectionTitleHolder.bindItem(itemToBind);
        }
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        BaseVerseSummaryListItem item = mListItems.get(position);

        // The subclass is tested first for the same reason as in onBindViewHolder; otherwise a
        // UserNoteListItem would report ITEM_TYPE_VERSE_SUMMARY.
        if (item instanceof UserNoteListItem) {
            return ITEM_TYPE_USER_NOTE;
        } else if (item instanceof SectionTitleItem) {
            return ITEM_TYPE_SECTION_TITLE;
        } else if (item instanceof SeeMoreItem) {
            return ITEM_TYPE_SEE_MORE;
        } else if (item instanceof VerseSummaryListItem) {
            return ITEM_TYPE_VERSE_SUMMARY;
        } else if (item instanceof UserPassageSectionTitleItem) {
            return ITEM_TYPE_USER_PASSAGE_SECTION_TITLE;
        }

        // Items of any other class yield -1, which onCreateViewHolder answers with null.
        return -1;
    }

    /**
     * Puts both animation markers back to -1, the value they start with.
     */
    public void clearLastAnimatedPositions() {
        mLastAnimationEndPosition = -1;
        mLastAnimationBeginningPosition = -1;
    }

    /**
     * The flag is read only while binding, so rows already on screen keep their old title format
     * until they are rebound.
     */
    public void setShowBookTitle(boolean showBookTitle) {
        this.mShowBookTitle = showBookTitle;
    }

    // Item animation is currently disabled
    private void animateView(View viewToAnimate, int position) {
    }

    /**
     * Header row whose text and colour come straight from a SectionTitleItem; it registers no
     * click listener.
     */
    private class SectionTitleHolder extends RecyclerView.ViewHolder {
        private TextView mSectionTitleTextView;
        private LinearLayout mSectionTitleLayout;
        private SectionTitleItem mSectionTitleListItem;

        public SectionTitleHolder(View itemView) {
            super(itemView);
            mSectionTitleLayout = (LinearLayout)itemView.findViewById(R.id.search_menu_list_item_section_title_layout);
            mSectionTitleTextView = (TextView)itemView.findViewById(R.id.search_menu_list_item_section_title);
        }

        public void bindItem(SectionTitleItem item) {
            if (item == null) {
                return;
            }
            mSectionTitleListItem = item;
            mSectionTitleTextView.setText(mSectionTitleListItem.getTitle());
            // The stored value goes to setTextColor unchanged, so it must be a resolved colour
            // int, not a resource id.
            mSectionTitleTextView.setTextColor(mSectionTitleListItem.getTextColor());

            animateView(mSectionTitleLayout, getAdapterPosition());
        }
    }

    /**
     * Row that asks the list listener to load more results for one section. The listener is
     * attached once in the constructor and stays with the holder across rebinds.
     */
    private class SeeMoreHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTestamentTitleTextView;
        private LinearLayout mSeeMoreLayout;
        private SeeMoreItem mSeeMoreListItem;

        public SeeMoreHolder(View itemView) {
            super(itemView);
            mSeeMoreLayout = (LinearLayout)itemView.findViewById(R.id.search_menu_list_item_see_more_layout);
            mTestamentTitleTextView = (TextView)itemView.findViewById(R.id.search_menu_list_item_see_more);

            if (mEnableClickListeners) {
                itemView.setOnClickListener(this);
            }
        }

        public void bindItem(SeeMoreItem item) {
            if (item == null) {
                return;
            }
            mSeeMoreListItem = item;
            // The label is always the fixed string resource; the item's title is kept only to
            // identify the section on click.
            mTestamentTitleTextView.setText(R.string.search_menu_list_item_see_more_title);

            animateView(mSeeMoreLayout, getAdapterPosition());
        }

        @Override
        public void onClick(View v) {
            GeneralHelper.closeKeyboard(v);
            // A null title or a missing listener makes the tap do nothing beyond closing the
            // keyboard.
            if (mSeeMoreListItem.getTitle() != null && mVerseSummaryListListener != null) {
                mLastAnimationBeginningPosition = -1;
                // The end marker is set to the row just above this one, so a see-more row at
                // adapter position 12 stores 11.
                mLastAnimationEndPosition = getAdapterPosition() - 1;
                mVerseSummaryListListener.onSeeMoreListItemClicked(mSeeMoreListItem.getTitle());
            }
        }
    }

    /**
     * Row for one verse range: the title shows the range reference and the body shows plain verse
     * text from the adapter's BibleTextHelper. The view fields are protected so UserNoteHolder can
     * fill the same views.
     */
    private class VerseSummaryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected LinearLayout mVerseSummaryLayout;
        protected TextView mVerseSummaryTitleTextView;
        protected TextView mVerseSummaryDescriptionTextView;
        protected TextView mVerseSummaryDateTextView;
        protected ImageView mHighlightColorImageView;

        private VerseSummaryListItem mVerseSummaryListItem;

        public VerseSummaryHolder(View itemView) {
            super(itemView);
            mVerseSummaryLayout = (LinearLayout)itemView.findViewById(R.id.search_menu_list_item_verse_summary_layout);
            mVerseSummaryTitleTextView = (TextView)itemView.findViewById(R.id.search_menu_list_item_verse_summary_title);
            mVerseSummaryDescriptionTextView = (TextView)itemView.findViewById(R.id.search_menu_list_item_verse_summary_description);
            mVerseSummaryDateTextView = (TextView)itemView.findViewById(R.id.search_menu_list_item_verse_summary_date);
            mHighlightColorImageView = (ImageView) itemView.findViewById(R.id.search_menu_list_item_verse_summary_highlight_color);

            if (mEnableClickListeners) {
                itemView.setOnClickListener(this);
            }
        }

        public void bindItem(VerseSummaryListItem item) {
            if (item == null) {
                return;
            }

            // Tags the layout with its holder so the holder can be recovered from the view alone.
            mVerseSummaryLayout.setTag(this);

            mVerseSummaryListItem = item;
            mVerseSummaryTitleTextView.setText(mVerseSummaryListItem.getBibleRange().toString(mShowBookTitle));
            mVerseSummaryDescriptionTextView.setText(mBibleTextHelper.getVerseRangePlain(mVerseSummaryListItem.getBibleRange()));

            // Colours depend on the item's theme and on the night reading setting, which is read
            // at bind time. A null theme matches neither branch, so the text keeps the colours
            // left by the layout or by the previous bind.
            if (mVerseSummaryListItem.getTheme() == VerseSummaryListItem.VerseSummaryListItemTheme.LIGHT) {
                mVerseSummaryTitleTextView.setTextColor(mContext.getResources().getColor(R.color.white));
                mVerseSummaryDescriptionTextView.setTextColor(mContext.getResources().getColor(R.color.white));
                mVerseSummaryDateTextView.setTextColor(mContext.getResources().getColor(R.color.white));
            } else if (mVerseSummaryListItem.getTheme() == VerseSummaryListItem.VerseSummaryListItemTheme.DARK) {
                if (SettingsHelper.getSettingNightReadingMode()) {
                    mVerseSummaryTitleTextView.setTextColor(mContext.getResources().getColor(R.color.lt_grey3));
                    mVerseSummaryDescriptionTextView.setTextColor(mContext.getResources().getColor(R.color.white2));
                    mVerseSummaryDateTextView.setTextColor(mContext.getResources().getColor(R.color.lt_grey3));
                } else {
                    mVerseSummaryTitleTextView.setTextColor(mContext.getResources().getColor(R.color.black));
                    mVerseSummaryDescriptionTextView.setTextColor(mContext.getResources().getColor(R.color.black));
                    mVerseSummaryDateTextView.setTextColor(mContext.getResources().getColor(R.color.black));
                }
            }

            // The date string is read with the AppUtil UTC web-service format and shown as a
            // friendly time. With no date the view is made INVISIBLE, which keeps its space in the
            // layout.
            if (mVerseSummaryListItem.getDate() != null) {
                mVerseSummaryDateTextView.setText(AppUtil.getFriendlyTimeStringWithTime(mVerseSummaryListItem.getDate(), AppUtil.dfWebServiceDateUTC));
                mVerseSummaryDateTextView.setVisibility(View.VISIBLE);
            } else {
                mVerseSummaryDateTextView.setVisibility(View.INVISIBLE);
            }

            // TextUtils.isEmpty treats null and "" alike, and either one hides the colour marker
            // with GONE. Otherwise HighlightHelper maps the stored string to a colour, ColorUtil
            // resolves it, and the result is applied as a tint.
            if (!TextUtils.isEmpty(mVerseSummaryListItem.getHighlightColor())) {
                mHighlightColorImageView.setColorFilter(ColorUtil.getResource(HighlightHelper.getHighlightColor(mVerseSummaryListItem.getHighlightColor())));
                mHighlightColorImageView.setVisibility(View.VISIBLE);
            } else {
                mHighlightColorImageView.setVisibility(View.GONE);
            }

            animateView(mVerseSummaryLayout, getAdapterPosition());
        }

        @Override
        public void onClick(View v) {
            // Closing the keyboard comes first, so a tap from a search screen also dismisses the
            // input.
            GeneralHelper.closeKeyboard(v);

            // The two callbacks are guarded separately and run in this order. Navigation opens
            // only the first verse of the range, then the list listener receives the whole range;
            // a tap before any bind finds a null item and skips both.
            if (mBibleReaderNavCallback != null && mVerseSummaryListItem != null && mVerseSummaryListItem.getBibleRange() != null) {
                mBibleReaderNavCallback.onShowBibleLocation(mVerseSummaryListItem.getBibleRange().getBeginning(),null);
            }

            if (mVerseSummaryListListener != null && mVerseSummaryListItem != null && mVerseSummaryListItem.getBibleRange() != null) {
                mVerseSummaryListListener.onVerseSummaryClicked(mVerseSummaryListItem.getBibleRange());
            }
        }
    }

    /**
     * Note row built on the verse summary layout. The parent constructor registers this object as
     * the click listener, so this class's onClick override handles note taps and they never
     * trigger Bible navigation.
     */
    private class UserNoteHolder extends VerseSummaryHolder implements View.OnClickListener {
        private UserNoteListItem mUserNoteListItem;

        public UserNoteHolder(View itemView) {
            super(itemView);
        }

        /**
         * Overloads the parent's bindItem rather than overriding it. The highlight colour view is
         * never touched here.
         */
        public void bindItem(UserNoteListItem item) {
            if (item == null) {
                return;
            }

            mVerseSummaryLayout.setTag(this);

            mUserNoteListItem = item;
            mVerseSummaryTitleTextView.setText(mUserNoteListItem.getBibleRange().toString(mShowBookTitle));
            // The description shows the user's note text instead of verse text.
            mVerseSummaryDescriptionTextView.setText(mUserNoteListItem.getNoteContent());

            if (mUserNoteListItem.getTheme() == VerseSummaryListItem.VerseSummaryListItemTheme.LIGHT) {
                mVerseSummaryTitleTextView.setTextColor(mContext.getResources().getColor(R.color.white));
                mVerseSummaryDescriptionTextView.setTextColor(mContext.getResources().getColor(R.color.white));
            } else if (mUserNoteListItem.getTheme() == VerseSummaryListItem.VerseSummaryListItemTheme.DARK) {
                // Only the DARK branch recolours the date view; under LIGHT the date keeps its
                // earlier colour.
                if (SettingsHelper.getSettingNightReadingMode()) {
                    mVerseSummaryTitleTextView.setTextColor(mContext.getResources().getColor(R.color.lt_grey3));
                    mVerseSummaryDescriptionTextView.setTextColor(mContext.getResources().getColor(R.color.white2));
                    mVerseSummaryDateTextView.setTextColor(mContext.getResources().getColor(R.color.lt_grey3));
                } else {
                    mVerseSummaryTitleTextView.setTextColor(mContext.getResources().getColor(R.color.black));
                    mVerseSummaryDescriptionTextView.setTextColor(mContext.getResources().getColor(R.color.black));
                    mVerseSummaryDateTextView.setTextColor(mContext.getResources().getColor(R.color.black));
                }
            }

            // Unlike verse rows, a missing date uses GONE, so the date line takes up no space.
            if (mUserNoteListItem.getDate() != null) {
                mVerseSummaryDateTextView.setText(AppUtil.getFriendlyTimeStringWithTime(mUserNoteListItem.getDate(), AppUtil.dfWebServiceDateUTC));
                mVerseSummaryDateTextView.setVisibility(View.VISIBLE);
            } else {
                mVerseSummaryDateTextView.setVisibility(View.GONE);
            }

            animateView(mVerseSummaryLayout, getAdapterPosition());
        }

        @Override
        public void onClick(View v) {
            GeneralHelper.closeKeyboard(v);

            if (mVerseSummaryListListener != null && mUserNoteListItem != null) {
                // The int local ID widens to the listener's long note-id parameter.
                mVerseSummaryListListener.onUserNoteClicked(mUserNoteListItem.getBibleRange(), mUserNoteListItem.getLocalID());
            }
        }
    }

    /**
     * Heading row for user passages. It applies day or night colours only when mIsNightModeAllowed
     * is set; otherwise it keeps the colours from its layout.
     */
    private class UserPassageSectionTitleHolder extends RecyclerView.ViewHolder {
        private TextView mUserPassageSectionTitleTextView;
        private LinearLayout mUserPassageSectionTitleLayout;
        private UserPassageSectionTitleItem mUserPassageSectionTitleListItem;
        private String mTitle;

        public UserPassageSectionTitleHolder(View itemView) {
            super(itemView);
            mUserPassageSectionTitleLayout = (LinearLayout)itemView.findViewById(R.id.user_passages_list_item_section_title_layout);
            mUserPassageSectionTitleTextView = (TextView)itemView.findViewById(R.id.user_passages_list_item_section_title);
        }

        public void bindItem(UserPassageSectionTitleItem item) {
            if (item == null) {
                return;
            }
            mUserPassageSectionTitleListItem = item;
            mTitle = mUserPassageSectionTitleListItem.getTitle();
            mUserPassageSectionTitleTextView.setText(mTitle);

            if (mIsNightModeAllowed) {
                // The night setting is read on every bind, so a change appears only on rows bound
                // after it.
                if (SettingsHelper.getSettingNightReadingMode()) {
                    mUserPassageSectionTitleLayout.setBackgroundColor(mContext.getResources().getColor(R.color.dk_grey3));
                    mUserPassageSectionTitleTextView.setTextColor(mContext.getResources().getColor(R.color.lt_grey2));
                } else {
                    mUserPassageSectionTitleLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white2));
                    mUserPassageSectionTitleTextView.setTextColor(mContext.getResources().getColor(R.color.black));
                }
            }

            animateView(mUserPassageSectionTitleLayout, getAdapterPosition());
        }
    }

    /**
     * Callbacks for list taps. The listener itself may be null, because every call site in the
     * adapter checks it first.
     */
    public interface VerseSummaryListListener {
        void onVerseSummaryClicked(BibleRange bibleRange);
        void onUserNoteClicked(BibleRange bibleRange, long noteId);
        void onSeeMoreListItemClicked(String title);
    }

    /**
     * Empty base type; the adapter tells rows apart only by each item's runtime subclass.
     */
    public abstract static class BaseVerseSummaryListItem {

    }

    /**
     * Heading with caller-supplied text and a colour int used directly as the text colour.
     */
    public static class SectionTitleItem extends BaseVerseSummaryListItem {
        private String mTitle;
        private int mTextColor;
        public SectionTitleItem(String title, int textColor) {
            mTitle = title;
            mTextColor = textColor;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getTextColor() {
            return mTextColor;
        }
    }

    /**
     * Carries the section title that is handed back to onSeeMoreListItemClicked.
     */
    public static class SeeMoreItem extends BaseVerseSummaryListItem {
        private String mTitle;

        public SeeMoreItem(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Data for one verse row. The two-argument constructor leaves the local ID at 0 and the date
     * and highlight colour null, so the bound row hides both the date and the colour marker.
     */
    public static class VerseSummaryListItem extends BaseVerseSummaryListItem {
        private VerseSummaryListItemTheme mTheme;
        private BibleRange mBibleRange;
        private int mLocalID;
        private String mDate;
        private String mHighlightColor;

        /**
         * LIGHT gives white text; DARK gives black text, or the night-mode colours when night
         * reading is on.
         */
        public enum VerseSummaryListItemTheme {
            LIGHT, DARK
        }

        public VerseSummaryListItem(BibleRange bibleRange, VerseSummaryListItemTheme theme) {
            mBibleRange = bibleRange;
            mTheme = theme;
        }

        public VerseSummaryListItem(BibleRange bibleRange, VerseSummaryListItemTheme theme, int localID, String date) {
            mBibleRange = bibleRange;
            mTheme = theme;
            mLocalID = localID;
            mDate = date;
        }

        public VerseSummaryListItem(BibleRange bibleRange, VerseSummaryListItemTheme theme, int localID, String date, String sHighlightColor) {
            mBibleRange = bibleRange;
            mTheme = theme;
            mLocalID = localID;
            mDate = date;
            mHighlightColor = sHighlightColor;
        }

        public BibleRange getBibleRange() {
            return mBibleRange;
        }

        public VerseSummaryListItemTheme getTheme() {
            return mTheme;
        }

        public int getLocalID() {
            return mLocalID;
        }

        public String getDate() {
            return mDate;
        }

        public String getHighlightColor() {
            return mHighlightColor;
        }
    }

    /**
     * Uses the four-argument parent constructor, so a note's highlight colour is always null.
     */
    public static class UserNoteListItem extends VerseSummaryListItem {
        private String mNoteContent;

        public UserNoteListItem (BibleRange bibleRange, VerseSummaryListItemTheme theme, int localID, String date, String noteContent) {
            super(bibleRange, theme, localID, date);
            mNoteContent = noteContent;
        }

        public String getNoteContent() {
            return mNoteContent;
        }
    }

    /**
     * Title for a user passage heading, shown as is by UserPassageSectionTitleHolder.
     */
    public static class UserPassageSectionTitleItem extends BaseVerseSummaryListItem {
        private String mTitle;

        public UserPassageSectionTitleItem(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }
}
