/*
 * Lists the book titles of one testament in a vertical list in which tapping a title inserts a
 * chapter-grid row directly beneath it, or removes that row if it is already present. The
 * testament type and an optional starting reference come from the arguments, and the reference's
 * book is expanded automatically when the view is built. When a location is chosen,
 * onShowBibleLocation pops the book browser's back-stack entry and then forwards the call to the
 * hosting activity, which must implement BibleReaderNavigationListener. A nested layout manager
 * makes smooth scrolls bring the target row to the top of the list. The list's bottom padding is
 * extended by the system bar and cutout insets.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.BookBrowserListAdapter;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.list_items.BaseListItem;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;

import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment implements BibleReaderNavigationListener, BookBrowserListAdapter.BookBrowserListAdapterListener {

    public static final int TYPE_OLD_TESTAMENT = 0;
    public static final int TYPE_NEW_TESTAMENT = 1;

    private static final String ARG_BOOK_BROWSER_TYPE = "ARG_BOOK_BROWSER_TYPE";
    private static final String ARG_BIBLE_REFERENCE = "ARG_BIBLE_REFERENCE";

    /**
     * Stays 0, which is TYPE_OLD_TESTAMENT, when the type argument is absent, so a missing
     * argument shows the Old Testament.
     */
    private int mBookBrowserType;
    private BibleReference mBibleReference;

    private ArrayList<BaseListItem> mBookBrowserItemsList;
    private BookBrowserListAdapter mBookBrowserAdapter;
    private LinearLayoutManagerWithSmoothScroller mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Captured once before any insets are applied, so each inset pass computes padding from the
     * original value instead of stacking insets on top of one another.
     */
    private int mRecyclerViewBasePaddingBottom;

    private BibleTextHelper mBibleTextHelper;
    private BibleReaderNavigationListener mBibleReaderNavCallback;

    public static BookBrowserFragment newOldTestamentInstance(BibleReference bibleReference) {
        Bundle args = new Bundle();
        BookBrowserFragment fragment = new BookBrowserFragment();
        args.putInt(ARG_BOOK_BROWSER_TYPE, TYPE_OLD_TESTAMENT);
        args.putSerializable(ARG_BIBLE_REFERENCE, bibleReference);
        fragment.setArguments(args);
        return fragment;
    }

    public static BookBrowserFragment newNewTestamentInstance(BibleReference bibleReference) {
        Bundle args = new Bundle();
        BookBrowserFragment fragment = new BookBrowserFragment();
        args.putInt(ARG_BOOK_BROWSER_TYPE, TYPE_NEW_TESTAMENT);
        args.putSerializable(ARG_BIBLE_REFERENCE, bibleReference);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_BOOK_BROWSER_TYPE)) {
                mBookBrowserType = args.getInt(ARG_BOOK_BROWSER_TYPE);
            }
            if (args.containsKey(ARG_BIBLE_REFERENCE)) {
                mBibleReference = (BibleReference) args.getSerializable(ARG_BIBLE_REFERENCE);
            }
        }

        setHasOptionsMenu(true);

        AnalyticsHelper.sendScreenView("Book Browser Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Supplies the book count, titles and chapter counts for the currently selected Bible
        // formatter.
        mBibleTextHelper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());

        View v = inflater.inflate(R.layout.fragment_book_browser, container, false);

        mRecyclerView = v.findViewById(R.id.book_browser_list);
        mRecyclerViewBasePaddingBottom = mRecyclerView.getPaddingBottom();
        applySystemWindowInsets();

        // The first 39 books form the Old Testament
        mBookBrowserItemsList = new ArrayList<>();
        // Book indexes are zero-based: the Old Testament covers indexes 0 to 38, and the New
        // Testament runs from 39 to getBookCount() - 1. For example, with 66 books the New
        // Testament shows indexes 39 to 65, which is 27 rows.
        int start = (mBookBrowserType == TYPE_OLD_TESTAMENT) ?
                0 : 39;
        int end = (mBookBrowserType == TYPE_OLD_TESTAMENT) ?
                39 : mBibleTextHelper.getBookCount();

        for (int bookIndex = start; bookIndex < end; bookIndex++) {
            mBookBrowserItemsList.add(
                    new BookBrowserListAdapter.BookTitleListItem(
                            bookIndex,
                            mBibleTextHelper.getBookTitle(bookIndex),
                            mBibleTextHelper.getChapterCount(bookIndex)
                    )
            );
        }

        // The fragment is passed twice, filling both of the adapter's callback parameters.
        mLayoutManager = new LinearLayoutManagerWithSmoothScroller(getActivity());
        mBookBrowserAdapter = new BookBrowserListAdapter(getActivity(), mBookBrowserItemsList, this, this);
        mRecyclerView.setAdapter(mBookBrowserAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The reference's book number is one-based, so it is compared against index + 1. For
        // example, book 40 matches index 39, which is position 0 in the New Testament list. Only
        // the first match is expanded; the loop stops there, so the row inserted by onParentClick
        // does not disturb the scan.
        if (mBibleReference != null) {
            for (int bookIndex = 0; bookIndex < mBookBrowserItemsList.size(); bookIndex++) {
                if (mBookBrowserItemsList.get(bookIndex) instanceof BookBrowserListAdapter.BookTitleListItem) {
                    if (mBibleReference.getBookNumber() - 1 == ((BookBrowserListAdapter.BookTitleListItem) mBookBrowserItemsList.get(bookIndex)).getBookIndex()) {
                        onParentClick(bookIndex);
                        break;
                    }
                }
            }
        }

        return v;
    }

    private void applySystemWindowInsets() {
        // Insets can only be applied once the list view exists.
        if (mRecyclerView == null) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(mRecyclerView, (view, insets) -> {
            // Visibility is ignored, so the bottom padding stays reserved even while the system
            // bars are hidden.
            Insets systemBarsInsets = insets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
            );

            int targetBottomPadding = mRecyclerViewBasePaddingBottom + systemBarsInsets.bottom;
            // Padding is set only when it actually changes, which avoids an extra layout pass on
            // every inset dispatch.
            if (mRecyclerView.getPaddingBottom() != targetBottomPadding) {
                mRecyclerView.setPadding(
                        mRecyclerView.getPaddingLeft(),
                        mRecyclerView.getPaddingTop(),
                        mRecyclerView.getPaddingRight(),
                        targetBottomPadding
                );
            }

            // The insets are returned unchanged rather than consumed.
            return insets;
        });

        // Requests a fresh dispatch so the listener also runs when insets were already applied
        // before it was attached.
        ViewCompat.requestApplyInsets(mRecyclerView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mBibleReaderNavCallback = (BibleReaderNavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement BibleReaderNavigationListener.");
        }
    }

    @Override
    public void onShowBibleLocation(BibleReference bibleReference, SnapBack nextSnapBack) {
        // Any exception from the pop is only logged, so the host's navigation callback still runs.
        try {
            // 1 pops the named entry inclusively
            getFragmentManager().popBackStack("BOOK_BROWSER_FRAGMENT", 1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (mBibleReaderNavCallback != null) {
           mBibleReaderNavCallback.onShowBibleLocation(bibleReference, nextSnapBack);
        }
    }

    @Override
    public void onParentClick(int position) {
        final BaseListItem baseListItem = mBookBrowserItemsList.get(position);
        BaseListItem nextListItem = ((position + 1) < mBookBrowserItemsList.size()) ? mBookBrowserItemsList.get(position + 1) : null;

        if (baseListItem != null && baseListItem instanceof BookBrowserListAdapter.BookTitleListItem) {
            if (nextListItem != null & !(nextListItem instanceof BookBrowserListAdapter.BookTitleListItem) &&
                    !(nextListItem instanceof BookBrowserListAdapter.TestamentListItem)) {

                ((BookBrowserListAdapter.BookTitleListItem) baseListItem).setIsExpanded(false);
                mBookBrowserItemsList.remove(position + 1);
                mBookBrowserAdapter.notifyItemRemoved(position + 1);

            } else {
                BookBrowserListAdapter.BookTitleListItem bookTitleListItem = (BookBrowserListAdapter.BookTitleListItem) baseListItem;
                bookTitleListItem.setIsExpanded(true);

                // Inserting at position + 1 shifts every later row down by one, so positions
                // captured before this call are off by one for rows below the book.
                mBookBrowserItemsList.add(
                        position + 1,
                        new BookBrowserListAdapter.BookChaptersGridListItem(
                                bookTitleListItem.getBookTitle(),
                                bookTitleListItem.getNumberChapters()));
                mBookBrowserAdapter.notifyItemInserted(position + 1);

                final int scrollPosition = position;
                // Waits for the configured animation duration so the insert animation can finish
                // before scrolling. The isAdded check skips the scroll if the fragment has been
                // detached in the meantime.
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }

                        mRecyclerView.smoothScrollToPosition(scrollPosition);
                    }
                }, getResources().getInteger(R.integer.general_animation_duration_millis));
            }
        }
    }

    /**
     * Changes smooth scrolling so the target row lands at the top of the list rather than being
     * scrolled just far enough to become visible.
     */
    public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

        public LinearLayoutManagerWithSmoothScroller(Context context) {
            super(context, VERTICAL, false);
        }

        public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            // A new scroller is created for each request, because a SmoothScroller is started once
            // per target.
            RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        private class TopSnappedSmoothScroller extends LinearSmoothScroller {
            public TopSnappedSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegates to the outer layout manager so the scroller knows which direction to
                // move toward a target that is not yet laid out.
                return LinearLayoutManagerWithSmoothScroller.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getVerticalSnapPreference() {
                // Aligns the target's top edge with the list's top, so an expanded title sits at
                // the top with its chapter grid below it.
                return SNAP_TO_START;
            }
        }
    }
}
