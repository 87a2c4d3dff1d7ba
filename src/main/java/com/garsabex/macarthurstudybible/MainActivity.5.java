package com.garsabex.macarthurstudybible;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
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
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.fragments.LoginFragment;
import com.garsabex.macarthurstudybible.fragments.MainMenuFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceFragment;
import com.garsabex.macarthurstudybible.fragments.VerseDetailFragment;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.models.snap_back.MacArthurNoteSnapBack;
import com.garsabex.macarthurstudybible.models.snap_back.ResourceDetailSnapBack;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.models.snap_back.StudyResourceSnapBack;
import com.garsabex.macarthurstudybible.models.snap_back.VerseDetailSnapBack;

// Provides the shared main activity host for reading & resources.
public class MainActivity extends BaseFragmentActivity implements MainMenuFragment.MainMenuCallback,
        ToolbarListener, BibleResourcesFragment.OnFragmentInteractionListener, BibleReaderNavigationListener, BibleReaderFragment.BibleReaderListener,
        VerseSummaryListAdapter.VerseSummaryListListener, StudyResourceFragment.OnFragmentInteractionListener,
        SettingsTextEntryDialogFragment.SettingsTextEntryDialogListener, InAppPurchaseListener,
        StudyResourceListener, BibleVersionListAdapter.BibleVersionListAdapterListener,
        OnFeedLoadListener {

    // UI Elements
    private DrawerLayout mDrawerLayout;
    private ImageButton mJohnsNotesButton;
    private LinearLayout mHeaderMasterLayout, mFooterMasterLayout;
    private RelativeLayout mHeaderNarrationLayout;
    private Toolbar mHeaderToolbar;
    private LinearLayout mSubHeaderLayout;
    private LinearLayout mSnapBackLayout;

    //Bible Text Helper
    private BibleTextHelper mBibleTextHelper;

    //Snap Back
    private SnapBack mSnapBack;
    private Enums.SnapBackAction mSnapBackAction;

    // System bar state
    private boolean mIsDrawerCoveringSystemBars;
    /**
     * Pixel insets stored by the inset listener. They stay 0 until the first inset dispatch.
     */
    private int mSystemBarTopInset;
    private int mSystemBarBottomInset;

    // Background image state
    private Enums.MainActivityBackgroundType mCurrentBackgroundType = Enums.MainActivityBackgroundType.WHITE;

    /**
     * Handles the system back gesture/button by routing through the existing backward navigation logic.
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            handleBackPressed();
        }
    };

    // Header Toolbar State
    private enum ToolbarScrollState {
        OFF_SCREEN,
        ON_SCREEN
    }
    private ToolbarScrollState mToolbarScrollState;

    /**
     * Executes the app-specific back navigation work before returning control to the default dispatcher.
     */
    private void handleBackPressed() {
        //Analytics
        AnalyticsHelper.sendEvent("App Toolbar", "Touch", "Back Button", 1L);

        // Close the keyboard if it is up
        GeneralHelper.closeKeyboard(mDrawerLayout);

        // Dismiss the Main Menu if it is open
        if (getResources().getBoolean(R.bool.isTablet) && getSupportFragmentManager().findFragmentByTag("MAIN_MENU_FRAGMENT") != null) {
            try {
                getSupportFragmentManager().popBackStack("MAIN_MENU_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Close the Settings Drawer if it is open
        else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.END) && !getResources().getBoolean(R.bool.isTablet)) {
            closeDrawer();
        }
        // Clear a selected range
        else if (mBibleTextHelper != null && mBibleTextHelper.getSelectedRange() != null) {
            // Clearing the selection uses up this back press. Nothing is popped.
            Fragment bibleReaderFragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");

            if (bibleReaderFragment != null && bibleReaderFragment instanceof BibleReaderFragment) {
                ((BibleReaderFragment) bibleReaderFragment).setSelectedRange(null);
            }
        }
        // Snap back, if possible
        else if (canSnapBack() && mSnapBackAction == Enums.SnapBackAction.RETURN) {
            snapBack(true);
        }
        // Do nothing if the Bible Action Fragment is open
        else if (getSupportFragmentManager().findFragmentByTag("BIBLE_ACTION_FRAGMENT") != null) {
            // Do nothing
        }
        // Let the Settings Fragment handle back first
        else if (getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT") != null) {
            Fragment settingsFragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");

            if (settingsFragment instanceof SettingsFragment) {
                // A false result means the settings fragment did not handle the press, so default
                // back handling runs.
                if (!((SettingsFragment) settingsFragment).onCreateBackPressed()) {
                    try {
                        dispatchDefaultBackPressed();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        //Verse Detail Fragment
        else if (getSupportFragmentManager().findFragmentByTag("VERSE_DETAIL_FRAGMENT") != null) {
            Fragment verseDetailFragment = getSupportFragmentManager().findFragmentByTag("VERSE_DETAIL_FRAGMENT");

            // The fragment is told about the press first, and the default back handling then runs
            // regardless of what it did.
            if (verseDetailFragment instanceof VerseDetailFragment) {
                ((VerseDetailFragment) verseDetailFragment).onBackPressed();
            }

            dispatchDefaultBackPressed();
        // Login Fragment
        } else if (getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT") != null) {
            Fragment loginFragment = getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");

            if (loginFragment instanceof LoginFragment) {
                ((LoginFragment) loginFragment).onBackPressed();
            }

            dispatchDefaultBackPressed();
        // Default
        } else {
            try {
                dispatchDefaultBackPressed();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Suspends the callback while delegating to the dispatcher so the default behavior can run safely.
     */
    private void dispatchDefaultBackPressed() {
        // The callback is turned off during the dispatch, or the dispatcher would hand the press
        // straight back to this callback and loop forever. The finally block turns it back on even
        // if the default handling throws.
        mBackPressedCallback.setEnabled(false);

        try {
            getOnBackPressedDispatcher().onBackPressed();
        } finally {
            mBackPressedCallback.setEnabled(true);
        }
    }

    /**
     * Handles the results of activities that return navigation state to the host.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 with an OK result and non-null data is handled here. A returned snap
        // back replaces the current one and is marked RETURN, so the next back press snaps back to
        // it.
        if (requestCode == 2 && data != null) {
            if (resultCode == RESULT_OK) {
                BibleReference reference = (BibleReference) data.getSerializableExtra("RESULT_SELECTED_BIBLE_REFERENCE");
                SnapBack selectedSnapBack = (SnapBack) data.getSerializableExtra("RESULT_SELECTED_SNAP_BACK");

                if (reference != null) {
                    showBibleReaderLocation(reference, false);
                }

                if (selectedSnapBack != null) {
                    mSnapBack = selectedSnapBack;
                    mSnapBackAction = Enums.SnapBackAction.RETURN;
                }

                // Menu items depend on the snap back state, so the menu is rebuilt.
                invalidateOptionsMenu();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closes the settings drawer when it is currently open.
     */
    private void closeDrawer() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.END) && !getResources().getBoolean(R.bool.isTablet)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    /**
     * Opens the settings drawer when the current form factor uses a one-pane layout.
     */
    private void openDrawer() {
        if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(GravityCompat.END) && !getResources().getBoolean(R.bool.isTablet)) {
            mDrawerLayout.openDrawer(GravityCompat.END);
        }
    }

    /**
     * Presents Detail.
     * @param bibleRange The Bible range to show by default.
     */
    private void showVerseDetail(BibleRange bibleRange) {
        try {
            // A null name with the inclusive flag pops the whole back stack, so the verse detail
            // always sits directly over the base content.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Add the History Step
        ESVDatabase.addHistoryStep(bibleRange.getBeginning(), false);

        //Verse Detail Fragment
        VerseDetailFragment verseDetailFragment = VerseDetailFragment.newInstance(bibleRange);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
        fragmentTransaction.replace(R.id.container, verseDetailFragment, "VERSE_DETAIL_FRAGMENT");
        fragmentTransaction.addToBackStack("VERSE_DETAIL_FRAGMENT");

        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            // If commit throws, for example after the activity state has been saved, the
            // transaction is committed anyway. It may then be lost if the state is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }


    /**
     * Presents the Bible Reader at the provided location, triggering a direct scroll and highlight.
     * @param bibleReference The Bible reference to scroll to.
     */
    private void showBibleReaderLocation(BibleReference bibleReference, boolean showVersionPrompt) {
        // Add the History Step
        ESVDatabase.addHistoryStep(bibleReference, false);

        // Close the Drawer
        closeDrawer();

        Fragment bibleReaderFragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");

        if (bibleReaderFragment != null && bibleReaderFragment instanceof BibleReaderFragment) {
            // If the reader is showing, it scrolls now. Otherwise the location is stored and
            // loaded when the reader next appears. With no reader fragment at all, only the
            // history step and the drawer close take effect.
            if (bibleReaderFragment.isAdded() && bibleReaderFragment.isVisible()) {
                ((BibleReaderFragment) bibleReaderFragment).scrollToLocation(bibleReference, showVersionPrompt);
            } else {
                ((BibleReaderFragment) bibleReaderFragment).setAutoLoadLocation(bibleReference);
            }
        }
    }

    /**
     * Indicates whether a snap back action is available.
     * @return True if the footer and snap back Layouts are visible and the content has been set.
     */
    private boolean canSnapBack() {
        // All three conditions are required. A stored snap back is ignored while the footer or the
        // snap back bar is hidden.
        return mFooterMasterLayout.getVisibility() == View.VISIBLE && mSnapBackLayout.getVisibility() == View.VISIBLE && mSnapBack != null;
    }

    /**
     * Snaps back.
     * @param reopenDetail Reopen the detail View Controller.
     */
    private void snapBack(boolean reopenDetail) {
        if (mSnapBack == null) return;

        // Apply breadcrumb
        if (mSnapBack.getBreadcrumb() != null && mSnapBack.getBreadcrumb().length > 0) {
            // Breadcrumbs are replayed before the target, so earlier screens end up beneath it.
            applyBreadcrumb(mSnapBack.getBreadcrumb());
        }

        if (mSnapBack instanceof VerseDetailSnapBack) {
            showBibleReaderLocation(((VerseDetailSnapBack) mSnapBack).getBibleRange().getBeginning(), false);

            // When reopenDetail is false, only the reader scrolls and the detail screen stays
            // closed.
            if (reopenDetail) {
                showVerseDetail(((VerseDetailSnapBack) mSnapBack).getBibleRange());
            }
        } else if (mSnapBack instanceof MacArthurNoteSnapBack) {
            showMacArthurNotesFragment(((MacArthurNoteSnapBack) mSnapBack).getBibleReference(), ((MacArthurNoteSnapBack) mSnapBack).getTitle(),
                    ((MacArthurNoteSnapBack) mSnapBack).getHTMLContent(), ((MacArthurNoteSnapBack) mSnapBack).getScrollAmount());

            showBibleReaderLocation(((MacArthurNoteSnapBack) mSnapBack).getBibleReference(), false);
        } else if (mSnapBack instanceof StudyResourceSnapBack) {
            onShowStudyResource(((StudyResourceSnapBack) mSnapBack).getStudyResource(), ((StudyResourceSnapBack) mSnapBack).getAnchorId(), ((StudyResourceSnapBack) mSnapBack).getScrollAmount());
        } else if (mSnapBack instanceof ResourceDetailSnapBack) {
            onRelatedResourceResponse(((ResourceDetailSnapBack)mSnapBack).getResource(),((ResourceDetailSnapBack)mSnapBack).getScrollAmount());
        }

        // A snap back is used once. It is cleared so a second back press does not repeat it.
        mSnapBack = null;

        invalidateOptionsMenu();
    }

    /**
     * Applies a breadcrumb.
     * @param breadcrumb The breadcrumb.
     */
    private void applyBreadcrumb(SnapBack[] breadcrumb) {
        if (breadcrumb == null || breadcrumb.length == 0) return;

        // Iterate through the crumbs
        for (SnapBack snapBack : breadcrumb) {
            // Null crumbs are skipped. Because showVerseDetail pops the whole back stack, a verse
            // detail crumb removes the screens opened by earlier crumbs.
            if (snapBack == null) continue;

            if (snapBack instanceof VerseDetailSnapBack) {
                showBibleReaderLocation(((VerseDetailSnapBack) snapBack).getBibleRange().getBeginning(), false);
                showVerseDetail(((VerseDetailSnapBack) snapBack).getBibleRange());
            } else if (snapBack instanceof MacArthurNoteSnapBack) {
                showMacArthurNotesFragment(((MacArthurNoteSnapBack) snapBack).getBibleReference(), ((MacArthurNoteSnapBack) snapBack).getTitle(),
                        ((MacArthurNoteSnapBack) snapBack).getHTMLContent(), ((MacArthurNoteSnapBack) snapBack).getScrollAmount());
            } else if (snapBack instanceof StudyResourceSnapBack) {
                onShowStudyResource(((StudyResourceSnapBack) snapBack).getStudyResource(), ((StudyResourceSnapBack) snapBack).getAnchorId(), ((StudyResourceSnapBack) snapBack).getScrollAmount());
            } else if (snapBack instanceof ResourceDetailSnapBack) {
                onRelatedResourceResponse(((ResourceDetailSnapBack)snapBack).getResource(),((ResourceDetailSnapBack)snapBack).getScrollAmount());
            }
        }
    }

    /**
     * Gets the visible Percentage based on the current Y Position of the Header.
     * @return A value between 0 and 1 representing how much of the Header is on screen. 1 means it is FULLY Visible.
     */
    private float getCurrentToolbarScrollPercentage() {
        // Fraction of the header that is on screen. At translation 0 this is 1, and at minus the
        // full header height it is 0. For example, with a 200 px header at translationY -50, the
        // result is 1 - (-50 / -200) = 0.75. Heights come from layout, so the value only means
        // something after the views have been measured.
        return (float) (1 - (mHeaderMasterLayout.getTranslationY() / (float) -getTrueHeaderHeight()));
    }

    /**
     * Scrolls Toolbars onscreen.
     */
    private void scrollToolbarsOnScreen(float currentPercent, Enums.HeaderToolbarScrollOffset offset) {
        int y = 0;

        switch (offset) {
            case TOOLBAR:
                y = mHeaderToolbar.getHeight() + mSubHeaderLayout.getHeight();
                break;
            case SUB_TOOLBAR:
                y = 0 + mSubHeaderLayout.getHeight();
                break;
            default:
                break;
        }

        // Target fraction for the on-screen scroll. TOOLBAR shows the whole header (1).
        // SUB_TOOLBAR shows only the sub header's height, so a 50 px sub header under a 150 px
        // toolbar gives 0.25. Any other offset gives 0.
        float percentage = (float) y / getTrueHeaderHeight();

        if (currentPercent != percentage) {
            final ValueAnimator animator = ValueAnimator.ofFloat(currentPercent, percentage);
            animator.setDuration(getResources().getInteger(R.integer.general_animation_duration_millis));
            animator.setStartDelay(getResources().getInteger(R.integer.general_animation_duration_millis));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // The header and the notes button are driven from the same animated value, so
                    // they stay in step.
                    scrollHeaderToolbar((float) animator.getAnimatedValue());
                    scrollJohnsNotes((float) animator.getAnimatedValue());
                }
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mToolbarScrollState = ToolbarScrollState.ON_SCREEN;

                    if (!getResources().getBoolean(R.bool.isTablet)) {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animator.start();
        }
    }

    /**
     * Scrolls Toolbars OffScreen.
     */
    private void scrollToolbarsOffScreen(float currentPercent, Enums.HeaderToolbarScrollOffset offset) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(RelativeLayout.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(RelativeLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.EXACTLY);

        mHeaderNarrationLayout.measure(widthMeasureSpec, heightMeasureSpec);

        int y = 0;

        switch (offset) {
            case TOOLBAR:
                y = mHeaderToolbar.getHeight() + 0;
                break;
            case SUB_TOOLBAR:
                y = mHeaderToolbar.getHeight() + mSubHeaderLayout.getHeight();
                break;
            default:
                y = 0;
                break;
        }

        // Target fraction for the off-screen scroll. With a 150 px toolbar and a 50 px sub header,
        // TOOLBAR gives 1 - 150/200 = 0.25, SUB_TOOLBAR gives 0, and any other offset gives 1.
        float percentage = (float) (1 - ((Math.abs(y) / (float) getTrueHeaderHeight())));

        // When the header is already at the target, nothing animates. In that case onAnimationEnd
        // never runs, so the scroll state and the drawer lock mode keep their previous values.
        if (currentPercent != percentage) {
             final ValueAnimator animator = ValueAnimator.ofFloat(currentPercent, percentage);
             animator.setDuration(getResources().getInteger(R.integer.general_animation_duration_millis));
             // The start delay equals the duration, so the header only reaches its target after
             // twice the configured time.
             animator.setStartDelay(getResources().getInteger(R.integer.general_animation_duration_millis));
             animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                 @Override
                 public void onAnimationUpdate(ValueAnimator valueAnimator) {
                     scrollHeaderToolbar((float) animator.getAnimatedValue());
                     scrollJohnsNotes((float) animator.getAnimatedValue());
                 }
             });

             animator.addListener(new Animator.AnimatorListener() {
                 @Override
                 public void onAnimationStart(Animator animation) {
                 }

                 @Override
                 public void onAnimationEnd(Animator animation) {
                     // This is set only when the animation finishes. Android also calls
                     // onAnimationEnd after a cancel, so a cancelled animation still records
                     // OFF_SCREEN.
                     mToolbarScrollState = ToolbarScrollState.OFF_SCREEN;

                     if (!getResources().getBoolean(R.bool.isTablet) ) {
                         // On phones the drawer is locked closed while the header is hidden, so it
                         // can't be swiped open. The on-screen animation unlocks it again.
                         mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                     }
                 }

                 @Override
                 public void onAnimationCancel(Animator animation) {

                 }

                 @Override
                 public void onAnimationRepeat(Animator animation) {

                 }
             });

             animator.start();
        }

        // Footers slide away with the header only when narration is off.
        if (!isBibleReaderNarrationEnabled()) {
            scrollFootersOffScreen();
        }

        updateFragmentContainerPadding();
    }

    /**
     * Scrolls the Header Toolbar(s) by passing in a percent (0 to 1)
     * @param percent A value between 0 and 1
     */
    private void scrollHeaderToolbar(float percent) {
        int shiftAmount = getTrueHeaderHeight();
        // Any running property animation is cancelled first, or it would overwrite the translation
        // set here on its next frame.
        mHeaderMasterLayout.animate().cancel();
        // This maps percent back to a translation. With a 200 px header, percent 1 gives 0,
        // percent 0 gives -200, and percent 0.25 gives -150.
        mHeaderMasterLayout.setTranslationY(-shiftAmount + (shiftAmount * percent));
    }

    /**
     * Keeps the Footer Toolbar(s) in place, cancelling any running animation.
     * @param percent A value between 0 and 1
     */
    private void scrollFooterToolbar(float percent) {
        mFooterMasterLayout.animate().cancel();
        // Zero times anything is zero, so percent has no effect and the footer always stays at its
        // resting position.
        mFooterMasterLayout.setTranslationY((float) (0 * (1.0 - percent)));
    }

    /**
     * Scrolls the Johns Notes Button.
     * @param percent A value between 0 and 1.
     */
    private void scrollJohnsNotes(float percent) {
        // The button moves down by up to its own height as the header hides. For example, a 60 px
        // button at percent 0.5 shifts 30 px.
        float shiftAmount = (float) (getJohnsNotesHeight() * (1.0 - percent));
        mJohnsNotesButton.animate().cancel();
        mJohnsNotesButton.setTranslationY(shiftAmount);
    }

    /**
     * Gets the combination of the Header Toolbar + SubHeader Toolbar height in pixels
     * @return The combined Top Toolbar Height in pixels.
     */
    private int getTrueHeaderHeight() {
        return mSubHeaderLayout.getHeight() + mHeaderToolbar.getHeight();
    }

    /**
     * Re-applies the background that was currently assigned.
     */
    public void refreshCurrentBackground() {
        setBackground(mCurrentBackgroundType);
    }

    /**
     * Evaluates the main activity's current theme inputs and pushes the matching light/dark system bar icon treatment.
     */
    private void updateSystemBarAppearance() {
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), decorView);
        boolean useDarkSystemBarIcons = shouldUseDarkSystemBarIcons(
                mCurrentBackgroundType,
                SettingsHelper.getSettingNightReadingMode(),
                mIsDrawerCoveringSystemBars
        );

        windowInsetsController.setAppearanceLightStatusBars(useDarkSystemBarIcons);
        windowInsetsController.setAppearanceLightNavigationBars(useDarkSystemBarIcons);
    }

    private boolean shouldUseDarkSystemBarIcons(Enums.MainActivityBackgroundType backgroundType,
                                                boolean nightReadingModeEnabled,
                                                boolean drawerCoveringSystemBars) {
        // While the drawer covers the system bars, icons are always light.
        if (drawerCoveringSystemBars) {
            return false;
        }

        switch (backgroundType) {
            case WHITE:
                // Only the white background without night reading mode gets dark icons. A light
                // appearance flag of true means dark icons.
                return !nightReadingModeEnabled;
            default:
                return false;
        }
    }

    /**
     * Re-applies the latest system window insets whenever the root drawer layout is laid out.
     */
    private void applySystemWindowInsets() {
        if (mDrawerLayout == null) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(mDrawerLayout, (v, insets) -> {
            // The top inset comes from the status bar and the bottom inset from the navigation
            // bar, each read separately.
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBarsInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            mSystemBarTopInset = systemBarsInsets.top;
            mSystemBarBottomInset = navigationBarsInsets.bottom;

            updateToolbarForInsets();
            updateFragmentContainerPadding();
            updateFooterInsets();

            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });

        // This asks for an inset pass now, so the listener runs without waiting for the next
        // system change.
        ViewCompat.requestApplyInsets(mDrawerLayout);
    }
}
