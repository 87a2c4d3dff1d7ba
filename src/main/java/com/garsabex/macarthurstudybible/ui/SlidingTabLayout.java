/*
 * HorizontalScrollView whose only child is a SlidingTabStrip holding one inflated tab per adapter
 * page. Call setCustomTabView and the text colors before setViewPager, because populateTabStrip
 * reads them while building the tabs. InternalViewPagerListener moves the indicator and the scroll
 * position as the pager scrolls, recolors titles on selection, and forwards every event to the
 * optional outer listener. Tab clicks are mapped back to page indexes by TabClickListener.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs kept in step with a ViewPager: one tab per page, titled from the adapter's page
 * titles, with an indicator line under the selected tab that follows the page scroll. The tabs
 * share the width evenly; tapping one selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * How far left of the selected tab the row scrolls, in dp; at density 3 this is 72 px.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    /**
     * Default inset of the indicator from each side of its tab, in dp; 16 dp at density 2 is 32
     * px.
     */
    private static final int DEFAULT_INDICATOR_LEFT_RIGHT_PADDING_DIPS = 16;

    /**
     * Pixel value of TITLE_OFFSET_DIPS, computed once in the constructor.
     */
    private int mTitleOffset;

    /**
     * Both must be set before setViewPager; with no layout set, inflating resource id 0 fails.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;

    /**
     * Both default to 0, which is a fully transparent color, so titles are invisible until these
     * are set.
     */
    private int mTextSelectedColor;
    private int mTextDeselectedColor;

    private ViewPager mViewPager;
    /**
     * May be set before or after setViewPager, since each event reads this field when it arrives.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    private final SlidingTabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Lets the tab strip fill the width so the tabs can share it
        setFillViewport(true);

        float density = getResources().getDisplayMetrics().density;
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * density);

        mTabStrip = new SlidingTabStrip(context);
        // The strip gets the default padding in pixels; setSelectedIndicatorLeftRightPadding can
        // override it later.
        mTabStrip.setIndicatorLeftRightPadding((int) (DEFAULT_INDICATOR_LEFT_RIGHT_PADDING_DIPS * density));
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Color of the indicator under the selected tab.
     */
    public void setSelectedTabColor(int color) {
        mTabStrip.setSelectedIndicatorColor(color);
    }

    /**
     * Space between the tab's edges and the indicator, in pixels.
     */
    public void setSelectedIndicatorLeftRightPadding(int padding) {
        mTabStrip.setIndicatorLeftRightPadding(padding);
    }

    public void setTextSelectedColor(int color) {
        mTextSelectedColor = color;
    }

    public void setTextDeselectedColor(int color) {
        mTextDeselectedColor = color;
    }

    /**
     * Listener that also gets the ViewPager's page change events.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Layout inflated for each tab and the id of the TextView in it that shows the title.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set first.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clears tabs from any earlier pager before the new ones are built.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        // A null pager leaves the row empty.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final View.OnClickListener tabClickListener = new TabClickListener();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing the strip as parent without attaching gives the tab
            // LinearLayout.LayoutParams, which the cast below relies on.
            View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
            TextView tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            // Zero width with equal weights splits the strip evenly; 3 tabs on a 900 px strip get
            // 300 px each.
            lp.width = 0;
            lp.weight = 1;

            tabTitleView.setText(adapter.getPageTitle(i));
            // One shared listener serves every tab; it finds the clicked tab's index by identity.
            tabView.setOnClickListener(tabClickListener);

            mTabStrip.addView(tabView);
        }

        // The pager may not be on page 0, so the indicator and title colors start at its current
        // page.
        int currentItem = mViewPager.getCurrentItem();
        mTabStrip.onViewPagerPageChanged(currentItem, 0f);
        updateTabTextColors(currentItem);
    }

    /**
     * Every tab layout must contain the title view, since each child is searched for it and
     * recolored.
     */
    private void updateTabTextColors(int selectedPosition) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tabTitleView = (TextView) mTabStrip.getChildAt(i).findViewById(mTabViewTextViewId);
            tabTitleView.setTextColor(i == selectedPosition ? mTextSelectedColor : mTextDeselectedColor);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Brings the current tab into view once the row is attached to a window.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Out-of-range indexes give a null child and are ignored. Example: tab left 600,
            // offset 150, title offset 72 gives a target of 678; HorizontalScrollView clamps the
            // value to its scroll range.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // Only the first tab at rest stays flush left; every other position keeps the title
            // offset.
            if (tabIndex > 0 || positionOffset > 0) {
                // Keeps part of the previous tab in view
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at the int default, the same value as SCROLL_STATE_IDLE, so selections before any
         * drag are handled as idle.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (position >= 0 && position < tabStripChildCount) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);

                View selectedTitle = mTabStrip.getChildAt(position);
                // Scrolls by the same fraction of the tab's width: offset 0.5 on a 300 px tab adds
                // 150 px.
                int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
                scrollToTab(position, extraOffset);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Recorded before forwarding, so onPageSelected can tell whether a drag or settle is
            // in progress.
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager scrolls, onPageScrolled moves the indicator
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Title colors switch on selection whatever the scroll state.
            updateTabTextColors(position);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only a view that is one of the tabs changes the page; any other view is ignored.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Holds the tabs and draws the indicator under the selected one, moved part way towards the
     * next tab while the pager scrolls.
     */
    private static class SlidingTabStrip extends LinearLayout {

        /**
         * Indicator height in dp; at density 3 it is 9 px.
         */
        private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

        private final int mSelectedIndicatorThickness;
        private final Paint mSelectedIndicatorPaint;
        private int mIndicatorLeftRightPadding;

        private int mSelectedPosition;
        private float mSelectionOffset;

        SlidingTabStrip(Context context) {
            super(context);
            // A LinearLayout normally skips onDraw; the indicator is painted there, so drawing
            // must be enabled.
            setWillNotDraw(false);

            mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
            // A new Paint draws black until setSelectedIndicatorColor is called.
            mSelectedIndicatorPaint = new Paint();
        }

        void setSelectedIndicatorColor(int color) {
            mSelectedIndicatorPaint.setColor(color);
            invalidate();
        }

        void setIndicatorLeftRightPadding(int padding) {
            mIndicatorLeftRightPadding = padding;
            invalidate();
        }

        /**
         * Stores the position and fraction that onDraw reads, then requests a redraw.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();

            // Draws nothing when there are no tabs or the stored position is past the last tab.
            if (childCount > 0 && mSelectedPosition < childCount) {
                View selectedTitle = getChildAt(mSelectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();

                // Interpolates toward the next tab: current 0–300 and next 300–600 at offset 0.25
                // give 75–375. The last tab never interpolates.
                if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                    View nextTitle = getChildAt(mSelectedPosition + 1);
                    left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
                }

                // Insets both sides by the padding and draws along the bottom edge: with 32 px
                // padding, 75–375 becomes 107–343, and a 144 px strip at 9 px thickness spans rows
                // 135 to 144.
                canvas.drawRect(left + mIndicatorLeftRightPadding, height - mSelectedIndicatorThickness,
                        right - mIndicatorLeftRightPadding, height, mSelectedIndicatorPaint);
            }
        }
    }
}
