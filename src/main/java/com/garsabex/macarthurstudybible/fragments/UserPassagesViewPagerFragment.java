/*
 * Shows the user's saved passages in a tabbed pager whose tabs are labelled bookmarks, notes and
 * highlights for analytics, with two sort toggles that switch loaded pages between book order and
 * date order. onAttach stores the host activity as a ToolbarListener, onCreate reads the starting
 * tab from the arguments, and onCreateView builds the pager, wires the tabs, toggles and back
 * button, then applies night-mode colours and window insets. The two toggles are kept mutually
 * exclusive by their listeners, and the checked one decides the comparator that
 * setUseBookComparator pushes to each child page found by its pager tag. Toolbar menu and
 * background are re-applied through the listener at view creation, menu creation and resume.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.UserPassagesViewPagerAdapter;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.ui.SlidingTabLayout;

public class UserPassagesViewPagerFragment extends BaseFragment {

    private LinearLayout mMasterLayout;
    private LinearLayout mToolbarLayout;
    private LinearLayout mFooterLayout;
    /**
     * Toolbar height in pixels before insets, read from a dimension in onCreateView; the insets
     * listener adds the top inset to this base rather than to the current height, so repeated
     * inset passes don't grow the toolbar.
     */
    private int mToolbarBaseHeight;
    
    private ImageView mHeaderBackButton;

    private ViewPager mViewPager;

    private UserPassagesViewPagerAdapter mAdapter;
    private SlidingTabLayout mSlidingTabsLayout;

    /**
     * Host activity, set in onAttach; null until then, which is why applyActivityChrome checks it.
     */
    private ToolbarListener mCallback;

    private ToggleButton mBookSortButton;
    private ToggleButton mDateSortButton;

    /**
     * Tab shown first; stays 0 when the arguments lack the key, and is kept across configuration
     * changes because the instance is retained.
     */
    private int mDefaultItemIndex = 0;
    public static final String EXTRA_DEFAULT_ITEM_INDEX = "EXTRA_DEFAULT_ITEM_INDEX";

    private CompoundButton.OnCheckedChangeListener mSortButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String action = null;

            if (buttonView.equals(mBookSortButton)) {
                action = "Sort By Book Button";
            } else if (buttonView.equals(mDateSortButton)) {
                action = "Sort By Date Button";
            }

            if (action != null) {
                AnalyticsHelper.sendEvent("User Passages Screen", "Touch", action, 1L);
            }

            // The tag holds the paired sort button
            if (buttonView.getTag() != null && buttonView.getTag() instanceof ToggleButton) {
                ((ToggleButton) buttonView.getTag()).setChecked(!isChecked);
                buttonView.setTextColor(getResources().getColor(isChecked ? R.color.white : R.color.lt_grey3));

                if (isChecked) {
                    setUseBookComparator(mBookSortButton.isChecked());
                }
            }
        }
    };

    /**
     * Stores the starting tab in the arguments bundle so it is restored with the fragment;
     * onCreate reads it back.
     */
    public static UserPassagesViewPagerFragment newInstance(int defaultItemIndex) {
        Bundle bundle = new Bundle();
        UserPassagesViewPagerFragment userPassagesViewPagerFragment = new UserPassagesViewPagerFragment();
        bundle.putInt(EXTRA_DEFAULT_ITEM_INDEX, defaultItemIndex);
        userPassagesViewPagerFragment.setArguments(bundle);
        return userPassagesViewPagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(EXTRA_DEFAULT_ITEM_INDEX)) {
                mDefaultItemIndex = args.getInt(EXTRA_DEFAULT_ITEM_INDEX);
            }
        }

        // Needed for onCreateOptionsMenu to be called, which re-applies the toolbar chrome.
        setHasOptionsMenu(true);

        AnalyticsHelper.sendScreenView("User Passages Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Keeps this fragment instance and its fields across configuration changes; the views are
        // still rebuilt each time onCreateView runs.
        setRetainInstance(true);

        View rootView = inflater.inflate(R.layout.fragment_user_passages_view_pager, container, false);

        mMasterLayout = (LinearLayout) rootView.findViewById(R.id.user_passages_master_layout);
        mToolbarLayout = (LinearLayout) rootView.findViewById(R.id.user_passages_toolbar_layout);
        mFooterLayout = (LinearLayout) rootView.findViewById(R.id.user_passages_footer_layout);

        mHeaderBackButton = (ImageView) rootView.findViewById(R.id.user_passages_header_back_button);

        mViewPager = (ViewPager) rootView.findViewById(R.id.user_passages_view_pager);

        mSlidingTabsLayout = (SlidingTabLayout) rootView.findViewById(R.id.user_passages_sliding_tabs_layout);

        mBookSortButton = (ToggleButton) rootView.findViewById(R.id.user_passages_book_sort_button);
        mDateSortButton = (ToggleButton) rootView.findViewById(R.id.user_passages_date_sort_button);

        mToolbarBaseHeight = getResources().getDimensionPixelSize(R.dimen.global_toolbar_height);

        // The adapter receives the book toggle's state as laid out, so pages it creates start in
        // that order before any toggle event.
        mAdapter = new UserPassagesViewPagerAdapter(getChildFragmentManager(), getActivity(), mBookSortButton.isChecked());

        mViewPager.setAdapter(mAdapter);

        mSlidingTabsLayout.setTextSelectedColor(getResources().getColor(R.color.white));
        mSlidingTabsLayout.setTextDeselectedColor(getResources().getColor(R.color.lt_grey3));

        mSlidingTabsLayout.setSelectedTabColor(getResources().getColor(R.color.transparent));

        mSlidingTabsLayout.setCustomTabView(R.layout.tab_user_passages, R.id.tab_user_passages_title);
        mSlidingTabsLayout.setViewPager(mViewPager);

        mHeaderBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        
        mSlidingTabsLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                String action = null;

                // Positions 0, 1 and 2 map to the three tab labels; any other position sends no
                // event.
                switch (position)
                {
                    case 0:
                        action = "Bookmarks Tab";
                        break;
                    case 1:
                        action = "Notes Tab";
                        break;
                    case 2:
                        action = "Highlights Tab";
                        break;
                }

                if (action != null) {
                    AnalyticsHelper.sendEvent("User Passages Screen", "Touch", action, 1L);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Checking one toggle unchecks the other. Trace: checking book calls setChecked(false) on
        // date, which runs the date listener with false; it calls setChecked(true) on book,
        // already true, so no further callback and the chain stops. Since the partner's listener
        // also runs, one tap sends both sort events.
        mBookSortButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                AnalyticsHelper.sendEvent("User Passages Screen", "Touch", "Sort By Book Button", 1L);

                mDateSortButton.setChecked(!isChecked);
                mBookSortButton.setTextColor(getResources().getColor(isChecked ? R.color.white : R.color.lt_grey3));

                // Only the listener whose button became checked changes the comparator, so the
                // order is set once per switch.
                if (isChecked) {
                    setUseBookComparator(true);
                }
            }
        });

        mDateSortButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                AnalyticsHelper.sendEvent("User Passages Screen", "Touch", "Sort By Date Button", 1L);
                
                mBookSortButton.setChecked(!isChecked);
                mDateSortButton.setTextColor(getResources().getColor(isChecked ? R.color.white : R.color.lt_grey3));

                if (isChecked) {
                    setUseBookComparator(false);
                }
            }
        });
        
        // Applies the toggle state to whatever page fragments the child manager already holds
        // under pager tags; on first creation there may be none, and the adapter's constructor
        // argument covers new pages.
        setUseBookComparator(mBookSortButton.isChecked());

        // Opens the tab requested through newInstance.
        mViewPager.setCurrentItem(mDefaultItemIndex);

        // The night-mode setting is read once per view creation, so a change shows when the view
        // is next rebuilt.
        if (SettingsHelper.getSettingNightReadingMode()) {
            mMasterLayout.setBackgroundColor(getResources().getColor(R.color.black));
            mBookSortButton.setBackgroundResource(R.drawable.user_passages_sort_button_night_mode_background);
            mDateSortButton.setBackgroundResource(R.drawable.user_passages_sort_button_night_mode_background);
        } else {
            mMasterLayout.setBackgroundColor(getResources().getColor(R.color.white));
            mBookSortButton.setBackgroundResource(R.drawable.user_passages_sort_button_background);
            mDateSortButton.setBackgroundResource(R.drawable.user_passages_sort_button_background);
        }

        // Does nothing if onAttach has not yet set the callback.
        applyActivityChrome();
        applyWindowInsets(rootView);

        return rootView;
    }

    private void applyWindowInsets(View rootView) {
        // Falls back to a lookup when the field is null; if any needed view is missing, no insets
        // listener is installed.
        View masterLayout = mMasterLayout != null ? mMasterLayout : rootView.findViewById(R.id.user_passages_master_layout);
        if (masterLayout == null || mToolbarLayout == null || mFooterLayout == null || mViewPager == null) {
            return;
        }

        // Paddings are captured once, from the inflated layout, so each inset pass adds the insets
        // to these bases instead of to padding already enlarged by an earlier pass.
        int toolbarLeft = mToolbarLayout.getPaddingLeft();
        int toolbarTop = mToolbarLayout.getPaddingTop();
        int toolbarRight = mToolbarLayout.getPaddingRight();
        int toolbarBottom = mToolbarLayout.getPaddingBottom();

        int footerLeft = mFooterLayout.getPaddingLeft();
        int footerTop = mFooterLayout.getPaddingTop();
        int footerRight = mFooterLayout.getPaddingRight();
        int footerBottom = mFooterLayout.getPaddingBottom();

        int viewPagerLeft = mViewPager.getPaddingLeft();
        int viewPagerTop = mViewPager.getPaddingTop();
        int viewPagerRight = mViewPager.getPaddingRight();
        int viewPagerBottom = mViewPager.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(masterLayout, (view, insets) -> {
            // System bars and display cutout are merged so content clears both.
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            ViewGroup.LayoutParams toolbarLayoutParams = mToolbarLayout.getLayoutParams();
            // Example: with a 56 px base and a 24 px status bar, the toolbar becomes 80 px tall
            // and its top padding grows by 24 px, keeping its content below the bar.
            int toolbarHeight = mToolbarBaseHeight + systemInsets.top;
            // Layout params are reset only when the height changes, avoiding a layout request on
            // every pass.
            if (toolbarLayoutParams.height != toolbarHeight) {
                toolbarLayoutParams.height = toolbarHeight;
                mToolbarLayout.setLayoutParams(toolbarLayoutParams);
            }

            mToolbarLayout.setPadding(
                    toolbarLeft + systemInsets.left,
                    toolbarTop + systemInsets.top,
                    toolbarRight + systemInsets.right,
                    toolbarBottom
            );

            // The pager takes only the side insets; the toolbar and footer around it absorb top
            // and bottom.
            mViewPager.setPadding(
                    viewPagerLeft + systemInsets.left,
                    viewPagerTop,
                    viewPagerRight + systemInsets.right,
                    viewPagerBottom
            );

            // The footer takes the bottom inset along with the sides.
            mFooterLayout.setPadding(
                    footerLeft + systemInsets.left,
                    footerTop,
                    footerRight + systemInsets.right,
                    footerBottom + systemInsets.bottom
            );

            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });
        // Requests an inset pass now so padding is applied even if insets were dispatched before
        // the listener was set.
        ViewCompat.requestApplyInsets(masterLayout);
    }

    /**
     * Sets the activity's toolbar menu and background for this screen; called from onCreateView,
     * onCreateOptionsMenu and onResume so they are re-set each time this screen is shown or its
     * menu is rebuilt.
     */
    private void applyActivityChrome() {
        if (mCallback == null) {
            return;
        }

        mCallback.setToolbarMenu(8);
        mCallback.setBackground(Enums.MainActivityBackgroundType.PRIMARY_COLOR);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        applyActivityChrome();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host that doesn't implement ToolbarListener; the rethrown
            // exception names the activity class.
            mCallback = (ToolbarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mAdapter is null until onCreateView has run; otherwise the pager re-queries its pages on
        // each resume.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        applyActivityChrome();
    }

    /**
     * Walks every adapter position, looks up the child fragment registered under that position's
     * tag, and forwards the order to each one that is a UserPassagesFragment; positions with no
     * fragment yet are skipped. Requires onCreateView to have run, since it reads mAdapter and
     * mViewPager.
     */
    public void setUseBookComparator(boolean useBookComparator) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            String tag = getFragmentTag(mViewPager.getId(), i);
            Fragment childFragment = getChildFragmentManager().findFragmentByTag(tag);

            if (childFragment != null && childFragment instanceof UserPassagesFragment) {
                UserPassagesFragment userPassagesFragment = (UserPassagesFragment) childFragment;
                userPassagesFragment.setUseBookComparator(useBookComparator);
            }
        }
    }

    //This must be the same format used by the FragmentPagerAdapter
    private String getFragmentTag(int viewPagerId, int fragmentPosition) {
        // Example: a pager with id 42 at position 1 gives "android:switcher:42:1"; a tag in any
        // other format finds no fragment, so the sort change would reach no page.
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
    }
}
