package com.garsabex.macarthurstudybible;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.garsabex.macarthurstudybible.adapters.BibleVersionListAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.fragments.MainMenuFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceFragment;
import com.garsabex.macarthurstudybible.helpers.HighlightHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.garsabex.macarthurstudybible.ui.TintableImageView;
import com.shehabic.droppy.DroppyMenuCustomItem;
import com.shehabic.droppy.DroppyMenuItemInterface;
import com.shehabic.droppy.DroppyMenuPopup;

public class MainActivity extends BaseFragmentActivity implements MainMenuFragment.MainMenuCallback,
                                                                  ToolbarListener,
                                                                  BibleResourcesFragment.OnFragmentInteractionListener,
                                                                  BibleReaderNavigationListener,
                                                                  BibleReaderFragment.BibleReaderListener,
                                                                    VerseSummaryListAdapter.VerseSummaryListListener,
                                                                    StudyResourceFragment.OnFragmentInteractionListener,
                                                                 SettingsTextEntryDialogFragment.SettingsTextEntryDialogListener,
                                                                InAppPurchaseListener, StudyResourceListener, BibleVersionListAdapter.BibleVersionListAdapterListener, OnFeedLoadListener {
    private DrawerLayout mDrawerLayout;
    private LinearLayout mSubHeaderLayout;
    private RelativeLayout mHeaderCenterLayout;
    private ImageSwitcher mSubHeaderArrow;
    private TextSwitcher mHeaderTitleLabel;
    private TintableImageView mHeaderBackButton;
    private TintableImageView mHeaderVerseDetailBookmarkButton;
    private TintableImageView mHeaderVerseDetailHighlightButton;
    private TintableImageView mHeaderVerseDetailShareButton;
    private ImageView mHeaderVerseDetailNoteButton;
    private View mHeaderVerseDetailsButton;
    private View mHeaderAddVerseNoteButton;
    private View mHeaderCopyVerseButton;
    private TintableImageView mHeaderHighlightVerseButton;
    private View mHeaderBookmarkVerseButton;
    private View mHeaderShareVerseButton;
    private TintableImageView mHeaderNoteActionButton;
    private View mHeaderSearchButton;
    private TintableImageView mHeaderSearchActionButton;
    private View mHeaderLibraryButton;
    private View mHeaderFontSettingsButton;
    private TintableImageView mHeaderVerseListenButton;
    private EditText mHeaderSearchEditText;
    private DroppyMenuPopup mHighlighterDroppyMenuPopup;
    private DroppyMenuPopup mNarrationSpeedDroppyMenuPopup;
    private MediaPlayerManager mMediaPlayerManager;
    private ImageButton mHeaderNarrationSpeedButton;
    private ImageView mHeaderNarrationTrackingButton;
    private BibleReference mNarrationToolbarBibleReference;
    private boolean mShouldShowNarrationToolbarTracker;
    private View mHeaderMenuButton;
    private View mHeaderShareButton;
    private Toolbar mHeaderToolbar;
    private ImageButton mJohnsNotesButton;
    private BibleTextHelper mBibleTextHelper;

    private void setupHighlightLongPressPopup() {
        final DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(this, mHeaderHighlightVerseButton);

        // The popup is not opened by a normal tap on the highlight button; it must be shown
        // explicitly.
        droppyBuilder.triggerOnAnchorClick(false);


        // The order of these items must match the index-to-color mapping in the click callback
        // below (0 yellow, 1 blue, 2 green, 3 red, 4 purple, 5 orange). Reordering one without the
        // other saves the wrong color.
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_yellow_night, R.drawable.ic_menu_highlight_yellow));

        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_blue_night, R.drawable.ic_menu_highlight_blue));
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_green_night, R.drawable.ic_menu_highlight_green));
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_red_night, R.drawable.ic_menu_highlight_red));
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_purple_night, R.drawable.ic_menu_highlight_purple));
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_orange_night, R.drawable.ic_menu_highlight_orange));

        // Set callback for menu item clicks
        droppyBuilder.setOnClick((view, i) -> {
            // An index outside 0 to 5 leaves this null, so the stored color is kept and any
            // selected range is still highlighted with that earlier color.
            String selectedColor = null;
            if (i == 0) //yellow
                selectedColor = "yellow";
            else if (i == 1) //blue
                selectedColor = "blue";
            else if (i == 2) // green
                selectedColor = "green";
            else if (i == 3) // red
                selectedColor = "red";
            else if (i == 4) // purple
                selectedColor = "purple";
            else if (i == 5) // orange
                selectedColor = "orange";

            // save the selected highlight color
            if (selectedColor != null)
                HighlightHelper.setCurrentHighlightColor(selectedColor);

            // save highlight if any verse range is selected
            if (mBibleTextHelper != null && mBibleTextHelper.getSelectedRange() != null) {
                // The range is copied out before the toolbar is hidden and before the reader's
                // selection is cleared at the end of this callback.
                BibleRange bibleRange = new BibleRange(mBibleTextHelper.getSelectedRange().getBeginning(), mBibleTextHelper.getSelectedRange().getEnd());
                setToolbarVerseSelected(View.GONE);

                // Update database
                if (!ESVDatabase.isHighlighted(bibleRange))
                    ESVDatabase.addHighlight(this, bibleRange, HighlightHelper.getCurrentHighlightColor(), mSyncUserPassageCompletionListener);
                else { // Replace the current highlight with currently selected color
                    ESVDatabase.replaceHighlight(this, bibleRange, HighlightHelper.getCurrentHighlightColor(), mSyncUserPassageCompletionListener);
                }

                // Clear the verse selection in the reader
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
                if (fragment != null && fragment instanceof BibleReaderFragment) {
                    ((BibleReaderFragment)fragment).setSelectedRange(null);
                }
            }
        });


        mHighlighterDroppyMenuPopup = droppyBuilder.build();
    }

    /**
     * The icon is fixed from the night reading mode when the item is created, so the popup shows
     * the mode that was active when it was built until it is built again.
     */
    private DroppyMenuItemInterface createHighlighterMenuItem(int nightReadingModeIconId, int dayReadingModeIconId) {
        final ImageView testCustomView = new ImageView(this);
        final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.global_toolbar_icon_layout_margin),
                        getResources().getDimensionPixelSize(R.dimen.global_toolbar_icon_layout_margin));

        testCustomView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        testCustomView.setLayoutParams(layoutParams);
        testCustomView.setImageResource(SettingsHelper.getSettingNightReadingMode() ? nightReadingModeIconId : dayReadingModeIconId);
        return new DroppyMenuCustomItem(testCustomView).setClickable(true);
    }

    private void setupNarrationSpeedClickPopup() {
        final DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(this, mHeaderNarrationSpeedButton);

        droppyBuilder.triggerOnAnchorClick(false);

        // The same icon is passed for both modes, so these items look the same in night and day
        // reading. Their order must match the indexes in the click callback below.
        droppyBuilder.addMenuItem(createNarrationSpeedMenuItem(R.drawable.ic_audio_speed_0_75x, R.drawable.ic_audio_speed_0_75x));

        droppyBuilder.addMenuItem(createNarrationSpeedMenuItem(R.drawable.ic_audio_speed_1x, R.drawable.ic_audio_speed_1x));
        droppyBuilder.addMenuItem(createNarrationSpeedMenuItem(R.drawable.ic_audio_speed_1_25x, R.drawable.ic_audio_speed_1_25x));
        droppyBuilder.addMenuItem(createNarrationSpeedMenuItem(R.drawable.ic_audio_speed_1_5x, R.drawable.ic_audio_speed_1_5x));
        droppyBuilder.addMenuItem(createNarrationSpeedMenuItem(R.drawable.ic_audio_speed_2x, R.drawable.ic_audio_speed_2x));


        // Set callback for menu item clicks
        droppyBuilder.setOnClick((view, i) -> {
            // setNarrationSpeed takes the menu index, not a multiplier: 0 is 0.75x, 1 is 1x, 2 is
            // 1.25x, 3 is 1.5x, 4 is 2x. The speed button icon is changed to match.
            if (i == 0) {//0.75x
                //set the selected narration speed
                mMediaPlayerManager.setNarrationSpeed(0);
                mHeaderNarrationSpeedButton.setImageResource(R.drawable.ic_audio_speed_0_75x);
            } else if (i == 1) { //1.0x
                //set the selected narration speed
                mMediaPlayerManager.setNarrationSpeed(1);
                mHeaderNarrationSpeedButton.setImageResource(R.drawable.ic_audio_speed_1x);
            } else if (i == 2) { // 1.25x
                //set the selected narration speed
                mMediaPlayerManager.setNarrationSpeed(2);
                mHeaderNarrationSpeedButton.setImageResource(R.drawable.ic_audio_speed_1_25x);
            } else if (i == 3) {//1.5x
                //set the selected narration speed
                mMediaPlayerManager.setNarrationSpeed(3);
                mHeaderNarrationSpeedButton.setImageResource(R.drawable.ic_audio_speed_1_5x);
            } else if (i == 4) {//2.0x
                //set the selected narration speed
                mMediaPlayerManager.setNarrationSpeed(4);
                mHeaderNarrationSpeedButton.setImageResource(R.drawable.ic_audio_speed_2x);
            }
        });


        mNarrationSpeedDroppyMenuPopup = droppyBuilder.build();
    }

    private DroppyMenuItemInterface createNarrationSpeedMenuItem(int nightReadingModeIconId, int dayReadingModeIconId) {
        final ImageView testCustomView = new ImageView(this);
        final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.global_toolbar_icon_layout_margin),
                        getResources().getDimensionPixelSize(R.dimen.global_toolbar_icon_layout_margin));

        testCustomView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        testCustomView.setLayoutParams(layoutParams);
        testCustomView.setImageResource(SettingsHelper.getSettingNightReadingMode() ? nightReadingModeIconId : dayReadingModeIconId);
        return new DroppyMenuCustomItem(testCustomView).setClickable(true);
    }

    public ImageView getVerseDetailNoteButton() { return mHeaderVerseDetailNoteButton; }

    public TintableImageView getVerseDetailHighlightButton() { return mHeaderVerseDetailHighlightButton; }

    public TintableImageView getVerseDetailBookmarkButton() { return mHeaderVerseDetailBookmarkButton; }

    public TintableImageView getVerseDetailShareButton() { return mHeaderVerseDetailShareButton; }

    /*
       Is the ESV Bible selected
     */
    private boolean isEsvSelectedBible() {
        // With no stored selection the ESV is assumed. Any other stored name, even with different
        // case or spacing, counts as not ESV.
        String selectedBible = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
        return selectedBible.equals("ESV Bible English");
    }

    /*
        Gets the current Bible Reference for the Narration tracker button
     */
    private BibleReference getNarrationToolbarTrackingReference() {
        // A reference given earlier takes priority over the player's current one. The result is
        // null when neither is available.
        if (mNarrationToolbarBibleReference != null)
            return mNarrationToolbarBibleReference;
        else if (mMediaPlayerManager != null)
            return mMediaPlayerManager.getCurrentBibleReference();
        else
            return null;
    }

    /*
        Updates the narration toolbar tracker with the specified Bible Reference
     */
    private void updateNarrationToolbarTracker(BibleReference bibleReference) {
        // Before the tracker button exists this does nothing, and the reference is not stored
        // either.
        if (mHeaderNarrationTrackingButton == null)
            return;

        // A null reference keeps the one stored before; it never clears it.
        if (bibleReference != null) {
            mNarrationToolbarBibleReference = bibleReference;
        }

        // INVISIBLE rather than GONE keeps the button's space in the toolbar, so the other items
        // do not shift when it toggles.
        if (mShouldShowNarrationToolbarTracker && isEsvSelectedBible()) {
            mHeaderNarrationTrackingButton.setVisibility(View.VISIBLE);
        }
        else {
            mHeaderNarrationTrackingButton.setVisibility(View.INVISIBLE);
        }
    }

    /*
       Updates the narration toolbar tracker using previous user specified Bible Reference if any
    */
    public void updateNarrationToolbarTracker() {
        // This passes the stored reference back in, so in effect it only refreshes the button's
        // visibility.
        updateNarrationToolbarTracker(getNarrationToolbarTrackingReference());
    }

    @Override
    public void setTitle(String title) {
        // A blank or whitespace-only title clears the label and leaves the search buttons alone.
        // Any other title hides them. The toolbar's own title is always blanked, so only the
        // switcher shows text.
        if (title != null && !title.trim().equals("")) {
            mHeaderTitleLabel.setText(title);
            setToolbarSearch(View.GONE);
        } else {
            mHeaderTitleLabel.setText("");
        }
        mHeaderToolbar.setTitle("");
    }

    @Override
    public void setTitle(int stringResourceId) {
        // Ids of zero or below are treated as no title.
        if (stringResourceId <= 0) {
            mHeaderTitleLabel.setText("");
        } else {
            mHeaderTitleLabel.setText(getString(stringResourceId));
            setToolbarSearch(View.GONE);
        }
        mHeaderToolbar.setTitle("");
    }

    @Override
    public void setToolbarBack(int visibility, int backIconImageResourceId) {
        // An id of zero or below falls back to the default back arrow.
        mHeaderBackButton.setImageResource(backIconImageResourceId > 0 ? backIconImageResourceId : R.drawable.ic_menu_arrow_back);
        mHeaderBackButton.setVisibility(visibility);
    }

    @Override
    public void setToolbarMenu(int visibility) {
        // The drawer lock mode is only changed on phones. On tablets the lock mode is never
        // touched here. Showing the menu hides the note, verse-selected and verse-detail buttons.
        // Hiding it closes the drawer and, on phones, locks it closed.
        if (visibility == View.VISIBLE) {
            if (!getResources().getBoolean(R.bool.isTablet))
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            setToolbarNote(View.GONE, -1, false);
            setToolbarVerseSelected(View.GONE);
            setToolbarVerseDetail(View.GONE);
        } else {
            closeDrawer();
            if (!getResources().getBoolean(R.bool.isTablet))
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // This early return only skips setVisibility; the drawer handling above has already run.
        if (mHeaderMenuButton.getVisibility() == visibility)
            return; // Already set to visibility
        mHeaderMenuButton.setVisibility(visibility);
    }

    @Override
    public void setToolbarSearch(int visibility) {
        if (visibility == View.VISIBLE) {
            if (!getResources().getBoolean(R.bool.isTablet))
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            setToolbarNote(View.GONE, -1, false);
            setToolbarVerseSelected(View.GONE);
        } else {
            closeDrawer();
            if (!getResources().getBoolean(R.bool.isTablet))
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // setTitle("") takes the blank branch, which does not call back into this method, so the
        // two never recurse. A non-blank setTitle hides these buttons again.
        if (visibility == View.VISIBLE) {
            setTitle("");
        }
        mHeaderSearchButton.setVisibility(visibility);
        mHeaderLibraryButton.setVisibility(visibility);
        mHeaderFontSettingsButton.setVisibility(visibility);
        mHeaderVerseListenButton.setVisibility(visibility);
        mJohnsNotesButton.setVisibility(visibility);
    }

    @Override
    public void setToolbarSearchAction(int visibility) {
        // The center title is put back only when the action is hidden. The search text field is
        // hidden in both cases.
        if (visibility != View.VISIBLE)
            mHeaderCenterLayout.setVisibility(View.VISIBLE);
        mHeaderSearchActionButton.setVisibility(visibility);
        mHeaderSearchEditText.setVisibility(View.GONE);
    }

    @Override
    public void setToolbarSearchTerm(String term) {
        // A null or blank term leaves the toolbar as it is.
        if (term != null && !term.trim().equals("")) {
            mHeaderCenterLayout.setVisibility(View.GONE);
            mHeaderSearchEditText.setVisibility(View.VISIBLE);
            mHeaderSearchEditText.setText(term);
        }
    }

    @Override
    public void setToolbarNote(int visibility, int saveOrUpdateIconResourceId, boolean enableSaveOrUpdate) {
        // Only showing cascades into the other setters. Hiding calls nothing else, which stops
        // setToolbarMenu, setToolbarNote and setToolbarVerseSelected from calling each other in a
        // loop.
        if (visibility == View.VISIBLE) {
            setToolbarMenu(View.GONE);
            setToolbarVerseSelected(View.GONE);
            setToolbarVerseDetail(View.GONE);
        }
        // Callers pass -1 to keep the current icon.
        if (saveOrUpdateIconResourceId > 0)
            mHeaderNoteActionButton.setImageResource(saveOrUpdateIconResourceId);
        mHeaderNoteActionButton.setVisibility(visibility);
        mHeaderNoteActionButton.setEnabled(enableSaveOrUpdate);
    }

    @Override
    public void setToolbarVerseSelected(int visibility) {
        if (visibility == View.VISIBLE) {
            setToolbarMenu(View.GONE);
            setToolbarNote(View.GONE, -1, false);
            setToolbarVerseDetail(View.GONE);
            // Bring the toolbars into view
            showToolbars();
        }

        // update the highlight icon
        switch (HighlightHelper.getCurrentHighlightColor()) {
            case "yellow": {
                mHeaderHighlightVerseButton.setImageResource(
                        SettingsHelper.getSettingNightReadingMode() ? R.drawable.ic_menu_highlight_yellow_night : R.drawable.ic_menu_highlight_yellow);
            }
            break;
            case "blue": {
                mHeaderHighlightVerseButton.setImageResource(
                        SettingsHelper.getSettingNightReadingMode() ? R.drawable.ic_menu_highlight_blue_night : R.drawable.ic_menu_highlight_blue);
            }
            break;
            case "green": {
                mHeaderHighlightVerseButton.setImageResource(
                        SettingsHelper.getSettingNightReadingMode() ? R.drawable.ic_menu_highlight_green_night : R.drawable.ic_menu_highlight_green);
            }
            break;
            case "red": {
                mHeaderHighlightVerseButton.setImageResource(
                        SettingsHelper.getSettingNightReadingMode() ? R.drawable.ic_menu_highlight_red_night : R.drawable.ic_menu_highlight_red);
            }
            break;
            case "orange": {
                mHeaderHighlightVerseButton.setImageResource(
                        SettingsHelper.getSettingNightReadingMode() ? R.drawable.ic_menu_highlight_orange_night : R.drawable.ic_menu_highlight_orange);
            }
            break;
            case "purple": {
                mHeaderHighlightVerseButton.setImageResource(
                        SettingsHelper.getSettingNightReadingMode() ? R.drawable.ic_menu_highlight_purple_night : R.drawable.ic_menu_highlight_purple);
            }
            break;
        }

        mHeaderCopyVerseButton.setVisibility(visibility);
        mHeaderVerseDetailsButton.setVisibility(visibility);
        mHeaderAddVerseNoteButton.setVisibility(visibility);
        mHeaderHighlightVerseButton.setVisibility(visibility);
        // Bookmark and share appear in this set only on tablets. On phones they are always GONE.
        if (getResources().getBoolean(R.bool.isTablet)) {
            mHeaderBookmarkVerseButton.setVisibility(visibility);
            mHeaderShareVerseButton.setVisibility(visibility);
        } else {
            mHeaderBookmarkVerseButton.setVisibility(View.GONE);
            mHeaderShareVerseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setToolbarVerseDetail(int visibility) {
        // Each verse detail view is skipped when it is null.
        if (mHeaderVerseDetailNoteButton != null)
            mHeaderVerseDetailNoteButton.setVisibility(visibility);
        if (mHeaderVerseDetailHighlightButton != null) {
            mHeaderVerseDetailHighlightButton.setVisibility(visibility);
            // Hiding resets the background to transparent, so a colored background does not carry
            // over to the next time the button is shown.
            if (visibility == View.GONE)
                mHeaderVerseDetailHighlightButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        if (mHeaderVerseDetailBookmarkButton != null) {
            mHeaderVerseDetailBookmarkButton.setVisibility(visibility);
            if (visibility == View.GONE)
                mHeaderVerseDetailBookmarkButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        if (mHeaderVerseDetailShareButton != null)
            mHeaderVerseDetailShareButton.setVisibility(visibility);
        if (mSubHeaderArrow != null)
            mSubHeaderArrow.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (mSubHeaderLayout != null)
            mSubHeaderLayout.setClickable(visibility == View.GONE);
    }

    @Override
    public void setShareButtonVisibility(int visibility) {
        mHeaderShareButton.setVisibility(visibility);
    }

    @Override
    public void clearToolbarNavigation() {
        if (mHeaderToolbar != null) {
            // Both the icon and the listener are removed, so the navigation area neither shows nor
            // responds.
            mHeaderToolbar.setNavigationIcon(null);
            mHeaderToolbar.setNavigationOnClickListener(null);
        }
    }

}
