/*
 * A screen that shows a tabbed book pager, opened with an optional BibleReference extra and
 * returning a chosen location as an activity result. onCreate wires the views, fills the
 * sub-header label from the reference and picks the tab. After half an animation duration it posts
 * fadeInToolbarColor, which turns the header to the primary colour and the system bars to
 * light-on-dark. Back presses run the reverse fade and delay the real back by 250 ms on the same
 * main-thread Handler, which onStop clears. The adapter receives this activity, and
 * onShowBibleLocation returns the pick with RESULT_OK.
 */
package com.garsabex.macarthurstudybible;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager.widget.ViewPager;

import com.garsabex.macarthurstudybible.adapters.BookBrowserViewPagerAdapter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.ui.SlidingTabLayout;
import com.garsabex.macarthurstudybible.ui.TintableImageView;

public class BookBrowserViewPagerActivity extends BaseFragmentActivity implements BibleReaderNavigationListener {
    /**
     * Key for the incoming reference; onCreate reads it through the same literal string, so the
     * two must stay equal.
     */
    public static final String PARAMS_BIBLE_REFERENCE = "PARAMS_BIBLE_REFERENCE";
    public static final String RESULT_SELECTED_BIBLE_REFERENCE = "RESULT_SELECTED_BIBLE_REFERENCE";
    public static final String RESULT_SELECTED_SNAP_BACK = "RESULT_SELECTED_SNAP_BACK";
    private BookBrowserViewPagerAdapter mAdapter;
    private ImageSwitcher mBackgroundSwitcher;
    private BibleReference mBibleReference;
    /**
     * Main-looper handler shared by the delayed fade-in and the delayed back;
     * removeCallbacksAndMessages(null) on it cancels both at once.
     */
    private Handler mHandler;
    private ViewGroup mRootLayout;
    private SlidingTabLayout mSlidingTabsLayout;
    private View mStatusBarSpacer;
    private ImageSwitcher mSubHeaderArrow;
    /**
     * Fixed pixel height from resources; updateHeaderForInsets resets the sub-header to it so
     * insets never make the sub-header taller.
     */
    private int mSubHeaderBaseHeight;
    private TextView mSubHeaderLabel;
    private ViewGroup mSubHeaderLayout;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_book_browser_view_pager);
        this.mRootLayout = (ViewGroup) findViewById(R.id.user_passages_master_layout);
        this.mStatusBarSpacer = findViewById(R.id.book_browser_status_bar_spacer);
        this.mSubHeaderLayout = (ViewGroup) findViewById(R.id.main_header_book_title_layout);
        this.mBackgroundSwitcher = (ImageSwitcher) findViewById(R.id.main_background_switcher);
        this.mSubHeaderLabel = (TextView) findViewById(R.id.main_header_book_title_label);
        this.mSubHeaderArrow = (ImageSwitcher) findViewById(R.id.main_book_title_arrow_image);
        this.mSlidingTabsLayout = (SlidingTabLayout) findViewById(R.id.book_browser_sliding_tabs_layout);
        this.mViewPager = (ViewPager) findViewById(R.id.book_browser_view_pager);
        this.mSubHeaderBaseHeight = getResources().getDimensionPixelSize(R.dimen.global_sub_toolbar_height);
        // Tapping the title bar behaves like back, so it also runs the fade-out and the 250 ms
        // delay.
        this.mSubHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookBrowserViewPagerActivity.this.onBackPressed();
            }
        });
        // The factory must be set before setImageDrawable, because the switcher builds its two
        // child views through it; each child fills the frame so a plain ColorDrawable stretches
        // over the whole background.
        this.mBackgroundSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(BookBrowserViewPagerActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });
        this.mBackgroundSwitcher.setInAnimation(this, R.anim.anim_fade_in);
        this.mBackgroundSwitcher.setOutAnimation(this, R.anim.anim_fade_out);
        // Starts white so the later fadeInToolbarColor has something to cross-fade from.
        this.mBackgroundSwitcher.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        // Dark bar icons to match the white starting header.
        updateSystemBarAppearance(true);
        applySystemWindowInsets();
        BibleReference bibleReference = (BibleReference) getIntent().getSerializableExtra("PARAMS_BIBLE_REFERENCE");
        this.mBibleReference = bibleReference;
        // Only applied when a reference exists; with a null reference the label is empty and the
        // pager keeps its own default page.
        int tabIndex = 1;
        if (bibleReference != null) {
            this.mSubHeaderLabel.setText(bibleReference.getChapterTitle());
        } else {
            this.mSubHeaderLabel.setText("");
        }
        // Each arrow view is tinted with a colour state list, so toggling setSelected later
        // changes its colour without swapping drawables.
        this.mSubHeaderArrow.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                TintableImageView tintableImageView = new TintableImageView(BookBrowserViewPagerActivity.this);
                tintableImageView.setLayoutParams(layoutParams);
                tintableImageView.setColorFilter(BookBrowserViewPagerActivity.this.getResources().getColorStateList(R.color.general_selector_color_book_title_arrow_accent));
                return tintableImageView;
            }
        });
        // Down arrow first; fadeInToolbarColor swaps to the up arrow and the rotate animations
        // make the swap look like a half turn.
        this.mSubHeaderArrow.setImageResource(R.drawable.ic_arrow_down);
        this.mSubHeaderArrow.setInAnimation(this, R.anim.anim_rotate_180_in);
        this.mSubHeaderArrow.setOutAnimation(this, R.anim.anim_rotate_180_out);
        BookBrowserViewPagerAdapter bookBrowserViewPagerAdapter = new BookBrowserViewPagerAdapter(getSupportFragmentManager(), this, this.mBibleReference);
        this.mAdapter = bookBrowserViewPagerAdapter;
        this.mViewPager.setAdapter(bookBrowserViewPagerAdapter);
        this.mSlidingTabsLayout.setTextSelectedColor(getResources().getColor(R.color.white));
        this.mSlidingTabsLayout.setTextDeselectedColor(getResources().getColor(R.color.white));
        this.mSlidingTabsLayout.setSelectedTabColor(getResources().getColor(R.color.white));
        this.mSlidingTabsLayout.setCustomTabView(R.layout.list_item_testament_title, R.id.book_browser_list_item_testament_title);
        if (getResources().getBoolean(R.bool.isTablet)) {
            this.mSlidingTabsLayout.setSelectedIndicatorLeftRightPadding(0);
        }
        // Called after setAdapter so the tabs can be built from the adapter's pages.
        this.mSlidingTabsLayout.setViewPager(this.mViewPager);
        // Example: book 1 gives tab 0 and book 40 gives tab 1.
        if (this.mBibleReference != null) {
            ViewPager viewPager = this.mViewPager;
            // Books 1-39 belong to the first tab, the rest to the second
            if (this.mBibleReference.getBookNumber() <= 39) {
                tabIndex = 0;
            }
            viewPager.setCurrentItem(tabIndex);
        }
        // The fade-in waits half the animation duration; onBackPressed and onStop remove it if it
        // has not run yet.
        Handler handler = new Handler(Looper.getMainLooper());
        this.mHandler = handler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BookBrowserViewPagerActivity.this.fadeInToolbarColor();
            }
        }, getResources().getInteger(R.integer.general_animation_half_duration_millis));
        AnalyticsHelper.sendScreenView("Book Browser Screen");
    }

    /**
     * Uses the top of system bars plus display cutout, ignoring visibility, so the spacer keeps
     * its height even if the bars are hidden. The insets are returned unconsumed so children still
     * receive them, and requestApplyInsets forces a first pass.
     */
    private void applySystemWindowInsets() {
        if (this.mRootLayout == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(this.mRootLayout, (view, windowInsetsCompat) -> {
            androidx.core.graphics.Insets insetsIgnoringVisibility = windowInsetsCompat.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            updateHeaderForInsets(insetsIgnoringVisibility.top);
            return windowInsetsCompat;
        });
        ViewCompat.requestApplyInsets(this.mRootLayout);
    }

    /**
     * The spacer takes the whole top inset, while the sub-header is pinned to its base height with
     * zero top padding, so the inset is never counted twice. Example: a 63 px inset makes the
     * spacer 63 px and leaves the sub-header at its base height. Layout params are set only on
     * change to avoid needless layout requests.
     */
    private void updateHeaderForInsets(int topInset) {
        View view = this.mStatusBarSpacer;
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams.height != topInset) {
                layoutParams.height = topInset;
                this.mStatusBarSpacer.setLayoutParams(layoutParams);
            }
        }
        ViewGroup viewGroup = this.mSubHeaderLayout;
        if (viewGroup != null) {
            ViewGroup.LayoutParams layoutParams2 = viewGroup.getLayoutParams();
            if (layoutParams2.height != this.mSubHeaderBaseHeight) {
                layoutParams2.height = this.mSubHeaderBaseHeight;
                this.mSubHeaderLayout.setLayoutParams(layoutParams2);
            }
            if (this.mSubHeaderLayout.getPaddingTop() != 0) {
                this.mSubHeaderLayout.setPadding(this.mSubHeaderLayout.getPaddingLeft(), 0, this.mSubHeaderLayout.getPaddingRight(), this.mSubHeaderLayout.getPaddingBottom());
            }
        }
    }

    /**
     * true asks for dark icons for a light header, false for light icons once the primary colour
     * is shown.
     */
    private void updateSystemBarAppearance(boolean lightBars) {
        WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsControllerCompat.setAppearanceLightStatusBars(lightBars);
        windowInsetsControllerCompat.setAppearanceLightNavigationBars(lightBars);
    }

    private void setStatusBarSpacerColor(int colorResId) {
        View view = this.mStatusBarSpacer;
        if (view != null) {
            view.setBackgroundColor(getResources().getColor(colorResId));
        }
    }

    /**
     * Drops the pending fade-in and any pending back; if the activity stops inside the 250 ms
     * window, that back never runs.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The fade-out runs first, then pending callbacks are cleared so a late fade-in cannot
     * re-colour the header. The real back is deferred 250 ms so the fade is visible; each further
     * press restarts that delay.
     */
    @Override
    public void onBackPressed() {
        fadeOutToolbarColor();
        this.mHandler.removeCallbacksAndMessages(null);
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BookBrowserViewPagerActivity.super.onBackPressed();
            }
        }, 250L);
    }

    /**
     * Reverses the initial white state: primary background and spacer, up arrow marked selected,
     * white label and light-on-dark bars.
     */
    private void fadeInToolbarColor() {
        this.mBackgroundSwitcher.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        setStatusBarSpacerColor(R.color.colorPrimary);
        this.mSubHeaderArrow.setImageResource(R.drawable.ic_arrow_up);
        this.mSubHeaderArrow.setSelected(true);
        this.mSubHeaderLabel.setTextColor(getResources().getColorStateList(R.color.general_selector_white));
        updateSystemBarAppearance(false);
    }

    /**
     * Undoes fadeInToolbarColor; the arrow's selected state follows the night reading setting, so
     * its tint selector picks the matching colour.
     */
    private void fadeOutToolbarColor() {
        this.mBackgroundSwitcher.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        setStatusBarSpacerColor(R.color.white);
        this.mSubHeaderArrow.setImageResource(R.drawable.ic_arrow_down);
        this.mSubHeaderArrow.setSelected(SettingsHelper.getSettingNightReadingMode());
        this.mSubHeaderLabel.setTextColor(getResources().getColorStateList(R.color.general_selector_med_grey));
        updateSystemBarAppearance(true);
    }

    /**
     * Logs the navigation, then returns the reference and snap-back to the caller;
     * finishAfterTransition lets any exit transition play before the activity closes.
     */
    @Override
    public void onShowBibleLocation(BibleReference bibleReference, SnapBack snapBack) {
        AnalyticsHelper.sendEvent("Bible Reader Screen", "Navigate to Bible Verse", bibleReference.toString(), 1L);
        Intent intent = new Intent();
        intent.putExtra(RESULT_SELECTED_BIBLE_REFERENCE, bibleReference);
        intent.putExtra(RESULT_SELECTED_SNAP_BACK, snapBack);
        // The caller reads both extras by the RESULT_ keys.
        setResult(RESULT_OK, intent);
        finishAfterTransition();
    }
}
