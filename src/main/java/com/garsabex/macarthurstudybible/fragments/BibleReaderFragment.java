/*
 * Shows the Bible as a vertical RecyclerView of chapter views fed by BibleAdapter, and keeps track
 * of the reading location as the list moves. Scroll-idle events, the first layout and jumps call
 * updateCurrentLocation, which turns the top chapter view's scroll into a character offset and
 * then a BibleReference, saves it in settings and reports it to the host activity. A jump to a
 * verse is done in two steps: the chapter item is positioned, then a fine scroll brings the
 * verse's line under the toolbar once the chapter's TextView has a layout, retried from a posted
 * runnable and from onScrolled. Broadcasts, resume and notifyDataSetChanged rebind the adapter
 * while snapshotting and restoring the top chapter and character offset, with retries while the
 * adapter is empty. The host activity must implement ToolbarListener and BibleReaderListener, and
 * toolbars and narration buttons are driven through ToolbarListener.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.BibleAdapter;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.cross_refs.FootnotesData;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;

public class BibleReaderFragment extends BaseFragment {
    /**
     * Implemented by the host activity and called from updateCurrentLocation each time it computes
     * a location; when only the second visible chapter is used, that value is passed on without a
     * null check.
     */
    public interface BibleReaderListener {
        void onCurrentLocationUpdated(BibleReference location);
    }

    /**
     * Pixels of drag accumulated in one direction before the toolbars are hidden (dragging down)
     * or shown (dragging up).
     */
    private static final float HIDE_TOOLBARS_SCROLL_SLOP = 20;
    /**
     * The content refresh runnable reposts itself at this delay while the adapter has no items.
     */
    private static final int CONTENT_REFRESH_RETRY_DELAY_MILLIS = 250;
    /**
     * Attempts reach 20 on the twentieth run, so there are at most 20 runs: one posted at once and
     * 19 delayed, about 4.75 s in all.
     */
    private static final int CONTENT_REFRESH_RETRY_LIMIT = 20;
    /**
     * Retry delay for a queued fine scroll while the target chapter has no layout yet.
     */
    private static final int FINE_SCROLL_RETRY_DELAY_MILLIS = 16;
    /**
     * At most 10 runs of the fine-scroll runnable: the first posted at once, then 9 more at 16 ms
     * apart, about 144 ms.
     */
    private static final int FINE_SCROLL_RETRY_LIMIT = 10;

    private BibleAdapter mBibleAdapter;
    private BibleTextHelper mBibleTextHelper;
    private BibleReaderListener mBibleReaderListener;
    private MediaPlayerManager mMediaPlayerManager;
    /**
     * Null until updateCurrentLocation first finds a reference; getCurrentLocation substitutes
     * Genesis 1:1 meanwhile.
     */
    private BibleReference mCurrentLocation = null;
    /**
     * Location that arrived while the fragment was not visible; applied and cleared in onResume.
     */
    private BibleReference mAutoLoadLocation = null;
    private RecyclerView mBibleReaderList;
    private LinearLayoutManager mLayoutManager;
    private boolean mIsTrackingNarration = false;
    /**
     * Set by the public scrollToLocation and read-and-cleared by refreshContentPreservingLocation,
     * so the next refresh rebinds without restoring a snapshot taken before the jump.
     */
    private boolean mSkipNextContentRefreshRestore;
    /**
     * Persist flag of the queued fine scroll; reset to true whenever the queue is consumed or
     * cancelled.
     */
    private boolean mPersistFineScrollLocation = true;
    /**
     * Counts content-refresh runs that found an empty adapter; reset by scheduleContentRefresh and
     * by every jump.
     */
    private int mPendingContentRefreshAttempts;
    private int mPendingFineScrollAttempts;
    /**
     * A non-null value means a fine scroll is queued; the two fields after it hold that scroll's
     * other arguments.
     */
    private BibleReference mFineScrollLocation;
    private Integer mFineScrollCharacterOffset;
    private boolean mFineScrollSmoothScroll;

    private ToolbarListener mCallback;

    /**
     * Passes an empty arguments bundle.
     */
    public static BibleReaderFragment newInstance() {
        Bundle args = new Bundle();

        BibleReaderFragment fragment  = new BibleReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each cast runs in turn, and a failure is rethrown with a message naming the interface the
     * activity lacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ToolbarListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }

        try {
            mBibleReaderListener = (BibleReaderListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement BibleReaderListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        setHasOptionsMenu(true);

        AnalyticsHelper.sendScreenView("Bible Reader Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The instance is kept across activity recreation, so fields such as mAutoLoadLocation and
        // the narration tracking flag survive, while the list and adapter are rebuilt here.
        setRetainInstance(true);

        mBibleTextHelper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
        mMediaPlayerManager = MediaPlayerManager.getInstance();

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bible_reader, container, false);

        mBibleReaderList = (RecyclerView)rootView.findViewById(R.id.bible_reader_list);
        // mBibleListener receives verse selection and first-bind events from the adapter.
        mBibleAdapter = new BibleAdapter(getActivity(), mBibleListener);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mBibleReaderList.setLayoutManager(mLayoutManager);
        mBibleReaderList.setItemAnimator(new DefaultItemAnimator());
        mBibleReaderList.setAdapter(mBibleAdapter);

        // On idle the location is recorded; on every scroll event a queued fine scroll is tried;
        // while dragging the toolbars are hidden or shown.
        mBibleReaderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Signed drag total, kept within -SLOP to +SLOP and reset to zero whenever scrolling
            // stops.
            private float startScroll = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Check if scrolling has stopped
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    // Reset so each new gesture starts counting from zero in either direction.
                    startScroll = 0;
                    updateCurrentLocation();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scroll events let a queued fine scroll run as soon as the target chapter is laid
                // out, without waiting for the retry runnable.
                consumePendingFineScroll();

                // Track when the user drags the list
                if (mBibleReaderList.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Toolbar hiding only happens with no verse selected and on non-tablet
                    // layouts.
                    if (mBibleTextHelper != null && mBibleTextHelper.getSelectedRange() == null && !getResources().getBoolean(R.bool.isTablet)) {
                        // Accumulate the scroll separately for each direction
                        if (startScroll < HIDE_TOOLBARS_SCROLL_SLOP && dy > 0) {
                            // Do the hide/show on scroll down
                            startScroll += dy;

                            // Scroll deltas can jump past the threshold, so clamp to exactly the threshold.
                            if (startScroll > HIDE_TOOLBARS_SCROLL_SLOP)  {
                                // Example: drags of dy 8, 8 and 9 give 8, 16, then 25 clamped to
                                // 20, so the hide fires on the third event; further downward drags
                                // are then ignored because the total is no longer below 20.
                                startScroll = HIDE_TOOLBARS_SCROLL_SLOP;
                            }

                            if (startScroll == HIDE_TOOLBARS_SCROLL_SLOP) {
                                // Hide the toolbars
                                if (mCallback != null
                                        && mMediaPlayerManager != null && mMediaPlayerManager.getNarrationState() == MediaPlayerManager.NARRATION_STATE_OFF
                                        && mCallback != null) {
                                    // Toolbars stay visible while narration is in any state other
                                    // than off.
                                    mCallback.hideToolbars(true);
                                }
                            }
                        } else if (startScroll > -HIDE_TOOLBARS_SCROLL_SLOP && dy < 0) {
                            // Do the show/hide on scroll up
                            startScroll += dy;

                            // Scroll deltas can jump past the threshold, so clamp to exactly the threshold.
                            if (startScroll < -HIDE_TOOLBARS_SCROLL_SLOP)  {
                                // Starting from +20, an upward drag must total 40 px to reach -20
                                // and show the toolbars, for example dy -10 gives 10, not yet the
                                // threshold.
                                startScroll = -HIDE_TOOLBARS_SCROLL_SLOP;
                            }

                            if (startScroll == -HIDE_TOOLBARS_SCROLL_SLOP) {
                                // Show the toolbars
                                if (mCallback != null
                                        && mMediaPlayerManager != null && mMediaPlayerManager.getNarrationState() == MediaPlayerManager.NARRATION_STATE_OFF
                                        && mCallback != null) {
                                    mCallback.showToolbars();
                                }
                            }
                        }
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Queued refreshes and fine scrolls are dropped so none runs while the fragment is paused.
        if (mBibleReaderList != null) {
            mBibleReaderList.removeCallbacks(mContentRefreshRunnable);
            mBibleReaderList.removeCallbacks(mPendingFineScrollRunnable);
        }

        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is caught below.
            getActivity().unregisterReceiver(mBibleReaderReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered; no action is needed.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // All three actions lead to the same content refresh.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garsabex.macarthurstudybible.BIBLE_READER_CONNECTION_SUCCESSFUL_NOTIFICATION_KEY");
        intentFilter.addAction("com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY");
        intentFilter.addAction("com.garsabex.macarthurstudybible.REFRESH_BIBLE_READER_NOTIFICATION_KEY");
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // fragment is resumed.
        registerNotExportedReceiver(mBibleReaderReceiver, intentFilter);

        if (mAutoLoadLocation != null) {
            // Saved first, as the first layout of a rebuilt list scrolls to the saved location.
            SettingsHelper.setSettingCurrentBibleLocation(mAutoLoadLocation);
            // This jump sets the skip flag, so the refresh scheduled below rebinds without pulling
            // the list back to the pre-jump snapshot.
            scrollToLocation(mAutoLoadLocation, false);

            // Remove the saved current location now that it has been scrolled to
            mAutoLoadLocation = null;
        }

        // Runs on every resume and keeps retrying while the adapter reports no items.
        scheduleContentRefresh();
    }

    /**
     * Rebuilds the toolbar set from the selection state; setSelectedRange calls
     * invalidateOptionsMenu so this runs again after each select or deselect.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (mCallback != null) {
            if (mBibleTextHelper != null && mBibleTextHelper.getSelectedRange() == null) {
                // There is no verse selected, so show the Bible Reader toolbar
                mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
                mCallback.setToolbarSearch(android.view.View.VISIBLE);
                mCallback.setToolbarMenu(android.view.View.VISIBLE);
                mCallback.setToolbarVerseSelected(android.view.View.GONE);

                mCallback.setToolbarBack(android.view.View.GONE, -1);
            } else {
                // There is a verse selected, so show the above verse selected toolbar
                mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
                mCallback.setToolbarVerseSelected(android.view.View.VISIBLE);

                mCallback.setToolbarSearch(android.view.View.GONE);
                mCallback.setToolbarMenu(android.view.View.GONE);

                mCallback.setToolbarBack(android.view.View.VISIBLE, R.drawable.ic_menu_arrow_back);
            }

            // Hide the verse detail toolbar for good measure
            mCallback.setToolbarVerseDetail(android.view.View.GONE);
            mCallback.setToolbarNote(android.view.View.GONE, -1, false);

            mCallback.setBackground(Enums.MainActivityBackgroundType.WHITE);
            mCallback.setFooterMasterVisibility(android.view.View.VISIBLE);
            mCallback.setSubToolbarVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Only stored; takes effect at the next onResume.
     */
    public void setAutoLoadLocation(BibleReference location) {
        mAutoLoadLocation = location;
    }

    /**
     * Returns a new Genesis 1:1 reference on each call until a location has been recorded.
     */
    public BibleReference getCurrentLocation() {
        if (mCurrentLocation == null) {
            return new BibleReference("Genesis", 1, 1);
        }

        return mCurrentLocation;
    }

    /**
     * Public jumps always persist the new location and suppress the next snapshot restore.
     */
    public void scrollToLocation(BibleReference location, boolean smoothScroll) {
        mSkipNextContentRefreshRestore = true;
        scrollToLocation(location, null, smoothScroll, true);
    }

    /**
     * A non-null characterOffset is used instead of the verse's own offset, and persistLocation
     * decides whether settings are written. Three cases: verse 0 with no offset scrolls to the
     * chapter top; a target chapter already first visible is fine-scrolled at once; any other
     * chapter is positioned and its fine scroll queued.
     */
    private void scrollToLocation(final BibleReference location, final Integer characterOffset, final boolean smoothScroll, final boolean persistLocation) {
        if (mBibleTextHelper != null) {
            if (mBibleReaderList != null) {
                // A pending refresh and any fling are stopped so neither moves the list after this
                // jump.
                mBibleReaderList.removeCallbacks(mContentRefreshRunnable);
                mPendingContentRefreshAttempts = 0;
                mBibleReaderList.stopScroll();
            }
            // An index of -1 means the reference has no list position, and the method then does
            // nothing.
            int index = mBibleTextHelper.getIndexFromBibleReference(location);
            int firstVisibleItemPosition = mLayoutManager != null ? mLayoutManager.findFirstVisibleItemPosition() : RecyclerView.NO_POSITION;
            // Example: a reference with raw verse 0 and no offset targets the chapter top; a
            // restore always passes an offset, so it never takes this case.
            boolean scrollToTopOfChapter = (characterOffset == null && location.getRawVerse() == 0);

            if (index > -1) {
                if (scrollToTopOfChapter) {
                    // Scroll to the top of the chapter (i.e. when there is no verse to target)
                    if (mBibleReaderList != null) {
                        mBibleReaderList.removeCallbacks(mPendingFineScrollRunnable);
                    }
                    // Clearing the queued fine scroll keeps an older target from pulling the list
                    // away from the chapter top later.
                    mFineScrollLocation = null;
                    mFineScrollCharacterOffset = null;
                    mFineScrollSmoothScroll = false;
                    mPersistFineScrollLocation = true;

                    if (mLayoutManager != null) {
                        mLayoutManager.scrollToPositionWithOffset(index, 0);
                    } else {
                        mBibleReaderList.scrollToPosition(index);
                    }
                    if (mBibleReaderList != null) {
                        // Posted so the location is read after the list has laid out at the new
                        // position.
                        mBibleReaderList.post(new Runnable() {
                            @Override
                            public void run() {
                                updateCurrentLocation(persistLocation);
                            }
                        });
                    }
                } else if (firstVisibleItemPosition != RecyclerView.NO_POSITION && index == firstVisibleItemPosition) {
                    // The chapter is already displayed, so this is a fine scroll.
                    scrollToFineLocation(location, characterOffset, smoothScroll, persistLocation);
                } else {
                    // Different chapter so do the normal scroll first; the fine scroll is retried once the chapter view is laid out.
                    if (mLayoutManager != null) {
                        // Positions the chapter at the list top; the verse line is reached later
                        // by the queued fine scroll.
                        mLayoutManager.scrollToPositionWithOffset(index, 0);
                    } else {
                        mBibleReaderList.scrollToPosition(index);
                    }

                    mFineScrollLocation = location;
                    mFineScrollCharacterOffset = characterOffset;
                    mFineScrollSmoothScroll = smoothScroll;
                    mPersistFineScrollLocation = persistLocation;

                    // The runnable retries until the chapter view has a text layout; onScrolled
                    // may consume the same queue first.
                    schedulePendingFineScroll();
                }
            }
        }
    }

    private void scrollToFineLocation(BibleReference location, boolean smoothScroll) {
        scrollToFineLocation(location, null, smoothScroll, true);
    }

    /**
     * Works on the list's first child, which callers reach only after checking that the target
     * chapter is the first visible item. The verse's character offset gives a text line, and that
     * line's top, less the visible toolbar height, becomes the scroll amount.
     */
    private void scrollToFineLocation(final BibleReference location, final Integer characterOffset, final boolean smoothScroll, final boolean persistLocation) {
        if (mBibleTextHelper != null) {
            final ViewGroup view = ((ViewGroup) mBibleReaderList.getChildAt(0));

            // No child view means the list has no laid-out content yet.
            if (view == null) {
                // Abort if there is no visible chapter view.
                return;
            }

            TextView textView = (TextView) view.findViewById(R.id.list_item_bible_chapter_text_view);
            // An explicit offset (from a snapshot restore) wins over the offset computed from the
            // reference.
            int charIndex = characterOffset != null ? characterOffset : mBibleTextHelper.getCharacterOffsetInReader(location);

            int line;
            int fuzz;
            try {
                line = textView.getLayout().getLineForOffset(charIndex);
                // Only add fuzz when the line is 3rd or later. If it is the 1st or 2nd line, going past the beginning of the first line could send
                // you to the previous chapter number. So don't do it in that case.
                fuzz = line > 1 ? 5 : 0;
            } catch (NullPointerException e) {
                // There was no layout. Just abort here.
                return;
            }

            Rect rect = new Rect();
            textView.getLineBounds(line, rect);

            // Nothing is scrolled without the callback, because the toolbar height comes from it.
            if (mCallback != null) {
                // The line's top, which getLineBounds gives with the text view's top padding.
                int yOff = Math.round(rect.top) - fuzz;

                int visibleToolbarHeight = mCallback.getVisibleToolbarHeight();

                final int index = mBibleTextHelper.getIndexFromBibleReference(location);
                // The offset is measured from the chapter view's own top, so view.getTop() is not
                // needed here. Example: rect.top 316 (padding included) and fuzz 5 give yOff 311;
                // with a 56 px toolbar the offset is 56 - 311 = -255, which puts that line just
                // under the toolbar.
                if (!smoothScroll && mLayoutManager != null && index != -1) {
                    mLayoutManager.scrollToPositionWithOffset(index, visibleToolbarHeight - yOff);
                    // Posted so the location is read once the positioning layout pass has run.
                    mBibleReaderList.post(new Runnable() {
                        @Override
                        public void run() {
                            updateCurrentLocation(persistLocation);
                        }
                    });
                } else {
                    // scrollBy is relative to the list, so the chapter view's top is added.
                    // Example: view top -100 and yOff 311 give 211; with a 56 px toolbar the list
                    // scrolls by 155.
                    yOff += view.getTop();

                    if (smoothScroll) {
                        mBibleReaderList.smoothScrollBy(0, yOff - visibleToolbarHeight);
                    } else {
                        mBibleReaderList.scrollBy(0, yOff - visibleToolbarHeight);
                    }

                    // Read immediately; for a smooth scroll this is the position before the
                    // animation, and the idle callback records the final one later with
                    // persistence on.
                    updateCurrentLocation(persistLocation);
                }
            }
        }
    }

    /**
     * Restarts the attempt count and replaces any run already queued, so only one retry chain
     * exists.
     */
    private void schedulePendingFineScroll() {
        if (mBibleReaderList == null || mFineScrollLocation == null) {
            return;
        }

        mPendingFineScrollAttempts = 0;
        mBibleReaderList.removeCallbacks(mPendingFineScrollRunnable);
        mBibleReaderList.post(mPendingFineScrollRunnable);
    }

    /**
     * Returns true only when it performed the queued fine scroll. The queued values are copied to
     * locals and the queue cleared before scrolling, so an onScrolled raised by that scroll finds
     * nothing pending and returns early.
     */
    private boolean consumePendingFineScroll() {
        if (mFineScrollLocation == null || mBibleReaderList == null || mLayoutManager == null || mBibleTextHelper == null) {
            return false;
        }

        int targetPosition = mBibleTextHelper.getIndexFromBibleReference(mFineScrollLocation);
        int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
        ViewGroup firstVisibleView = ((ViewGroup) mBibleReaderList.getChildAt(0));

        // A reference with no list position leaves the queue in place for the remaining retries.
        if (targetPosition == -1) {
            return false;
        }

        if (firstVisiblePosition != targetPosition || firstVisibleView == null) {
            // The chapter is not yet at the top, so it is positioned again and the next runnable
            // run or scroll event tries once more.
            mLayoutManager.scrollToPositionWithOffset(targetPosition, 0);
            return false;
        }

        TextView textView = (TextView) firstVisibleView.findViewById(R.id.list_item_bible_chapter_text_view);
        // The chapter view exists but its text has not been laid out, so the line position cannot
        // be measured yet.
        if (textView == null || textView.getLayout() == null) {
            return false;
        }

        BibleReference location = mFineScrollLocation;
        Integer characterOffset = mFineScrollCharacterOffset;
        boolean smoothScroll = mFineScrollSmoothScroll;
        boolean persistLocation = mPersistFineScrollLocation;

        mBibleReaderList.removeCallbacks(mPendingFineScrollRunnable);
        mFineScrollLocation = null;
        mFineScrollCharacterOffset = null;
        mFineScrollSmoothScroll = false;
        mPersistFineScrollLocation = true;

        scrollToFineLocation(location, characterOffset, smoothScroll, persistLocation);
        return true;
    }

    /**
     * Does nothing until onCreateView has created the helper; otherwise rebinds every chapter and
     * rebuilds the toolbars for the new selection.
     */
    public void setSelectedRange(BibleRange selectedRange) {
        if (mBibleTextHelper != null) {
            mBibleTextHelper.setSelectedRange(selectedRange);
            mBibleAdapter.notifyDataSetChanged();

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Refreshes immediately, with no retry when the adapter is empty.
     */
    public void notifyDataSetChanged() {
        refreshContentPreservingLocation();
    }

    private BibleAdapter.BibleAdapterListener mBibleListener = new BibleAdapter.BibleAdapterListener() {
        @Override
        public void onBibleRangeSelected(BibleRange range) {
            setSelectedRange(range);

            if (range == null) {
                // A null range signals a deselect
                AnalyticsHelper.sendEvent("Bible Reader Screen", "Deselect Bible Verse", "", 1);
            } else {
                // else the range is valid and it is a range select
                AnalyticsHelper.sendEvent("Bible Reader Screen", "Select Bible Verse", range.toString(), 1);
            }
        }

        // Called by the adapter when the first item binds; the listener below removes itself on
        // its first call, so it fires once per such bind.
        @Override
        public void onBindFirstViewHolder() {
            // Add a global layout listener so that when the initial Bible chapter layout is complete then we can scroll to the previous location.
            mBibleReaderList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mBibleReaderList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    BibleReference currentLocationFromSettings = SettingsHelper.getSettingCurrentBibleLocation();
                    if (currentLocationFromSettings != null) {
                        // When the fragment is not on screen the jump is deferred to onResume
                        // through mAutoLoadLocation.
                        if (isAdded() && isVisible()) {
                            scrollToLocation(currentLocationFromSettings, false);
                        } else {
                            setAutoLoadLocation(currentLocationFromSettings);
                        }
                    }

                    // Update the current location from the laid-out list.
                    updateCurrentLocation();
                }
            });
        }
    };

    private void updateCurrentLocation() {
        updateCurrentLocation(true);
    }

    /**
     * The top child's negated top is how far that chapter has scrolled above the list's edge; for
     * example a top of -250 means 250 px, which the holder turns into a character offset and the
     * helper into the first reference after it. If no reference is found, the second child is used
     * the same way.
     */
    private void updateCurrentLocation(boolean persistSettings) {
        if (mBibleTextHelper != null) {
            // Start with the top visible chapter view
            View topVisibleView = mBibleReaderList.getChildAt(0);

            if (topVisibleView != null) {
                BibleAdapter.ChapterHolder topVisibleHolder = (BibleAdapter.ChapterHolder) mBibleReaderList.getChildViewHolder(topVisibleView);
                // The child's adapter position is the chapter index used by the helper.
                BibleReference topVisibleChapterRef = mBibleTextHelper.getBibleReferenceFromIndex(mBibleReaderList.getChildPosition(topVisibleView));

                int offset = topVisibleHolder.getCharacterOffsetFromScroll(-(topVisibleView.getTop() ));
                mCurrentLocation = mBibleTextHelper.getFirstReferenceAfterCharacterOffset(topVisibleChapterRef, offset); // Get the reference right after the offset instead of the nearest

                if (mCurrentLocation != null) {
                    // Without a valid location, fall through to the next chapter view.
                    if (persistSettings) {
                        SettingsHelper.setSettingCurrentBibleLocation(mCurrentLocation);
                    }

                    if (mBibleReaderListener != null) {
                        mBibleReaderListener.onCurrentLocationUpdated(mCurrentLocation);
                    }

                    return;
                }
            }

            // Fall back to the second visible chapter view.
            View chapterBottomView = mBibleReaderList.getChildAt(1);

            // Fallback used when the top child is absent or yields no reference.
            if (chapterBottomView != null) {
                BibleAdapter.ChapterHolder bottomVisibleHolder = (BibleAdapter.ChapterHolder) mBibleReaderList.getChildViewHolder(chapterBottomView);
                BibleReference bottomVisibleChapterRef = mBibleTextHelper.getBibleReferenceFromIndex(mBibleReaderList.getChildPosition(chapterBottomView));

                int offsetBottom = bottomVisibleHolder.getCharacterOffsetFromScroll(-(chapterBottomView.getTop()));
                mCurrentLocation = mBibleTextHelper.getFirstReferenceAfterCharacterOffset(bottomVisibleChapterRef, offsetBottom);

                if (persistSettings) {
                    SettingsHelper.setSettingCurrentBibleLocation(mCurrentLocation);
                }

                if (mBibleReaderListener != null) {
                    mBibleReaderListener.onCurrentLocationUpdated(mCurrentLocation);
                }

                return;
            }
        }
    }

    /**
     * Rebinds, then reposts itself with a delay only while the adapter still has no items and the
     * attempt limit is not reached.
     */
    private final Runnable mContentRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshContentPreservingLocation();

            // Any items, or a missing adapter or list, end the retry chain.
            if (mBibleAdapter == null || mBibleAdapter.getItemCount() != 0 || mBibleReaderList == null) {
                return;
            }

            mPendingContentRefreshAttempts++;
            if (mPendingContentRefreshAttempts < CONTENT_REFRESH_RETRY_LIMIT) {
                mBibleReaderList.postDelayed(this, CONTENT_REFRESH_RETRY_DELAY_MILLIS);
            }
        }
    };

    /**
     * Stops once the fine scroll has run; otherwise reposts until the attempt limit.
     */
    private final Runnable mPendingFineScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (consumePendingFineScroll() || mBibleReaderList == null) {
                return;
            }

            mPendingFineScrollAttempts++;
            if (mPendingFineScrollAttempts < FINE_SCROLL_RETRY_LIMIT) {
                mBibleReaderList.postDelayed(this, FINE_SCROLL_RETRY_DELAY_MILLIS);
            }
        }
    };

    /**
     * Every received broadcast restarts the content refresh chain.
     */
    private BroadcastReceiver mBibleReaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleContentRefresh();
        }
    };

    /**
     * The chapter at the list's top and the character offset at its top edge, clamped to be
     * non-negative.
     */
    private static class ReaderScrollSnapshot {
        final BibleReference chapterReference;
        final int characterOffset;

        ReaderScrollSnapshot(BibleReference chapterReference, int characterOffset) {
            this.chapterReference = chapterReference;
            this.characterOffset = characterOffset;
        }
    }

    /**
     * The snapshot is taken before the rebind and restored in a post after it, so the list returns
     * to the same text position. When the skip flag was set by a jump, the flag is cleared and no
     * snapshot is taken.
     */
    private void refreshContentPreservingLocation() {
        if (mBibleAdapter == null) {
            return;
        }

        boolean skipRestore = mSkipNextContentRefreshRestore;
        mSkipNextContentRefreshRestore = false;
        ReaderScrollSnapshot snapshot = skipRestore ? null : captureVisibleScrollSnapshot();
        FootnotesData.clearFootnoteIndexRanges();
        mBibleAdapter.notifyDataSetChanged();

        if (snapshot == null || mBibleReaderList == null) {
            return;
        }

        // Posted so the restore runs after the rebind's layout pass.
        mBibleReaderList.post(new Runnable() {
            @Override
            public void run() {
                restoreReaderSnapshot(snapshot, 0);
            }
        });
    }

    /**
     * Does nothing before the list exists; otherwise restarts the attempt count and replaces any
     * queued run.
     */
    private void scheduleContentRefresh() {
        if (mBibleReaderList == null) {
            return;
        }

        mPendingContentRefreshAttempts = 0;
        mBibleReaderList.removeCallbacks(mContentRefreshRunnable);
        mBibleReaderList.post(mContentRefreshRunnable);
    }

    /**
     * Returns null when the list has no child, the top child is not a chapter holder, or its
     * chapter reference is missing.
     */
    private ReaderScrollSnapshot captureVisibleScrollSnapshot() {
        if (mBibleTextHelper == null || mBibleReaderList == null) {
            return null;
        }

        View topVisibleView = mBibleReaderList.getChildAt(0);
        if (topVisibleView == null) {
            return null;
        }

        RecyclerView.ViewHolder topVisibleHolder = mBibleReaderList.getChildViewHolder(topVisibleView);
        if (!(topVisibleHolder instanceof BibleAdapter.ChapterHolder)) {
            return null;
        }

        BibleReference topVisibleChapterRef = mBibleTextHelper.getBibleReferenceFromIndex(mBibleReaderList.getChildPosition(topVisibleView));
        int offset = ((BibleAdapter.ChapterHolder) topVisibleHolder).getCharacterOffsetFromScroll(-topVisibleView.getTop());

        if (topVisibleChapterRef == null) {
            return null;
        }

        // Example: a top child at top 12 gives a scroll of -12; whatever offset that yields is
        // clamped to at least 0.
        return new ReaderScrollSnapshot(topVisibleChapterRef, Math.max(offset, 0));
    }

    /**
     * Reposts itself while the list has no children, for attempts 0 to 3; at attempt 4 it proceeds
     * anyway. The jump uses the private overload, so it neither sets the skip flag nor writes the
     * location to settings.
     */
    private void restoreReaderSnapshot(final ReaderScrollSnapshot snapshot, final int attempts) {
        if (snapshot == null || !isAdded() || mBibleReaderList == null) {
            return;
        }

        if (mBibleReaderList.getChildAt(0) == null && attempts < 4) {
            mBibleReaderList.post(new Runnable() {
                @Override
                public void run() {
                    restoreReaderSnapshot(snapshot, attempts + 1);
                }
            });
            return;
        }

        // Because an offset is passed, this always fine-scrolls, either at once or through the
        // queue.
        scrollToLocation(snapshot.chapterReference, snapshot.characterOffset, false, false);
    }

    /**
     * While tracking, this scrolls to the new location; otherwise it only resets the button image.
     */
    public void updateNarrationTracking(BibleReference currentLocation) {
        // Reapply the current tracking state with the new location.
        setNarrationTracking(mIsTrackingNarration, currentLocation);
    }

    /**
     * Tracking needs a location: turning it on with a null location leaves it off and shows the
     * inactive button.
     */
    public void setNarrationTracking(boolean isTracking, BibleReference location) {
        mIsTrackingNarration = isTracking;

        if (isTracking) {
            if (location != null) {
                // Jumps without animation and saves the location in settings.
                scrollToLocation(location, false);

                if (mCallback != null) {
                    // Change the button based on the tracking state
                    mCallback.setNarrationToolbarTrackingButtonImageResource(R.drawable.ic_audio_crosshairs_active);
                }
            } else {
                // No location to track, so revert back to false.
                mIsTrackingNarration = false;

                if (mCallback != null) {
                    // Change the button based on the tracking state
                    mCallback.setNarrationToolbarTrackingButtonImageResource(R.drawable.ic_audio_crosshairs);
                }
            }
        } else {
            if (mCallback != null) {
                // Change the button based on the tracking state
                mCallback.setNarrationToolbarTrackingButtonImageResource(R.drawable.ic_audio_crosshairs);
            }
        }
    }

    /**
     * Passing a null location when turning tracking on leaves it off.
     */
    public void toggleNarrationTracking(BibleReference location) {
        setNarrationTracking(!mIsTrackingNarration, location);
    }

    /**
     * A null location is ignored and the tracking state is left unchanged.
     */
    public void locateNarration(BibleReference location) {
        if (location != null) {
            // This snaps the reader to the narrated location
            setNarrationTracking(true, location);
        }
    }

    /**
     * Each call while tracking jumps without animation and saves the location.
     */
    public void trackNarration(BibleReference location) {
        if (mIsTrackingNarration) {
            scrollToLocation(location, false);
        }
    }

    /**
     * Reads the narration state but does not change it: when playing it shows the play image and
     * returns false; in any other state it shows the pause image and returns true. Returns false
     * before onCreateView has set the media manager.
     */
    public boolean toggleNarrationButtonState() {
        if (mMediaPlayerManager == null) {
            return false;
        }

        if (mMediaPlayerManager.getNarrationState() == MediaPlayerManager.NARRATION_STATE_PLAYING) {
            if (mCallback != null) {
                mCallback.setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_play);
            }

            return false;
        } else {
            if (mCallback != null) {
                mCallback.setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_pause);
            }

            return true;
        }
    }
}
