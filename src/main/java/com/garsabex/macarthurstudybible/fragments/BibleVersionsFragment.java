/*
 * Shows a horizontal list of Bible versions that always starts with the built-in ESV entry,
 * followed by any versions held in the helper's cache. The list is filled when the view is built,
 * and it is rebuilt whenever a download-finished broadcast arrives while the fragment is resumed.
 * Selection state lives on the BibleVersion objects themselves. It is matched by title against the
 * stored setting, and when no listed title matches, ESV is marked selected and the setting is
 * rewritten. The hosting activity must implement the adapter's listener interface; it is captured
 * in onAttach and handed to the adapter in onCreateView.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.BibleVersionListAdapter;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.list_items.BaseListItem;
import com.garsabex.macarthurstudybible.models.BibleVersion;
import com.garsabex.macarthurstudybible.ui.WrapContentLinearLayoutManager;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;

public class BibleVersionsFragment extends BaseFragment {

    /**
     * Static, so every instance of this fragment reuses the same list item wrapping
     * BibleVersionHelper.mESVBible, and the ESV row keeps its identity across rebuilds.
     */
    private static final BibleVersionListAdapter.BibleVersionListItem mESVBibleVersionListItem =
            new BibleVersionListAdapter.BibleVersionListItem(BibleVersionHelper.mESVBible);

    private ArrayList<BaseListItem> mListItems;
    private BibleVersionListAdapter.LoadingListItem mLoadingListItem;
    /**
     * Set in onAttach, which runs before onCreateView, so the adapter is built with the hosting
     * activity as its listener.
     */
    private BibleVersionListAdapter.BibleVersionListAdapterListener mBibleVersionListAdapterListener;
    private WrapContentLinearLayoutManager mLayoutManager;
    private BibleVersionListAdapter mRawAdapter;
    private AlphaInAnimationAdapter mAdapter;

    protected ViewGroup mMasterLayout;
    protected TextView mTitleTextView;
    protected RecyclerView mRecyclerView;

    public static BibleVersionsFragment newInstance() {
        Bundle args = new Bundle();
        BibleVersionsFragment fragment = new BibleVersionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public BibleVersionsFragment() {
        mLoadingListItem = new BibleVersionListAdapter.LoadingListItem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        AnalyticsHelper.sendScreenView("Text Settings Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_bible_versions, container, false);

        mMasterLayout = v.findViewById(R.id.bible_picker_master_layout);
        mTitleTextView = v.findViewById(R.id.bible_picker_title_text_view);
        mRecyclerView = v.findViewById(R.id.bible_picker_recycler_view);

        mListItems = new ArrayList<>();
        // First selection pass covers only ESV: it is marked selected when its title equals the
        // stored selection, which defaults to "ESV Bible English" when nothing has been saved.
        String selectedBible = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
        BibleVersionHelper.mESVBible.setIsSelected(TextUtils.equals(BibleVersionHelper.mESVBible.getTitle(), selectedBible));
        mListItems.add(mESVBibleVersionListItem);

        mRawAdapter = new BibleVersionListAdapter(getActivity(), mListItems, mBibleVersionListAdapterListener);
        mAdapter = new AlphaInAnimationAdapter(mRawAdapter);
        mLayoutManager = new WrapContentLinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mMasterLayout.setBackgroundColor(getResources().getColor(SettingsHelper.getSettingNightReadingMode() ?
                R.color.black : R.color.white));

        mTitleTextView.setTextColor(getResources().getColor(SettingsHelper.getSettingNightReadingMode() ?
                R.color.white : R.color.black));

        // A null cache leaves the list holding only ESV until a download broadcast triggers
        // setupBibleVersions.
        BibleVersion[] mBibleVersionCache = BibleVersionHelper.getBibleVersionCache();
        if (mBibleVersionCache != null) {
            setupBibleVersions(mBibleVersionCache);
        }

        return v;
    }

    /**
     * Rereads the cache on each broadcast; setupBibleVersions accepts a null array and then shows
     * ESV alone.
     */
    private final BroadcastReceiver mDownloadFinishedBroadcastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupBibleVersions(BibleVersionHelper.getBibleVersionCache());
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the receiver is active only while the
        // fragment is resumed and each registration has a matching unregister.
        registerNotExportedReceiver(
                mDownloadFinishedBroadcastListener,
                new IntentFilter("com.garsabex.macarthurstudybible.BIBLE_DOWNLOADED_NOTIFICATION_KEY"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mDownloadFinishedBroadcastListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the adapter and layout manager with the view; onCreateView builds new ones, along
        // with a fresh list, when the view is recreated.
        mRawAdapter = null;
        mAdapter = null;
        mLayoutManager = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener fails here with a message naming its
            // class, rather than failing later inside the adapter.
            mBibleVersionListAdapterListener =
                    (BibleVersionListAdapter.BibleVersionListAdapterListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement BibleVersionListAdapter.BibleVersionListAdapterListener.");
        }
    }

    /**
     * Rebuilds from scratch: clearing and re-adding ESV first keeps ESV at position 0, followed by
     * one item per cached version in array order. For example, a cache of 2 versions yields 3
     * rows. Selection is then reapplied because the new items wrap objects whose flags may be
     * stale.
     */
    private void setupBibleVersions(BibleVersion[] bibleVersions) {
        mListItems.clear();
        mListItems.add(mESVBibleVersionListItem);

        if (bibleVersions != null) {
            for (int bibleIndex = 0; bibleIndex < bibleVersions.length; bibleIndex++) {
                mListItems.add(new BibleVersionListAdapter.BibleVersionListItem(bibleVersions[bibleIndex]));
            }
        }

        String selectedBible = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
        selectBibleVersion(selectedBible);
    }

    /**
     * Sets every listed version's flag by title equality and writes the matching title back to the
     * setting. If the stored title is absent, for example because its version is no longer in the
     * cache, ESV is selected and the setting is reset to its default. Requires onCreateView to
     * have run, since it notifies mAdapter.
     */
    private void selectBibleVersion(String selectedBibleTitle) {
        boolean selectedBibleIsItem = false;

        for (int itemIndex = 0; itemIndex < mListItems.size(); itemIndex++) {
            if (mListItems.get(itemIndex) instanceof BibleVersionListAdapter.BibleVersionListItem) {
                BibleVersion bibleVersion =
                        ((BibleVersionListAdapter.BibleVersionListItem) mListItems.get(itemIndex)).getBibleVersion();

                if (bibleVersion != null) {
                    bibleVersion.setIsSelected(TextUtils.equals(bibleVersion.getTitle(), selectedBibleTitle));
                    if (bibleVersion.getIsSelected()) {
                        selectedBibleIsItem = true;
                        SettingsHelper.setString("SETTINGS_SELECTED_BIBLE_KEY", bibleVersion.getTitle());
                    }
                }
            }
        }

        // Fall back to the ESV Bible when the stored selection is not in the list
        if (!selectedBibleIsItem) {
            BibleVersionHelper.mESVBible.setIsSelected(true);
            SettingsHelper.setString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
        }

        // Notifies the animation wrapper, because that wrapper is the adapter actually attached to
        // the RecyclerView.
        mAdapter.notifyDataSetChanged();
    }
}
