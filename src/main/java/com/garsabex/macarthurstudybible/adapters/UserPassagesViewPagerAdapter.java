/*
 * Feeds a tabbed pager three fixed pages of the user's saved passages, building each page's
 * fragment on demand and looking up its localized tab title. The position constants tie getItem
 * and getPageTitle together, so a page's fragment and its title always share one index, and
 * getCount must equal the number of constants. Every fragment gets the sort flag given to the
 * constructor, so all three pages open with the same ordering.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.fragments.UserBookmarksFragment;
import com.garsabex.macarthurstudybible.fragments.UserHighlightsFragment;
import com.garsabex.macarthurstudybible.fragments.UserNotesFragment;

/**
 * Three fixed pages of the user's passages: bookmarks, notes and highlights. Each page starts with
 * the sort order given to the constructor.
 */
public class UserPassagesViewPagerAdapter extends FragmentPagerAdapter {

    // Private member data
    private Context mContext;
    /**
     * Passed unchanged to each fragment's newInstance; it is set only in the constructor, so it
     * holds for the adapter's lifetime.
     */
    private boolean mUseBookComparator;

    // Page positions
    private static final int INDEX_BOOKMARKS = 0;
    private static final int INDEX_NOTES = 1;
    private static final int INDEX_HIGHLIGHTS = 2;


    public UserPassagesViewPagerAdapter(FragmentManager fm, Context context, boolean useBookComparator) {
        super(fm);
        mContext = context;
        mUseBookComparator = useBookComparator;
    }


    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 2 matches no case and returns null; the pager asks only for
        // positions below getCount.
        Fragment fragment = null;

        switch (position) {
            case INDEX_BOOKMARKS:
                fragment = UserBookmarksFragment.newInstance(mUseBookComparator);
                break;

            case INDEX_NOTES:
                fragment = UserNotesFragment.newInstance(mUseBookComparator);
                break;

            case INDEX_HIGHLIGHTS:
                fragment = UserHighlightsFragment.newInstance(mUseBookComparator);
                break;
        }

        return fragment;
    }


    @Override
    public CharSequence getPageTitle(int position) {

        // As in getItem, an unknown position yields null.
        CharSequence title = null;

        switch (position) {
            case INDEX_BOOKMARKS:
                title = mContext.getString(R.string.user_passages_bookmarks_tab_title);
                break;

            case INDEX_NOTES:
                title = mContext.getString(R.string.user_passages_notes_tab_title);
                break;

            case INDEX_HIGHLIGHTS:
                title = mContext.getString(R.string.user_passages_highlights_tab_title);
                break;
        }

        return title;
    }


    @Override
    public int getCount() { return 3; }
}
