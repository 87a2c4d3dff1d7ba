/*
 * Supplies the pages of a four-page tour pager. Each page is a TourVideoFragment built from a raw
 * video resource and a drawable. The INDEX constants fix which page sits at which position, and
 * getCount keeps positions within 0 to 3.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.fragments.TourVideoFragment;

public class TourVideosViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Page positions used by getItem; their order is the order pages appear in the pager.
     */
    public static final int INDEX_VERSE_DETAIL = 0;
    public static final int INDEX_MULTI_SELECT = 1;
    public static final int INDEX_BOOK_BROWSER = 2;
    public static final int INDEX_HISTORY = 3;

    private Context mContext;

    public TourVideosViewPagerAdapter(FragmentManager supportFragmentManager, Context context) {
        super(supportFragmentManager);
        this.mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the four cases leaves this null, so getItem returns null for it.
        Fragment fragment = null;
        boolean isTablet = mContext.getResources().getBoolean(R.bool.isTablet) || mContext.getResources().getBoolean(R.bool.isXLargeTablet);

        switch (position) {
            case INDEX_VERSE_DETAIL:
                // Each page gets a raw video resource and a drawable that share the same name.
                fragment = TourVideoFragment.newInstance(R.raw.tour_verse_detail, R.drawable.tour_verse_detail);
                break;

            case INDEX_MULTI_SELECT:
                fragment = TourVideoFragment.newInstance(R.raw.tour_multi_select, R.drawable.tour_multi_select);
                break;

            case INDEX_BOOK_BROWSER:
                fragment = TourVideoFragment.newInstance(R.raw.tour_book_browser, R.drawable.tour_book_browser);
                break;

            case INDEX_HISTORY:
                fragment = TourVideoFragment.newInstance(R.raw.tour_history, R.drawable.tour_history);
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Matches the four INDEX constants, so the pager only requests positions 0 to 3.
        return 4;
    }

}
