/*
 * Supplies two ViewPager pages through FragmentPagerAdapter: position 0 is an Old Testament
 * BookBrowserFragment and position 1 a New Testament one. Both are built from the BibleReference
 * given to the constructor, and page titles come from string resources through the stored Context.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.fragments.BookBrowserFragment;

public class BookBrowserViewPagerAdapter extends FragmentPagerAdapter {

    // Private member data
    private Context mContext;
    /**
     * The same reference is passed to both pages' factory methods.
     */
    private BibleReference mBibleReference;

    // Public static constants
    public static final int INDEX_OLD_TESTAMENT = 0;
    public static final int INDEX_NEW_TESTAMENT = 1;


    public BookBrowserViewPagerAdapter(FragmentManager fm, Context context, BibleReference bibleReference) {
        super(fm);
        mContext = context;
        mBibleReference = bibleReference;
    }


    @Override
    public Fragment getItem(int position) {
        // Stays null for any position other than 0 or 1; getCount keeps the pager's positions
        // within that range.
        Fragment fragment = null;

        switch (position) {
            case INDEX_OLD_TESTAMENT:
                fragment = BookBrowserFragment.newOldTestamentInstance(mBibleReference);
                break;

            case INDEX_NEW_TESTAMENT:
                fragment = BookBrowserFragment.newNewTestamentInstance(mBibleReference);
                break;

        }

        return fragment;
    }


    @Override
    public CharSequence getPageTitle(int position) {

        // Null for positions outside the two page indices.
        CharSequence title = null;

        switch (position) {
            case INDEX_OLD_TESTAMENT:
                title = mContext.getString(R.string.book_browser_old_testament_title);
                break;

            case INDEX_NEW_TESTAMENT:
                title = mContext.getString(R.string.book_browser_new_testament_title);
                break;
        }

        return title;
    }


    @Override
    public int getCount() { return 2; }// Show 2 total pages.
}
