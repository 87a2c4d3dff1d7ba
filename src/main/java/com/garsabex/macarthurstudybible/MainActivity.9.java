package com.garsabex.macarthurstudybible;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.garsabex.macarthurstudybible.adapters.BibleVersionListAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourceDetailFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.fragments.MainMenuFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceFragment;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.services.MediaPlayerService;
import com.garsabex.macarthurstudybible.ui.TintableImageView;

/**
 * Hosts the main fragments and owns the header, footer, background and narration toolbar that
 * those fragments drive through the listener interfaces.
 */
public class MainActivity extends BaseFragmentActivity implements MainMenuFragment.MainMenuCallback,
        ToolbarListener, BibleResourcesFragment.OnFragmentInteractionListener, BibleReaderNavigationListener,
        BibleReaderFragment.BibleReaderListener, VerseSummaryListAdapter.VerseSummaryListListener,
        StudyResourceFragment.OnFragmentInteractionListener, SettingsTextEntryDialogFragment.SettingsTextEntryDialogListener,
        InAppPurchaseListener, StudyResourceListener, BibleVersionListAdapter.BibleVersionListAdapterListener, OnFeedLoadListener {

    private Enums.MainActivityBackgroundType mCurrentBackgroundType = Enums.MainActivityBackgroundType.WHITE;
    private Enums.HeaderToolbarScrollOffset mCurrentVisibleToolbar = Enums.HeaderToolbarScrollOffset.TOOLBAR;

    private int mSystemBarTopInset;
    private int mSystemBarBottomInset;
    private int mJohnsNotesBaseBottomMargin;

    private ImageSwitcher mBackgroundSwitcher;

    private LinearLayout mHeaderMasterLayout;
    private LinearLayout mSubHeaderLayout;
    private RelativeLayout mHeaderNarrationLayout;
    private TintableImageView mHeaderVerseListenButton;
    private TextView mSubHeaderLabel;
    private EditText mHeaderSearchEditText;
    private TextSwitcher mHeaderTitleLabel;
    private ImageSwitcher mSubHeaderArrow;
    private TextView mHeaderNarrationTitleTextView;
    private ImageView mHeaderNarrationTrackingButton;
    private ProgressBar mHeaderNarrationLoadingProgressBar;
    private ImageButton mHeaderNarrationPlayPauseButton;
    private LinearLayout mFooterMasterLayout;
    private LinearLayout mSnapBackLayout;
    private TextView mSnapBackTitleLabel;
    private TextView mSnapBackSubLabel;
    private ImageButton mJohnsNotesButton;
    private TintableImageView mHeaderBackButton;
    private Toolbar mHeaderToolbar;

    private SnapBack mSnapBack;
    private Enums.SnapBackAction mSnapBackAction;

    /**
     * -1 means no arrow image has been set yet.
     */
    private int mSubHeaderArrowResId = -1;

    private MediaPlayerManager mMediaPlayerManager;
    /**
     * Created with the activity, so posted runnables run on its thread.
     */
    private Handler mMediaPlayerHandler = new Handler();

    @Override
    public void setBackground(Enums.MainActivityBackgroundType backgroundType) {
        boolean settingNightReadingMode = SettingsHelper.getSettingNightReadingMode();
        // Stored before the views are restyled. WOOD and PRIMARY_COLOR ignore night mode for most
        // views, while WHITE depends on it.
        mCurrentBackgroundType = backgroundType;

        switch (backgroundType){
            case WOOD:
                mBackgroundSwitcher.setImageResource(R.drawable.global_background);
                mHeaderToolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
                mHeaderToolbar.setSelected(false);
                mHeaderBackButton.setColorFilter(getResources().getColorStateList(R.color.general_selector_white));
                mHeaderSearchEditText.setTextColor(getResources().getColor(R.color.white));
                // A TextSwitcher holds more than one TextView, so every child is recolored.
                // Otherwise the next title switched in would keep the old color.
                for (int i = 0; i < mHeaderTitleLabel.getChildCount(); i++) {
                    ((TextView) mHeaderTitleLabel.getChildAt(i)).setTextColor(getResources().getColor(R.color.white));
                }
                break;

            case WHITE:
                mHeaderToolbar.setSelected(settingNightReadingMode);
                if (settingNightReadingMode) {
                    mBackgroundSwitcher.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
                    mHeaderToolbar.setBackgroundResource(R.drawable.toolbar_night_mode_background);
                    mHeaderVerseListenButton.setImageResource(R.drawable.ic_menu_audio_night);
                    mSubHeaderLayout.setBackgroundColor(getResources().getColor(R.color.black));
                    mHeaderNarrationLayout.setBackgroundColor(getResources().getColor(R.color.black));
                    mHeaderSearchEditText.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBackgroundSwitcher.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
                    mHeaderToolbar.setBackgroundResource(R.drawable.toolbar_white_background);
                    mHeaderVerseListenButton.setImageResource(R.drawable.ic_menu_audio);
                    mSubHeaderLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    mHeaderNarrationLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    mHeaderSearchEditText.setTextColor(getResources().getColor(R.color.black));
                }
                mHeaderBackButton.setColorFilter(getResources().getColorStateList(R.color.general_selector_color_accent));
                mSubHeaderLabel.setTextColor(getResources().getColorStateList(settingNightReadingMode ? R.color.general_selector_white : R.color.general_selector_dk_grey4));
                // Calling setImageResource on an ImageSwitcher swaps its views and runs the switch
                // animation. The cached id lets repeated background changes skip that. The initial
                // -1 matches no drawable, so the first call always sets the arrow.
                if (mSubHeaderArrowResId != R.drawable.ic_arrow_down) {
                    mSubHeaderArrowResId = R.drawable.ic_arrow_down;
                    mSubHeaderArrow.setImageResource(mSubHeaderArrowResId);
                }
                mSubHeaderArrow.setSelected(settingNightReadingMode);

                for (int i = 0; i < mHeaderTitleLabel.getChildCount(); i++) {
                    ((TextView) mHeaderTitleLabel.getChildAt(i)).setTextColor(getResources().getColor(R.color.med_grey));
                }
                break;

            case PRIMARY_COLOR:
                mBackgroundSwitcher.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                mHeaderToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mHeaderToolbar.setSelected(false);
                mHeaderBackButton.setColorFilter(getResources().getColorStateList(R.color.general_selector_color_accent));
                mHeaderBackButton.setSelected(true);
                mHeaderVerseListenButton.setImageResource(R.drawable.ic_menu_audio_night);
                mSubHeaderLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mSubHeaderLabel.setTextColor(getResources().getColorStateList(R.color.general_selector_white));
                if (mSubHeaderArrowResId != R.drawable.ic_arrow_up) {
                    mSubHeaderArrowResId = R.drawable.ic_arrow_up;
                    mSubHeaderArrow.setImageResource(mSubHeaderArrowResId);
                }
                mSubHeaderArrow.setSelected(settingNightReadingMode);
                mHeaderSearchEditText.setTextColor(getResources().getColor(R.color.white));

                for (int i = 0; i < mHeaderTitleLabel.getChildCount(); i++) {
                    ((TextView) mHeaderTitleLabel.getChildAt(i)).setTextColor(getResources().getColor(R.color.white));
                }
                break;

            default: break;
        }

        // Runs after every branch, including unknown types, so the system bars follow the new
        // background.
        updateSystemBarAppearance();
    }

    @Override
    public void setFooterMasterVisibility(int visibility) {
        if (mFooterMasterLayout == null) {
            return;
        }
        mFooterMasterLayout.setVisibility(visibility);
    }

    @Override
    public void setFooterVerseActionVisibility(int visibility, Enums.SnapBackAction action, SnapBack snapBack) {
        if (mSnapBackLayout == null) {
            return;
        }
        // Visibility must be set before the margin update, which reads it to decide whether to add
        // the footer toolbar height.
        mSnapBackLayout.setVisibility(visibility);
        updateSnapBackLayoutMargins();
        mSnapBackAction = action;
        mSnapBack = snapBack;

        int jnBtnRightMargin = getResources().getDimensionPixelSize(R.dimen.main_activity_footer_johns_notes_right_margin);
        if (visibility == View.VISIBLE) {
            // A null snapBack leaves the previous sub-label text in place.
            if (mSnapBack != null && mSnapBackSubLabel != null) {
                mSnapBackSubLabel.setText(Html.fromHtml(mSnapBack.toString()));
            }

            if (mSnapBackTitleLabel != null) {
                switch (action){
                    case READ:
                        mSnapBackTitleLabel.setText(R.string.main_activity_footer_verse_read_title);
                        break;

                    case RETURN:
                        mSnapBackTitleLabel.setText(R.string.main_activity_footer_snap_back_title);
                        break;
                    default: break;
                }
            }
            // The notes button sits further in while the verse bar is shown. Its bottom margin
            // always adds the system bar inset so it stays above the navigation bar.
            jnBtnRightMargin = getResources().getDimensionPixelSize(R.dimen.main_activity_footer_johns_notes_right_verse_shown_right_margin);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mJohnsNotesButton.getLayoutParams();
        layoutParams.setMargins(0, 0, jnBtnRightMargin, mJohnsNotesBaseBottomMargin + mSystemBarBottomInset);
        mJohnsNotesButton.setLayoutParams(layoutParams);
    }

    private void updateSnapBackLayoutMargins() {
        ViewGroup.LayoutParams layoutParams = mSnapBackLayout.getLayoutParams();
        if (!(layoutParams instanceof LinearLayout.LayoutParams))
            return;

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutParams;
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.main_activity_footer_verse_return_layout_top_bottom_margin);
        // Worked example: a base margin of 8 px plus a toolbar height of 56 px gives 64 px while
        // visible, and 8 px otherwise.
        if (mSnapBackLayout.getVisibility() == View.VISIBLE) {
            bottomMargin += getResources().getDimensionPixelSize(R.dimen.global_footer_toolbar_height);
        }

        // Layout params are reapplied only on a change, which avoids a needless relayout.
        if (lp.bottomMargin != bottomMargin) {
            lp.bottomMargin = bottomMargin;
            mSnapBackLayout.setLayoutParams(lp);
        }
    }

    @Override
    public int getFooterHeight() {
        // A footer that is INVISIBLE or GONE counts as height 0.
        if (mFooterMasterLayout.getVisibility() == View.VISIBLE) {
            return mFooterMasterLayout.getHeight();
        }
        return 0;
    }

    @Override
    public void scrollFootersOffScreen() {
        // The animation runs from this value to 0 and is skipped when the value is already 0. The
        // start delay equals the duration, so it begins one animation length after the call.
        float endingYTranslation = 1.0f - mFooterMasterLayout.getTranslationY();
        if (endingYTranslation != 0) {
            ValueAnimator valueAnimator =  ValueAnimator.ofFloat(endingYTranslation, 0);
            valueAnimator.setDuration(getResources().getInteger(R.integer.general_animation_duration_millis));
            valueAnimator.setStartDelay(getResources().getInteger(R.integer.general_animation_duration_millis));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    scrollFooterToolbar((Float) valueAnimator.getAnimatedValue());
                }
            });

            valueAnimator.start();
        }
    }

    @Override
    public void hideToolbars(boolean animated) {
        // While narration is on, toolbars stay visible and no overlay fragment is popped.
        if (isBibleReaderNarrationEnabled()) {
            return;
        }

        scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.NONE);
        // Popping the back stack after the state has been saved can throw. The exception is logged
        // and the rest of the hide has already run.
        try {
            if (getSupportFragmentManager().findFragmentByTag("FONT_SETTINGS_FRAGMENT") != null) {
                // The inclusive pop removes the named entry and everything added above it.
                getSupportFragmentManager().popBackStack("FONT_SETTINGS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            if (getSupportFragmentManager().findFragmentByTag("BIBLE_VERSIONS_FRAGMENT") != null) {
                getSupportFragmentManager().popBackStack("BIBLE_VERSIONS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getVisibleToolbarHeight() {
        int subHeaderHeight = (mSubHeaderLayout.getVisibility() != View.VISIBLE ? mSubHeaderLayout.getHeight() : 0);
        int headerHeight = (mHeaderToolbar.getVisibility() != View.VISIBLE ? mHeaderToolbar.getHeight() : 0);

        // Worked example: a true header height of 200, a header translation of -50, a hidden
        // sub-header of 40 and a top inset of 24 give 200 - 50 - 40 - 24 = 86. Hidden header parts
        // are subtracted because they take no space, and a negative result is clamped to 0.
        int finalHeight = (int) ((getTrueHeaderHeight() + mHeaderMasterLayout.getTranslationY()) - subHeaderHeight - headerHeight - mSystemBarTopInset);

        return Math.max(0, finalHeight);
    }

    @Override
    public void scrollToolbarVisible(Enums.HeaderToolbarScrollOffset scrollOffset) {
        // Comparison is by enum declaration order: a smaller offset than the current one scrolls
        // toolbars back on screen, a larger one scrolls them off. Equal offsets animate nothing
        // but still record the state and may refresh padding.
        if (scrollOffset.compareTo(mCurrentVisibleToolbar) < 0) {
            float endingYTranslation = getCurrentToolbarScrollPercentage();
            scrollToolbarsOnScreen(endingYTranslation, scrollOffset);

        } else if (scrollOffset.compareTo(mCurrentVisibleToolbar) > 0) {
            float endingYTranslation = getCurrentToolbarScrollPercentage();
            // The off-screen scroll gets the offset one step before the target, not the target
            // itself.
            scrollToolbarsOffScreen(endingYTranslation, scrollOffset.prev());
        }

        // The new offset is recorded only after the scroll has started, so the comparisons above
        // always see the previous state.
        mCurrentVisibleToolbar = scrollOffset;
        if(scrollOffset == Enums.HeaderToolbarScrollOffset.NONE) {
            updateFragmentContainerPadding();
        } else if(mHeaderNarrationLayout.getVisibility() == View.VISIBLE){
            updateFragmentContainerPadding();
        }
    }

    @Override
    public void startResourceNarrationService(Resource resource) {
        Intent intent = new Intent(MainApplication.getAppContext(), MediaPlayerService.class);
        intent.setAction("com.garsabex.macarthurstudybible.action_play");
        intent.putExtra("EXTRA_RESOURCE", resource);
        // Both narration starters send the same action to the service and differ only in which
        // extra they put.
        MainApplication.getAppContext().startService(intent);
    }

    @Override
    public void startBibleReferenceNarrationService(BibleReference bibleReference) {
        Intent intent = new Intent(MainApplication.getAppContext(), MediaPlayerService.class);
        intent.setAction("com.garsabex.macarthurstudybible.action_play");
        intent.putExtra("EXTRA_BIBLE_REFERENCE", bibleReference);
        MainApplication.getAppContext().startService(intent);
    }

    @Override
    public void showToolbars() {
        scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
    }

    @Override
    public void setSubToolbarVisibility(int visibility) {
        if (mSubHeaderLayout != null) {
            mSubHeaderLayout.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                // The book title is refreshed only when the sub-header becomes visible.
                setHeaderBookTitle(getCurrentBibleReaderLocation());
            }
        }
    }

    @Override
    public void setNarrationToolbarVisibility(int visibility) {
        if (mHeaderNarrationLayout != null) {
            int resolvedVisibility = visibility;
            // A VISIBLE request becomes GONE while a resource is playing and its detail screen is
            // shown. GONE and INVISIBLE requests pass through unchanged.
            if (visibility == View.VISIBLE && shouldHideResourceNarrationToolbar()) {
                resolvedVisibility = View.GONE;
            }

            mHeaderNarrationLayout.setVisibility(resolvedVisibility);
            // Padding and tracker are refreshed after the visibility change because both depend on
            // it.
            updateFragmentContainerPadding();
            updateNarrationToolbarTracker();
        }
    }

    @Override
    public void setNarrationToolbarTitle(BibleReference bibleReference) {
        if (mHeaderNarrationTitleTextView != null && bibleReference != null) {
            // The title format depends on the selected Bible version
            String bookKey = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);
            // Any other key, including a missing one, leaves the title unchanged.
            if (TextUtils.equals(bookKey, "ESV Bible English")) {
                mHeaderNarrationTitleTextView.setText(bibleReference.toString());
            }
            else if (TextUtils.equals(bookKey, "NASB English")) {
                mHeaderNarrationTitleTextView.setText(bibleReference.getChapterTitle());
            }
            else if (TextUtils.equals(bookKey, "King James Version")) {
                mHeaderNarrationTitleTextView.setText(bibleReference.getChapterTitle());
            }
        }
    }

    @Override
    public void setNarrationToolbarTrackingButtonImageResource(int resId) {
        // Ids of 0 or below are ignored, so the current image stays.
        if (mHeaderNarrationTrackingButton != null && resId > 0) {
            mHeaderNarrationTrackingButton.setImageResource(resId);
        }
    }

    @Override
    public void setNarrationToolbarPlayPauseButtonImageResource(int resId) {
        if (mHeaderNarrationPlayPauseButton != null && resId > 0) {
            mHeaderNarrationPlayPauseButton.setImageResource(resId);
        }
    }

    private boolean isBibleResourceDetailFragmentVisible() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_RESOURCE_DETAIL_FRAGMENT");
        return fragment != null && fragment.isVisible();
    }

    private boolean shouldHideResourceNarrationToolbar() {
        // The toolbar is hidden only for a playing resource, not for a Bible reference, and only
        // while the detail fragment is visible.
        return mMediaPlayerManager != null && mMediaPlayerManager.getCurrentResource() != null && isBibleResourceDetailFragmentVisible();
    }

    private boolean shouldContinueNarrationToolbarUpdates() {
        if (mMediaPlayerManager == null) {
            return false;
        }

        // Updates continue while a reference or resource is loaded, or while the narration state
        // is 2 or 3.
        return mMediaPlayerManager.getCurrentBibleReference() != null
                || mMediaPlayerManager.getCurrentResource() != null
                || mMediaPlayerManager.getNarrationState() == 2
                || mMediaPlayerManager.getNarrationState() == 3;
    }

    private void restartNarrationToolbarUpdates() {
        // Removing first keeps at most one pending copy of the runnable. The post runs it on the
        // next loop pass, not synchronously.
        mMediaPlayerHandler.removeCallbacks(mMediaPlayerRunnable);
        if (shouldContinueNarrationToolbarUpdates()) {
            mMediaPlayerHandler.post(mMediaPlayerRunnable);
        }
    }

    private void syncNarrationToolbarPlaybackState() {
        if (mHeaderNarrationLoadingProgressBar == null
                || mHeaderNarrationPlayPauseButton == null
                || mMediaPlayerManager == null) {
            return;
        }

        BibleReference bibleReference = mMediaPlayerManager.getCurrentBibleReference();
        if (bibleReference != null) {
            setNarrationToolbarTitle(bibleReference);
        }

        // Checks are ordered: playing or state 2 shows pause; no active narration shows play;
        // otherwise play is shown only when the spinner is not showing. A visible spinner is left
        // as it is.
        if (mMediaPlayerManager.isPlaying() || mMediaPlayerManager.getNarrationState() == 2) {
            setNarrationToolbarLoadingVisibility(View.GONE);
            setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_pause);
        } else if (!shouldContinueNarrationToolbarUpdates()) {
            setNarrationToolbarLoadingVisibility(View.GONE);
            setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_play);
        } else if (mHeaderNarrationLoadingProgressBar.getVisibility() != View.VISIBLE) {
            setNarrationToolbarLoadingVisibility(View.GONE);
            setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_play);
        }
    }

    @Override
    public void setNarrationToolbarLoadingVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            mHeaderNarrationLoadingProgressBar.setVisibility(visibility);
            // INVISIBLE keeps the button's space, so the spinner replaces it without shifting the
            // layout. Both views must already be bound.
            mHeaderNarrationPlayPauseButton.setVisibility(View.INVISIBLE);
        } else {
            mHeaderNarrationLoadingProgressBar.setVisibility(visibility);
            mHeaderNarrationPlayPauseButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRelatedResourceResponse(Resource resource, int pluginCount) {
        BibleResourceDetailFragment fragment = BibleResourceDetailFragment.newInstance(resource, pluginCount);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The order is enter, exit, pop enter and pop exit, so going back slides the other way.
        transaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl, R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);

        // The tag equals the back stack name. isBibleResourceDetailFragmentVisible finds the
        // fragment by this tag.
        transaction.replace(R.id.container, fragment, "BIBLE_RESOURCE_DETAIL_FRAGMENT");
        transaction.addToBackStack("BIBLE_RESOURCE_DETAIL_FRAGMENT");
        try {
            // commit throws once the activity state is saved. The fallback commits anyway, and the
            // transaction may be lost if the activity is recreated.
            transaction.commit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            transaction.commitAllowingStateLoss();
        }
    }
}
