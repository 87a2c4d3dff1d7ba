package com.garsabex.macarthurstudybible;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.garsabex.macarthurstudybible.adapters.BibleVersionListAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.biblereader.util.AppUtil;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.controllers.MainMenuController;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.fragments.BibleVersionsFragment;
import com.garsabex.macarthurstudybible.fragments.DailyDevotionalFragment;
import com.garsabex.macarthurstudybible.fragments.MainMenuFragment;
import com.garsabex.macarthurstudybible.fragments.NoteDetailFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceFragment;
import com.garsabex.macarthurstudybible.fragments.TextSettingsFragment;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.helpers.HighlightHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.ui.AvenirMediumTextView;
import com.garsabex.macarthurstudybible.ui.TintableImageView;
import com.shehabic.droppy.DroppyMenuPopup;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

/**
 * Single host activity that owns the header toolbars, narration controls, drawer menu, snap-back
 * bar and background. It swaps fragments inside the container, and every header action routes to
 * the fragment found under its tag.
 */
public class MainActivity extends BaseFragmentActivity implements MainMenuFragment.MainMenuCallback, ToolbarListener, BibleResourcesFragment.OnFragmentInteractionListener, BibleReaderNavigationListener, BibleReaderFragment.BibleReaderListener, VerseSummaryListAdapter.VerseSummaryListListener, StudyResourceFragment.OnFragmentInteractionListener, SettingsTextEntryDialogFragment.SettingsTextEntryDialogListener, InAppPurchaseListener, StudyResourceListener, BibleVersionListAdapter.BibleVersionListAdapterListener, OnFeedLoadListener {

    // Layouts
    private LinearLayout mHeaderMasterLayout;
    private RelativeLayout mHeaderCenterLayout;
    private Toolbar mHeaderToolbar;
    private TintableImageView mHeaderBackButton;
    private View mHeaderMenuButton;
    private View mHeaderLibraryButton;
    private View mHeaderFontSettingsButton;
    private TintableImageView mHeaderVerseListenButton;
    private View mHeaderSearchButton;
    private TintableImageView mHeaderNoteActionButton;
    private LinearLayout mFooterMasterLayout;
    private FrameLayout mFragmentContainerLayout;
    private LinearLayout mSnapBackLayout;
    private LinearLayout mSubHeaderLayout;

    // Sub Header
    private ImageSwitcher mSubHeaderArrow;
    private TextView mSubHeaderLabel;

    // Header center layout data
    private TextSwitcher mHeaderTitleLabel;

    // Navigation drawer
    private DrawerLayout mDrawerLayout;
    /**
     * Only changes when the drawer moves between fully closed and at least partly open, which
     * keeps system bar updates to real transitions.
     */
    private boolean mIsDrawerCoveringSystemBars;

    /**
     * Null on tablets unless a menu fragment was restored into the container.
     */
    private MainMenuFragment mMainMenuFragment;

    // Snap Back
    private TextView mSnapBackTitleLabel;
    private TextView mSnapBackSubLabel;
    private ImageView mSnapBackCloseImage;
    private SnapBack mSnapBack;
    private Enums.SnapBackAction mSnapBackAction;

    // Sermon Narration Header
    private RelativeLayout mHeaderNarrationLayout;
    private TextView mHeaderNarrationTitleTextView;
    private ImageView mHeaderNarrationTrackingButton;
    private ImageButton mHeaderNarrationSpeedButton;
    private ImageButton mHeaderNarrationJumpBackButton;
    private ImageButton mHeaderNarrationPlayPauseButton;
    private ProgressBar mHeaderNarrationLoadingProgressBar;
    private ImageButton mHeaderNarrationJumpForwardButton;
    private ImageButton mHeaderNarrationStopButton;

    // Bible verse selection toolbar
    private TintableImageView mHeaderHighlightVerseButton;
    private View mHeaderAddVerseNoteButton;
    private View mHeaderCopyVerseButton;
    private View mHeaderVerseDetailsButton;
    private View mHeaderBookmarkVerseButton;
    private View mHeaderShareVerseButton;

    // Verse detail toolbar
    private TintableImageView mHeaderVerseDetailBookmarkButton;
    private TintableImageView mHeaderVerseDetailHighlightButton;
    private ImageView mHeaderVerseDetailNoteButton;
    private TintableImageView mHeaderVerseDetailShareButton;

    // Devotional Header
    private View mHeaderShareButton;

    // Search action button
    private TintableImageView mHeaderSearchActionButton;

    // Search header
    private EditText mHeaderSearchEditText;

    // Background Image
    private ImageSwitcher mBackgroundSwitcher;

    // Johns Notes Button
    private ImageButton mJohnsNotesButton;

    private MediaPlayerManager mMediaPlayerManager;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread.
     */
    private Handler mMediaPlayerHandler = new Handler();

    private DroppyMenuPopup mHighlighterDroppyMenuPopup;

    private DroppyMenuPopup mNarrationSpeedDroppyMenuPopup;

    private BibleTextHelper mBibleTextHelper;

    private String mMacArthurNotesPrice;

    private int mToolbarBaseHeight;

    private int mJohnsNotesBaseBottomMargin;

    /**
     * Stays enabled for the activity's whole life, so every system back gesture or key goes to
     * handleBackPressed instead of the default finish behaviour.
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            handleBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, mBackPressedCallback);

        // The screen stays on for as long as this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mMediaPlayerManager = MediaPlayerManager.getInstance();
        mBibleTextHelper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
        mMacArthurNotesPrice = getString(R.string.macarthur_notes_iap_price);

        mHeaderMasterLayout = findViewById(R.id.main_header_master_layout);
        mHeaderCenterLayout = findViewById(R.id.main_header_center_layout);
        mHeaderToolbar = findViewById(R.id.main_header_toolbar);
        mHeaderBackButton = findViewById(R.id.main_header_back_button);
        mHeaderMenuButton = findViewById(R.id.main_header_menu_button);
        mHeaderLibraryButton = findViewById(R.id.main_header_library_button);
        mHeaderFontSettingsButton = findViewById(R.id.main_header_font_settings_button);
        mHeaderVerseListenButton = findViewById(R.id.main_header_listen_verse_button);
        mHeaderSearchButton = findViewById(R.id.main_header_search_image_button);
        mHeaderNoteActionButton = findViewById(R.id.main_header_note_action_button);
        mHeaderHighlightVerseButton = findViewById(R.id.main_header_highlight_verse_button);
        mHeaderAddVerseNoteButton = findViewById(R.id.main_header_add_verse_note_button);
        mHeaderCopyVerseButton = findViewById(R.id.main_header_copy_verse_button);
        mHeaderVerseDetailsButton = findViewById(R.id.main_header_verse_details_button);
        mHeaderBookmarkVerseButton = findViewById(R.id.main_header_bookmark_verse_button);
        mHeaderShareVerseButton = findViewById(R.id.main_header_share_verse_button);
        mHeaderTitleLabel = findViewById(R.id.main_header_title_label);
        mHeaderSearchActionButton = findViewById(R.id.main_header_search_action_button);
        mHeaderShareButton = findViewById(R.id.main_header_share_button);
        mHeaderVerseDetailNoteButton = findViewById(R.id.main_header_verse_detail_note_button);
        mHeaderVerseDetailHighlightButton = findViewById(R.id.main_header_verse_detail_highlight_button);
        mHeaderVerseDetailBookmarkButton = findViewById(R.id.main_header_verse_detail_bookmark_button);
        mHeaderVerseDetailShareButton = findViewById(R.id.main_header_verse_detail_share_button);
        mSubHeaderLayout = findViewById(R.id.main_header_book_title_layout);
        mSubHeaderArrow = findViewById(R.id.main_book_title_arrow_image);
        mSubHeaderLabel = findViewById(R.id.main_header_book_title_label);
        mHeaderSearchEditText = findViewById(R.id.main_header_search_edit_text);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mBackgroundSwitcher = findViewById(R.id.main_background_switcher);
        mFragmentContainerLayout = findViewById(R.id.container);
        mJohnsNotesButton = findViewById(R.id.main_johns_notes);
        // Both base values are read from the layout before applySystemWindowInsets runs further
        // down.
        mToolbarBaseHeight = getResources().getDimensionPixelSize(R.dimen.global_toolbar_height);
        mJohnsNotesBaseBottomMargin = ((ViewGroup.MarginLayoutParams) mJohnsNotesButton.getLayoutParams()).bottomMargin;
        mFooterMasterLayout = findViewById(R.id.main_footer_master_layout);
        mSnapBackLayout = findViewById(R.id.main_snap_back_layout);
        mSnapBackTitleLabel = findViewById(R.id.main_snap_back_title);
        mSnapBackSubLabel = findViewById(R.id.main_snap_back_sub_title);
        mSnapBackCloseImage = findViewById(R.id.main_snap_back_close_image);
        mHeaderNarrationLayout = findViewById(R.id.main_header_sermon_narration_controls_layout);
        mHeaderNarrationTitleTextView = findViewById(R.id.main_header_sermon_narration_title_text_view);
        mHeaderNarrationTrackingButton = findViewById(R.id.main_header_narration_tracking_button);
        mHeaderNarrationSpeedButton = findViewById(R.id.main_header_sermon_narration_speed_button);
        mHeaderNarrationJumpBackButton = findViewById(R.id.main_header_sermon_narration_jump_back_button);
        mHeaderNarrationPlayPauseButton = findViewById(R.id.main_header_sermon_narration_play_pause_button);
        mHeaderNarrationLoadingProgressBar = findViewById(R.id.main_header_narration_loading_progress_bar);
        mHeaderNarrationJumpForwardButton = findViewById(R.id.main_header_sermon_narration_jump_forward_button);
        mHeaderNarrationStopButton = findViewById(R.id.main_header_sermon_narration_stop_button);

        // Navigation Drawer
        if ((MainMenuFragment) getSupportFragmentManager().findFragmentById(R.id.main_main_menu_fragment_container) == null) {
            if (!getResources().getBoolean(R.bool.isTablet)) {
                mMainMenuFragment = MainMenuFragment.newInstance(MainMenuController.instance.getMainMenuType());
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_main_menu_fragment_container, mMainMenuFragment);
                // commit throws IllegalStateException once the activity's state has been saved.
                // The fallback still applies the transaction, but it may be lost if the state is
                // later restored. Every commit in this class uses the same pattern.
                try {
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    transaction.commitAllowingStateLoss();
                }
            }
        } else {
            mMainMenuFragment = (MainMenuFragment) getSupportFragmentManager().findFragmentById(R.id.main_main_menu_fragment_container);
            // The restored instance keeps its old menu type, so it is synced to the controller's
            // current type.
            mMainMenuFragment.setMainMenuType(MainMenuController.instance.getMainMenuType());
        }

        // Setting the toolbar
        try {
            // If the toolbar cannot become the action bar, the exception is printed and the
            // activity runs without one.
            setSupportActionBar(mHeaderToolbar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both popups are built before the listeners that show them are attached.
        setupHighlightLongPressPopup();

        setupNarrationSpeedClickPopup();

        startBillingConnection();

        mHeaderTitleLabel.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                final AvenirMediumTextView tv = new AvenirMediumTextView(MainActivity.this);
                tv.setTextColor(getResources().getColor(R.color.med_grey));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.global_toolbar_title_text_size));
                tv.setGravity(Gravity.LEFT);
                return tv;
            }
        });

        mHeaderTitleLabel.setInAnimation(this, R.anim.anim_fade_in);
        mHeaderTitleLabel.setOutAnimation(this, R.anim.anim_fade_out);
        // Sets the first text without playing the fade animations.
        mHeaderTitleLabel.setCurrentText("");

        mHeaderSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search actions are ignored while the field is gone. An empty or whitespace-only
                // keyword clears the results with null and collapses the field.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && mHeaderSearchEditText.getVisibility() != View.GONE) {
                    final BibleResourcesFragment fragment = (BibleResourcesFragment) getSupportFragmentManager().findFragmentByTag("BIBLE_RESOURCES_FRAGMENT");
                    if (fragment != null) {
                        final String keyword = mHeaderSearchEditText.getText().toString().trim();
                        if (keyword.length() > 0) {
                            fragment.retrieveRelatedResourcesForKeyword(keyword);
                        } else {
                            fragment.retrieveRelatedResourcesForKeyword(null);
                            hideSearchEditText();
                        }
                    } else {
                        hideSearchEditText();
                    }

                    GeneralHelper.closeKeyboard(mHeaderSearchEditText);
                    // Returning true consumes the action, so the IME's default handling does not
                    // also run.
                    return true;
                }

                return false;
            }
        });

        mHeaderBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the back dispatcher, so the header arrow behaves like system back.
                onBackPressed();
            }
        });

        mHeaderSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Search Menu Button", 1L);

                // On tablets the search menu is pushed over main_master_layout as its own back
                // stack entry. On phones the shared drawer fragment is switched to search mode and
                // the drawer is opened.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    MainMenuController.instance.setMainMenuType(Enums.MainMenuType.SEARCH_AND_HISTORY);
                    final MainMenuFragment fragment = MainMenuFragment.newInstance(Enums.MainMenuType.SEARCH_AND_HISTORY);

                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl, R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
                    transaction.replace(R.id.main_master_layout, fragment, "MAIN_MENU_FRAGMENT");
                    transaction.addToBackStack("MAIN_MENU_FRAGMENT");
                    try {
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        transaction.commitAllowingStateLoss();
                    }
                } else {
                    // On phones without a menu fragment, the drawer still opens but its menu type
                    // is left unchanged.
                    if (mMainMenuFragment != null) {
                        MainMenuController.instance.setMainMenuType(Enums.MainMenuType.SEARCH_AND_HISTORY);
                        mMainMenuFragment.setMainMenuType(Enums.MainMenuType.SEARCH_AND_HISTORY);
                    }

                    openDrawer();
                }

            }
        });

        mHeaderMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Menu Button", 1L);

                // Clear the whole fragment back stack
                try {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is
                    // queued, and the tablet replace below is queued after it, so the menu lands
                    // on an empty stack.
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (getResources().getBoolean(R.bool.isTablet)) {
                    MainMenuController.instance.setMainMenuType(Enums.MainMenuType.MAIN_MENU);
                    // Only the tablet menu receives the reader's current location.
                    final MainMenuFragment fragment = MainMenuFragment.newInstance(Enums.MainMenuType.MAIN_MENU, getCurrentBibleReaderLocation());

                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl, R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
                    transaction.replace(R.id.main_master_layout, fragment, "MAIN_MENU_FRAGMENT");
                    transaction.addToBackStack("MAIN_MENU_FRAGMENT");
                    try {
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        transaction.commitAllowingStateLoss();
                    }
                } else {
                    openDrawer();
                }
            }
        });

        mHeaderSearchActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Search Button", 1L);

                // Toggles the search field. Opening it clears old text and swaps it in for the
                // title area; a second tap collapses it.
                if (mHeaderSearchEditText.getVisibility() != View.VISIBLE) {
                    mHeaderSearchEditText.setText("");
                    mHeaderCenterLayout.setVisibility(View.GONE);
                    mHeaderSearchEditText.setVisibility(View.VISIBLE);
                    mHeaderSearchEditText.requestFocus();
                    GeneralHelper.showKeyboard(mHeaderSearchEditText);
                } else {
                    hideSearchEditText();
                }
            }
        });

        mHeaderShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Share Button", 1L);

                final Fragment fragment = getSupportFragmentManager().findFragmentByTag("DEVOTIONAL_FRAGMENT");
                if (fragment != null && fragment instanceof DailyDevotionalFragment) {
                    ((DailyDevotionalFragment) fragment).shareDevotional();
                }
            }
        });

        mHeaderNoteActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Fragment fragment = getSupportFragmentManager().findFragmentByTag("NOTE_DETAIL_FRAGMENT");
                if (fragment != null && fragment instanceof NoteDetailFragment) {
                    // A true result is logged as an edit and false as a save.
                    if (((NoteDetailFragment) fragment).onNoteActionClicked()) {
                        AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Edit Note Button", 1L);
                    } else {
                        AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Save Note Button", 1L);
                    }
                }
            }
        });

        mHeaderCopyVerseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Copy Verse Button", 1L);

                // The range is read into a local before the toolbar is hidden and the reader's
                // selection is cleared. The clipboard text, toast and later steps all use this one
                // range.
                final BibleRange bibleRange = mBibleTextHelper != null ? mBibleTextHelper.getSelectedRange() : null;
                if (bibleRange != null) {
                    setToolbarVerseSelected(View.GONE);

                    // Falls back to this key when no Bible version has been chosen yet.
                    final String bibleVersionKey = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");

                    // Produces "<plain verse text>(<range>, <version abbreviation>)" with no space
                    // before the parenthesis. The share button builds the same string.
                    final StringBuilder clipboardTextBuilder = new StringBuilder();
                    clipboardTextBuilder.append(mBibleTextHelper.getVerseRangePlain(bibleRange));
                    clipboardTextBuilder.append('(');
                    clipboardTextBuilder.append(bibleRange.toString());
                    clipboardTextBuilder.append(", ");
                    clipboardTextBuilder.append(BibleVersionHelper.getBibleVersionAbbreviation(bibleVersionKey));
                    clipboardTextBuilder.append(')');

                    final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    final ClipData clip = ClipData.newPlainText(getString(R.string.toolbar_action_copied_verse_title), clipboardTextBuilder.toString());
                    clipboard.setPrimaryClip(clip);

                    final Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
                    if (fragment != null && fragment instanceof BibleReaderFragment) {
                        ((BibleReaderFragment) fragment).setSelectedRange(null);
                    }

                    // The copied range is formatted into the toast's description string.
                    Toast.makeText(MainActivity.this, String.format(getString(R.string.toolbar_action_copied_verse_description), bibleRange.toString()), Toast.LENGTH_LONG).show();
                }
            }
        });

        mHeaderVerseDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Verse Details Button", 1L);

                if (mBibleTextHelper != null && mBibleTextHelper.getSelectedRange() != null) {
                    setToolbarVerseSelected(View.GONE);
                    showVerseDetail(mBibleTextHelper.getSelectedRange());

                    final Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
                    if (fragment != null && fragment instanceof BibleReaderFragment) {
                        ((BibleReaderFragment) fragment).setSelectedRange(null);
                    }
                }
            }
        });

        mHeaderAddVerseNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Note Button", 1L);

                if (mBibleTextHelper != null && mBibleTextHelper.getSelectedRange() != null) {
                    final BibleRange selectedBibleRange = mBibleTextHelper.getSelectedRange();
                    setToolbarVerseSelected(View.GONE);

                    // Start add note fragment
                    final NoteDetailFragment fragment = NoteDetailFragment.newInstance(new BibleRange[]{selectedBibleRange}, selectedBibleRange, -1L);
                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
                    // replace removes the reader from the container, and the back stack entry
                    // re-adds it when the note is popped. commit is asynchronous, so the reader
                    // can still be found by tag just below.
                    transaction.replace(R.id.container, fragment, "NOTE_DETAIL_FRAGMENT");
                    transaction.addToBackStack("NOTE_DETAIL_FRAGMENT");
                    try {
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        transaction.commitAllowingStateLoss();
                    }

                    final Fragment bibleReaderFragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
                    if (bibleReaderFragment != null && bibleReaderFragment instanceof BibleReaderFragment) {
                        ((BibleReaderFragment) bibleReaderFragment).setSelectedRange(null);
                    }
                }
            }
        });

        // Long press opens the highlight colour popup. Returning true keeps the tap listener from
        // also firing.
        mHeaderHighlightVerseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mHighlighterDroppyMenuPopup.show();
                return true;
            }
        });

        mHeaderHighlightVerseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Highlight Button", 1L);

                if (mBibleTextHelper != null && mBibleTextHelper.getSelectedRange() != null) {
                    final BibleRange selectedBibleRange = mBibleTextHelper.getSelectedRange();
                    setToolbarVerseSelected(View.GONE);

                    // A highlighted range is un-highlighted and anything else is highlighted with
                    // the current colour. Both paths report through
                    // mSyncUserPassageCompletionListener.
                    if (!ESVDatabase.isHighlighted(selectedBibleRange)) {
                        ESVDatabase.addHighlight(MainActivity.this, selectedBibleRange, HighlightHelper.getCurrentHighlightColor(), mSyncUserPassageCompletionListener);
                    } else {
                        ESVDatabase.removeHighlightSmart(MainActivity.this, selectedBibleRange, mSyncUserPassageCompletionListener);
                    }

                    final Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
                    if (fragment != null && fragment instanceof BibleReaderFragment) {
                        ((BibleReaderFragment) fragment).setSelectedRange(null);
                    }
                }
            }
        });

        mHeaderBookmarkVerseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Bookmark Button", 1L);

                if (mBibleTextHelper != null && mBibleTextHelper.getSelectedRange() != null) {
                    final BibleRange selectedBibleRange = mBibleTextHelper.getSelectedRange();
                    setToolbarVerseSelected(View.GONE);

                    // Same toggle as highlighting, with a toast for each direction.
                    if (!ESVDatabase.isFavorite(selectedBibleRange)) {
                        ESVDatabase.addFavorite(MainActivity.this, selectedBibleRange, mSyncUserPassageCompletionListener);
                        AppUtil.showToast(MainActivity.this, getString(R.string.verse_detail_bookmark_added_toast));
                    } else {
                        ESVDatabase.removeFavorite(MainActivity.this, selectedBibleRange, mSyncUserPassageCompletionListener);
                        AppUtil.showToast(MainActivity.this, getString(R.string.verse_detail_bookmark_removed_toast));
                    }

                    final Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
                    if (fragment != null && fragment instanceof BibleReaderFragment) {
                        ((BibleReaderFragment) fragment).setSelectedRange(null);
                    }
                }
            }
        });

        mHeaderShareVerseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Share Button", 1L);

                if (mBibleTextHelper != null && mBibleTextHelper.getSelectedRange() != null) {
                    final BibleRange selectedBibleRange = mBibleTextHelper.getSelectedRange();
                    setToolbarVerseSelected(View.GONE);

                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_SUBJECT, selectedBibleRange.toString());
                    final String bibleVersionKey = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");

                    final StringBuilder verseShareBuilder = new StringBuilder();
                    verseShareBuilder.append(mBibleTextHelper.getVerseRangePlain(selectedBibleRange));
                    verseShareBuilder.append('(');
                    verseShareBuilder.append(selectedBibleRange.toString());
                    verseShareBuilder.append(", ");
                    verseShareBuilder.append(BibleVersionHelper.getBibleVersionAbbreviation(bibleVersionKey));
                    verseShareBuilder.append(')');

                    share.putExtra(Intent.EXTRA_TEXT, verseShareBuilder.toString());
                    share.setType("text/plain");
                    startActivity(Intent.createChooser(share, getString(R.string.verse_detail_share_bible_text_title)));

                    final Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
                    if (fragment != null && fragment instanceof BibleReaderFragment) {
                        ((BibleReaderFragment) fragment).setSelectedRange(null);
                    }
                }
            }
        });

        // The view stays visible for the first layout pass and is hidden right after it. Removing
        // the listener inside the callback makes this run exactly once.
        mHeaderNarrationLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mHeaderNarrationLayout.setVisibility(View.GONE);

                mHeaderNarrationLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Same one-shot pattern as the narration header: the view is laid out once, then hidden.
        mSubHeaderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSubHeaderLayout.setVisibility(View.GONE);

                mSubHeaderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mHeaderNarrationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Study Resource Detail Button", 1L);

                // With no resource loaded the header tap does nothing.
                if (mMediaPlayerManager.getCurrentResource() == null) {
                    return;
                }

                // Reopens the detail view of the resource that is playing.
                onRelatedResourceResponse(mMediaPlayerManager.getCurrentResource(), 0);
            }
        });

        mHeaderNarrationTrackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Toggle Bible Tracking Button", 1L);

                final BibleReference bibleReference = getNarrationToolbarTrackingReference();
                if (bibleReference != null) {
                    final Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
                    if (fragment != null && fragment instanceof BibleReaderFragment) {
                        ((BibleReaderFragment) fragment).locateNarration(bibleReference);
                    }
                }
            }
        });

        // The speed control is only offered from API 23 on; below that the button is hidden and
        // gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Speed index to icon: 0 = 0.75x, 1 = 1x, 2 = 1.25x, 3 = 1.5x, 4 = 2x. Any other value
            // leaves the layout's default icon.
            switch (mMediaPlayerManager.getNarrationSpeed()) {
                case 0:
                    mHeaderNarrationSpeedButton.setImageResource(R.drawable.ic_audio_speed_0_75x);
                    break;
                case 1:
                    mHeaderNarrationSpeedButton.setImageResource(R.drawable.ic_audio_speed_1x);
                    break;
                case 2:
                    mHeaderNarrationSpeedButton.setImageResource(R.drawable.ic_audio_speed_1_25x);
                    break;
                case 3:
                    mHeaderNarrationSpeedButton.setImageResource(R.drawable.ic_audio_speed_1_5x);
                    break;
                case 4:
                    mHeaderNarrationSpeedButton.setImageResource(R.drawable.ic_audio_speed_2x);
                    break;
            }

            mHeaderNarrationSpeedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Narration Speed Study Resource Button", 1L);

                    mNarrationSpeedDroppyMenuPopup.show();
                }
            });
        } else {
            mHeaderNarrationSpeedButton.setVisibility(View.GONE);
        }

        mHeaderNarrationJumpBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing while paused. A loaded study resource takes priority, and seeks by
                // time; otherwise a Bible reference steps back one verse.
                if (mMediaPlayerManager.isPlaying()) {
                    if (mMediaPlayerManager.getCurrentResource() != null) {
                        AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Rewind Study Resource Button", 1L);

                        int currentPositionMillis = mMediaPlayerManager.getCurrentPositionMillis();

                        // Jump back 15 seconds
                        currentPositionMillis = currentPositionMillis - 15000;
                        // The seek never goes below zero. Example: at 9000 ms, 9000 - 15000 =
                        // -6000, which seeks to 0.
                        if (currentPositionMillis < 0) {
                            currentPositionMillis = 0;
                        }

                        mMediaPlayerManager.seekToPositionMillis(currentPositionMillis);
                    } else if (mMediaPlayerManager.getCurrentBibleReference() != null) {
                        AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Previous Verse Narration Button", 1L);

                        mMediaPlayerManager.narratePreviousVerse();
                    }
                }
            }
        });

        mHeaderNarrationPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String actionLabel = null;
                final Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
                if (fragment != null && fragment instanceof BibleReaderFragment) {
                    ((BibleReaderFragment) fragment).toggleNarrationButtonState();
                }

                if (mMediaPlayerManager.isPlaying()) {
                    mMediaPlayerManager.pause();

                    // Callbacks are removed before each post, so at most one copy of
                    // mMediaPlayerRunnable is ever queued. On pause nothing is re-posted, so the
                    // updates stop.
                    mMediaPlayerHandler.removeCallbacks(mMediaPlayerRunnable);

                    if (mMediaPlayerManager.getCurrentResource() != null) {
                        actionLabel = "Pause Study Resource Button";
                    } else if (mMediaPlayerManager.getCurrentBibleReference() != null) {
                        actionLabel = "Pause Narration Button";
                    }
                } else {
                    mMediaPlayerManager.play();

                    mMediaPlayerHandler.removeCallbacks(mMediaPlayerRunnable);
                    mMediaPlayerHandler.post(mMediaPlayerRunnable);

                    if (mMediaPlayerManager.getCurrentResource() != null) {
                        actionLabel = "Play Study Resource Button";
                    } else if (mMediaPlayerManager.getCurrentBibleReference() != null) {
                        actionLabel = "Play Narration Button";
                    }
                }

                AnalyticsHelper.sendEvent("App Toolbar", "Touch", actionLabel, 1L);
            }
        });

        mHeaderNarrationJumpForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaPlayerManager.isPlaying()) {
                    if (mMediaPlayerManager.getCurrentResource() != null) {
                        AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Fast Forward Study Resource Button", 1L);

                        int currentPositionMillis = mMediaPlayerManager.getCurrentPositionMillis();
                        final int durationMillis = mMediaPlayerManager.getDurationMillis();

                        // Jump forward 15 seconds
                        currentPositionMillis = currentPositionMillis + 15000;
                        // The seek never goes past the end. Example: at 50000 ms with a duration
                        // of 60000, 50000 + 15000 = 65000, which seeks to 60000.
                        if (currentPositionMillis > durationMillis) {
                            currentPositionMillis = durationMillis;
                        }

                        mMediaPlayerManager.seekToPositionMillis(currentPositionMillis);
                    } else if (mMediaPlayerManager.getCurrentBibleReference() != null) {
                        AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Next Verse Narration Button", 1L);

                        mMediaPlayerManager.narrateNextVerse();
                    }
                }
            }
        });

        mHeaderNarrationStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Stop Study Resource Button", 1L);

                disableNarration();
            }
        });

        mJohnsNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden on every tap, whichever of the two paths follows.
                mJohnsNotesButton.setVisibility(View.INVISIBLE);

                // Start the notes fragment:
                final User currentUser = AppState.getInstance(MainActivity.this).getCurrentUser();
                // A missing user counts as unpaid and is sent to the purchase screen.
                if (currentUser != null && currentUser.isPaidUser()) {
                    AnalyticsHelper.sendEvent("App Toolbar", "Touch", "John's Notes Button", 1L);

                    showMacArthurNotesFragment(getCurrentBibleReaderLocation(), null, null, 0);
                } else {
                    AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Get John's Notes Button", 1L);

                    showMacArthurNotesIapFragment(getCurrentBibleReaderLocation());
                }
            }
        });

        mHeaderLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Bible Picker Button", 1L);

                // The font-settings and Bible-versions panels are never open together. Opening one
                // pops the other first.
                if (getSupportFragmentManager().findFragmentByTag("FONT_SETTINGS_FRAGMENT") != null) {
                    try {
                        getSupportFragmentManager().popBackStack("FONT_SETTINGS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_VERSIONS_FRAGMENT");
                // Tapping again while the panel is shown closes it. A fragment that is found but
                // not added is re-added as the same instance rather than recreated.
                if (fragment != null && fragment.isAdded()) {
                    try {
                        getSupportFragmentManager().popBackStack("BIBLE_VERSIONS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (fragment == null) {
                        fragment = BibleVersionsFragment.newInstance();
                    }

                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb, R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt);
                    // add rather than replace keeps the reader in the container underneath the
                    // panel.
                    transaction.add(R.id.container, fragment, "BIBLE_VERSIONS_FRAGMENT");
                    transaction.addToBackStack("BIBLE_VERSIONS_FRAGMENT");

                    try {
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        transaction.commitAllowingStateLoss();
                    }
                }
            }
        });

        mHeaderFontSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Font Settings Button", 1L);

                if (getSupportFragmentManager().findFragmentByTag("BIBLE_VERSIONS_FRAGMENT") != null) {
                    try {
                        getSupportFragmentManager().popBackStack("BIBLE_VERSIONS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Fragment fragment = getSupportFragmentManager().findFragmentByTag("FONT_SETTINGS_FRAGMENT");
                // Works like the library button: a second tap closes the panel, and an existing
                // instance is reused.
                if (fragment != null && fragment.isAdded()) {
                    try {
                        getSupportFragmentManager().popBackStack("FONT_SETTINGS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (fragment == null) {
                        fragment = TextSettingsFragment.newInstance();
                    }

                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb, R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt);
                    transaction.add(R.id.container, fragment, "FONT_SETTINGS_FRAGMENT");
                    transaction.addToBackStack("FONT_SETTINGS_FRAGMENT");
                    try {
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        transaction.commitAllowingStateLoss();
                    }
                }
            }
        });

        mHeaderVerseListenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Bible Narration Button", 1L);

                final String bibleKey = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);
                // Narration is offered only for these three version keys. An unset key (null)
                // matches none of them and takes this branch.
                if (!TextUtils.equals(bibleKey, "ESV Bible English") && !TextUtils.equals(bibleKey, "NASB English") && !TextUtils.equals(bibleKey, "King James Version")) {
                    MessageHelper.showNeutralMessage(MainActivity.this, "");
                } else {
                    // Acts as a toggle. A reference with a non-zero narration state counts as
                    // narration in progress and is stopped; otherwise a new narration is offered.
                    if (mMediaPlayerManager.getCurrentBibleReference() != null && mMediaPlayerManager.getNarrationState() != 0) {
                        disableNarration();
                    } else {
                        // Narration needs a connection, so without one only an alert is shown and
                        // nothing starts.
                        if (!GeneralHelper.isNetworkAvailable()) {
                            MessageHelper.showNeutralMessage(MainActivity.this, R.string.alert_no_internet_connection);
                        } else {
                            MessageHelper.showYNMessage(MainActivity.this, getString(R.string.alert_title_begin_bible_narration), getString(R.string.alert_begin_bible_narration), getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    startBibleNarration();
                                }
                            }, getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        });

        // A transparent scrim leaves the content behind the open drawer undimmed.
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.transparent));
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The system bars are updated only when the drawer crosses between fully closed
                // and any visible offset, not on every slide frame.
                final boolean shouldCover = slideOffset > 0;
                if (mIsDrawerCoveringSystemBars != shouldCover) {
                    mIsDrawerCoveringSystemBars = shouldCover;
                    updateSystemBarAppearance();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                mIsDrawerCoveringSystemBars = false;
                updateSystemBarAppearance();

                // Closing the drawer resets the menu to MAIN_MENU. A search opened with the search
                // button therefore does not carry over to the next menu-button open.
                if (mMainMenuFragment != null) {
                    mMainMenuFragment.setMainMenuType(Enums.MainMenuType.MAIN_MENU);
                    MainMenuController.instance.setMainMenuType(Enums.MainMenuType.MAIN_MENU);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                mIsDrawerCoveringSystemBars = true;
                updateSystemBarAppearance();

                // The search field takes focus only when the drawer was opened in search mode.
                if (mMainMenuFragment != null && mMainMenuFragment.getMainMenuType() == Enums.MainMenuType.SEARCH_AND_HISTORY) {
                    mMainMenuFragment.requestSearchEditTextFocus();
                }
            }
        });

        mBackgroundSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                final ImageView imageView = new ImageView(MainActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });

        mBackgroundSwitcher.setInAnimation(this, R.anim.anim_fade_in);
        mBackgroundSwitcher.setOutAnimation(this, R.anim.anim_fade_out);
        // The background starts as plain white until another image is switched in.
        mBackgroundSwitcher.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        applySystemWindowInsets();

        mBibleTextHelper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
        try {
            // A RuntimeException while opening the text connection is only printed, and setup
            // continues.
            mBibleTextHelper.openConnection();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        mSubHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Book Browser Button", 1L);

                final BibleReference bibleReference = getCurrentBibleReaderLocation();

                final Intent intent = new Intent(MainActivity.this, BookBrowserViewPagerActivity.class);
                intent.putExtra("PARAMS_BIBLE_REFERENCE", bibleReference);

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, mSubHeaderLayout, "sub_toolbar");
                // Request code 2 marks this result as coming from the book browser. The shared
                // element name "sub_toolbar" pairs the sub header with the browser's own view.
                startActivityForResult(intent, 2, options.toBundle());
                // Slides the browser up from the bottom and leaves this activity's exit without
                // animation.
                overridePendingTransition(R.anim.anim_slide_enter_btt, 0);
            }
        });

        // The arrow swaps images with 180-degree rotations instead of the default switch.
        mSubHeaderArrow.setInAnimation(this, R.anim.anim_rotate_180_in);
        mSubHeaderArrow.setOutAnimation(this, R.anim.anim_rotate_180_out);

        mSubHeaderArrow.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final TintableImageView imageView = new TintableImageView(MainActivity.this);
                imageView.setLayoutParams(layoutParams);
                imageView.setColorFilter(getResources().getColorStateList(R.color.general_selector_color_book_title_arrow_accent));
                return imageView;
            }
        });

        mSnapBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // READ clears the whole back stack before snapping back, while RETURN keeps it.
                // Other actions do nothing.
                switch (mSnapBackAction) {
                    case READ:
                        try {
                            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        snapBack(false);
                        break;

                    case RETURN:
                        snapBack(true);
                        break;

                    default:
                        break;
                }
            }
        });

        mSnapBackCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping mSnapBack discards the pending return point, and the options menu is
                // then rebuilt.
                mSnapBack = null;
                invalidateOptionsMenu();
            }
        });

        // A reader fragment restored after recreation is kept as it is. A new one is only created
        // when none exists under this tag, and it becomes the base of an empty back stack.
        if (getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT") == null) {
            // Clear any leftover back stack before adding the reader
            try {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final BibleReaderFragment reader = BibleReaderFragment.newInstance();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, reader, "BIBLE_READER_FRAGMENT");

            try {
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
                transaction.commitAllowingStateLoss();
            }
        }

        // Rate app
        AppRate.with(this)
                .setInstallDays(7)
                .setLaunchTimes(10)
                .setRemindInterval(5)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
        // Runs last so the launch intent takes the same path as intents delivered later. By this
        // point the views, listeners and reader fragment it may depend on are already in place.
        onNewIntent(getIntent());
    }

}
