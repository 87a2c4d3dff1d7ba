/*
 * Shows a user's saved passages (highlights and notes) in a swipeable, pull-to-refresh list,
 * leaving loading, refreshing and deleting to subclasses through empty hook methods. onAttach
 * takes the activity as both navigation and list listener. onCreateView then builds the adapter
 * over mOrganizedListItems and calls updateResults for the first load. A swipe-dismiss runs
 * onDismiss, which deletes through the hooks, edits the shared list in place, drops book titles
 * left with no items and can offer an undo bar. Taps reach item views through
 * RecyclerItemClickListener, and the refresh spinner is toggled by runnables posted to a handler.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.OnScrollListener;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.UserPassagesListAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter.BaseVerseSummaryListItem;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter.UserNoteListItem;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter.UserPassageSectionTitleItem;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter.VerseSummaryListItem;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter.VerseSummaryListListener;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.util.AppUtil;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.listeners.SwipeDismissRecyclerViewTouchListener;
import com.garsabex.macarthurstudybible.listeners.SwipeDismissRecyclerViewTouchListener.DismissCallbacks;
import com.garsabex.macarthurstudybible.ui.UndoBarController;
import com.garsabex.macarthurstudybible.ui.UndoBarController.UndoListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class UserPassagesFragment extends BaseFragment implements
		UndoListener, DismissCallbacks, VerseSummaryListListener {

	/**
	 * Bundle keys: the first three carry the deleted item's range, highlight color and note text
	 * in the undo extras; the last one is read from the fragment arguments in onCreate.
	 */
	public static final String EXTRA_BIBLE_RANGE = "EXTRA_BIBLE_RANGE";
	public static final String EXTRA_HIGHLIGHT_COLOR = "EXTRA_HIGHLIGHT_COLOR";
	public static final String EXTRA_NOTE_CONTENT = "EXTRA_NOTE_CONTENT";
	public static final String EXTRA_USE_BOOK_COMPARATOR_DEFAULT = "EXTRA_USE_BOOK_COMPARATOR_DEFAULT";

	protected UserPassagesListAdapter mAdapter;
	protected UndoBarController mUndoBarController;
	/**
	 * Created empty in onCreateView next to the organized list; subclasses decide what it holds.
	 */
	protected List<BaseVerseSummaryListItem> mMasterListItems;
	/**
	 * The list the adapter is built over, holding section titles and passage items; every removal
	 * here is followed by a notify call on the adapter.
	 */
	protected List<BaseVerseSummaryListItem> mOrganizedListItems;
	private BibleReaderNavigationListener mBibleReaderNavCallback;
	private VerseSummaryListAdapter.VerseSummaryListListener mVerseSummaryListener;
	private RecyclerView mRecyclerView;
	private OnScrollListener mSwipeScrollListener;
	private SwipeDismissRecyclerViewTouchListener mRecyclerViewTouchListener;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * True sorts by book and has the adapter hide book titles; false sorts by date and shows them.
	 */
	private boolean mUseBookComparator = true;
	/**
	 * Built with no looper argument, so posted runnables run on the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler handlerRefreshing = new Handler();
	/**
	 * The null check covers posts that run before onCreateView has found the refresh layout.
	 */
	private Runnable runnableStartRefreshing = new Runnable() {
		@Override
		public void run() {
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(true);
			}
		}
	};
	private Runnable runnableStopRefreshing = new Runnable() {
		@Override
		public void run() {
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}
	};
	/**
	 * Only two VerseSummaryListItem values are ordered, by BibleRange.compareTo; any pair
	 * involving another item type, such as a section title, counts as equal.
	 */
	private Comparator<BaseVerseSummaryListItem> mBookComparator = new Comparator<BaseVerseSummaryListItem>() {
		@Override
		public int compare(BaseVerseSummaryListItem lhs,
				BaseVerseSummaryListItem rhs) {
			if (lhs instanceof VerseSummaryListItem
					&& rhs instanceof VerseSummaryListItem) {
				return ((VerseSummaryListItem) lhs).getBibleRange().compareTo(
						((VerseSummaryListItem) rhs).getBibleRange());
			} else {
				return 0;
			}
		}
	};
	/**
	 * Orders newest first, because rhs is compared against lhs: if lhs parses to an earlier time
	 * than rhs, the result is positive and lhs sorts later. A null date on either side gives 0.
	 */
	private Comparator<BaseVerseSummaryListItem> mDateComparator = new Comparator<BaseVerseSummaryListItem>() {
		@Override
		public int compare(BaseVerseSummaryListItem lhs, BaseVerseSummaryListItem rhs) {
			if (lhs instanceof VerseSummaryListItem && rhs instanceof VerseSummaryListItem) {
				if (((VerseSummaryListItem) lhs).getDate() != null && ((VerseSummaryListItem) rhs).getDate() != null) {
					try {
						return AppUtil.dfWebServiceDateUTC.parse(((VerseSummaryListItem) rhs).getDate()).compareTo(AppUtil.dfWebServiceDateUTC.parse(((VerseSummaryListItem) lhs).getDate()));
					} catch (ParseException e) {
						e.printStackTrace();
						// If either date fails to parse, the raw strings are compared in the same
						// reversed order.
						return ((VerseSummaryListItem) rhs).getDate().compareTo(((VerseSummaryListItem) lhs).getDate());
					}
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// The default of true is only replaced when the key is present.
			if (args.containsKey(EXTRA_USE_BOOK_COMPARATOR_DEFAULT)) {
				mUseBookComparator = args
						.getBoolean(EXTRA_USE_BOOK_COMPARATOR_DEFAULT);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_user_passages,
				container, false);

		mRecyclerView = (RecyclerView) rootView
				.findViewById(R.id.user_passages_recycler_view);
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.user_passages_swipe_refresh_layout);
		mUndoBarController = new UndoBarController(
				rootView.findViewById(R.id.user_passages_undo_delete_layout),
				this, R.id.user_passages_undo_delete_label,
				R.id.user_passage_undo_delete_button);

		mMasterListItems = new ArrayList<BaseVerseSummaryListItem>();
		mOrganizedListItems = new ArrayList<BaseVerseSummaryListItem>();

		// use a linear layout manager
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getActivity());

		// specify an adapter
		mAdapter = new UserPassagesListAdapter(getActivity(),
				mOrganizedListItems, mBibleReaderNavCallback, this,
				linearLayoutManager, !mUseBookComparator, false);

		mRecyclerViewTouchListener = new SwipeDismissRecyclerViewTouchListener(
				mRecyclerView, this);
		// setOnScrollListener holds one listener, so the swipe listener's scroll listener is fed
		// from the combined listener below rather than set directly.
		mSwipeScrollListener = mRecyclerViewTouchListener.makeScrollListener();

		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				mSwipeScrollListener.onScrollStateChanged(recyclerView,
						newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				mSwipeScrollListener.onScrolled(recyclerView, dx, dy);
				// canScrollVertically(-1) is false only at the top, so pull-to-refresh is enabled
				// only when the list is scrolled fully up.
				mSwipeRefreshLayout.setEnabled(!mRecyclerView
						.canScrollVertically(-1));
			}
		});
		// The touch listener drives swipe-to-dismiss; the item touch listener below only observes
		// taps, so the two do not compete for events.
		mRecyclerView.setOnTouchListener(mRecyclerViewTouchListener);
		mRecyclerView
				.addOnItemTouchListener(new RecyclerItemClickListener(
						getActivity(),
						new OnItemClickListener() {
							@Override
							public void onItemClick(View view, int position) {
								view.playSoundEffect(SoundEffectConstants.CLICK);
								// Views whose tag is an OnClickListener have that listener run;
								// other views only play the click sound.
								if (view.getTag() != null
										&& view.getTag() instanceof OnClickListener) {
									((OnClickListener) view.getTag())
											.onClick(view);
								}
							}
						}));

		mSwipeRefreshLayout.setRefreshing(false);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
				R.color.colorAccent);
		mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull first runs the subclass refresh hook, then reloads the list.
				pullToRefresh();
				updateResults();
			}
		});

		updateResults();

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mBibleReaderNavCallback = (BibleReaderNavigationListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement BibleReaderNavigationListener.");
		}
		try {
			mVerseSummaryListener = (VerseSummaryListListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement VerseSummaryListListener.");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Posts the stop runnable so the spinner does not stay on while the fragment is stopped.
		stopRefreshing();
	}

	protected void startRefreshing() {
		handlerRefreshing.removeCallbacks(null);
		// Posting rather than calling setRefreshing directly makes start and stop requests run in
		// the order they are made, on the handler's thread.
		handlerRefreshing.post(runnableStartRefreshing);
	}

	protected void stopRefreshing() {
		handlerRefreshing.removeCallbacks(null);
		handlerRefreshing.post(runnableStopRefreshing);
	}

	/**
	 * Hook for subclasses, run on a pull before updateResults; it does nothing here.
	 */
	protected void pullToRefresh() {

	}

	/**
	 * Hook for subclasses to rebuild the list; it does nothing here and is called on create, on
	 * refresh and on sort change.
	 */
	protected void updateResults() {

	}

	public void setUseBookComparator(boolean value) {
		mUseBookComparator = value;
		// The adapter is null before onCreateView, so only the flag is stored then.
		if (mAdapter != null) {
			mAdapter.clearLastAnimatedPositions();
			mAdapter.setShowBookTitle(!value);
		}
		updateResults();
	}

	/**
	 * Lets subclasses sort their items in the order picked by mUseBookComparator.
	 */
	protected Comparator<BaseVerseSummaryListItem> getComparator() {
		if (mUseBookComparator) {
			return mBookComparator;
		} else {
			return mDateComparator;
		}
	}

	/**
	 * Removes the section title of the given reference's book once no
	 * passages of that book remain in the list.
	 */
	private void cleanSectionTitles(BibleReference referenceToCheck) {
		// Counts the VerseSummaryListItem entries whose range begins in the same book, matched
		// case-insensitively, and records the position of the matching title, keeping the last one
		// if several match. For example, removing the only Romans item leaves a Romans title with
		// a count of 0, so that title is removed.
		int sectionCount = 0;
		int sectionPosition = -1;
		for (int i = 0; i < mOrganizedListItems.size(); i++) {
			if (mOrganizedListItems.get(i) instanceof UserPassageSectionTitleItem) {
				String sectionName = ((UserPassageSectionTitleItem) mOrganizedListItems
						.get(i)).getTitle();
				if (referenceToCheck.getBook().equalsIgnoreCase(sectionName)) {
					sectionPosition = i;
				}
			} else if (mOrganizedListItems.get(i) instanceof VerseSummaryListItem) {
				String sectionName = ((VerseSummaryListItem) mOrganizedListItems
						.get(i)).getBibleRange().getBeginning().getBook();
				if (referenceToCheck.getBook().equalsIgnoreCase(sectionName)) {
					sectionCount++;
				}
			}
		}
		if (sectionPosition > -1 && sectionCount == 0) {
			mOrganizedListItems.remove(sectionPosition);
			mAdapter.notifyItemRemoved(sectionPosition);
		}
	}

	@Override
	public boolean canDismiss(int position) {
		// Negative positions are refused. Only VerseSummaryListItem rows can be swiped, so section
		// titles stay.
		if (position < 0) {
			return false;
		} else {
			return mOrganizedListItems.get(position) instanceof VerseSummaryListItem;
		}
	}

	@Override
	public void onDismiss(RecyclerView listView, int[] reverseSortedPositions) {
		// One Bundle is reused for all positions, so when several rows are dismissed, later items
		// overwrite the same keys and the undo bar refers to the last range handled.
		Bundle extras = new Bundle();
		BibleRange lastBibleRange = null;
		// Positions come in descending order, so removing one row does not shift the positions
		// still to be handled.
		for (int position : reverseSortedPositions) {
			if (mOrganizedListItems.get(position) instanceof UserNoteListItem) {
				lastBibleRange = ((UserNoteListItem) mOrganizedListItems
						.get(position)).getBibleRange();
				extras.putSerializable(EXTRA_BIBLE_RANGE, lastBibleRange);
				extras.putString(EXTRA_NOTE_CONTENT,
						((UserNoteListItem) mOrganizedListItems.get(position))
								.getNoteContent());
				deleteItem(((UserNoteListItem) mOrganizedListItems
						.get(position)).getLocalID());
			} else if (mOrganizedListItems.get(position) instanceof VerseSummaryListItem) {
				lastBibleRange = ((VerseSummaryListItem) mOrganizedListItems
						.get(position)).getBibleRange();
				extras.putSerializable(EXTRA_BIBLE_RANGE, lastBibleRange);
				extras.putSerializable(
						EXTRA_HIGHLIGHT_COLOR,
						((VerseSummaryListItem) mOrganizedListItems
								.get(position)).getHighlightColor());
				deleteItem(lastBibleRange);
			} else {
				lastBibleRange = null;
			}
			// The item is read before removal because the delete hooks and the extras need its
			// data.
			mOrganizedListItems.remove(position);
			if (lastBibleRange != null) {
				cleanSectionTitles(lastBibleRange.getBeginning());
			}
		}
		// A full refresh after the loop covers every row removed in it.
		mAdapter.notifyDataSetChanged();
		// The undo bar appears only when a range was deleted and the subclass gives a positive
		// message resource id; the message is the resource string formatted with the range's
		// toString.
		if (lastBibleRange != null && getUndoDeleteMessageResId() > 0) {
			mUndoBarController.showUndoBar(
					false,
					String.format(getString(getUndoDeleteMessageResId()),
							lastBibleRange.toString()), extras,
					R.integer.general_hide_undo_delay);
		}
	}

	@Override
	public void onDismissStateChange(int dismissState) {
		// pull to refresh is only allowed while no swipe is in progress
		mSwipeRefreshLayout
				.setEnabled(dismissState == 0);
	}

	/**
	 * Hook called with the range of a deleted passage item; it does nothing here.
	 */
	protected void deleteItem(BibleRange bibleRange) {

	}

	/**
	 * Hook called with the local ID of a deleted note; it does nothing here.
	 */
	protected void deleteItem(int localID) {

	}
	
	protected int getUndoDeleteMessageResId() {
		// Returning 0 keeps onDismiss from ever showing the undo bar.
		return 0;
	}

	@Override
	public void onSeeMoreListItemClicked(String passages) {
		// Clicks are passed on to the activity; the null check covers calls made before onAttach.
		if (mVerseSummaryListener != null) {
			mVerseSummaryListener.onSeeMoreListItemClicked(passages);
		}
	}

	@Override
	public void onUserNoteClicked(BibleRange bibleRange, long noteID) {
		if (mVerseSummaryListener != null) {
			mVerseSummaryListener.onUserNoteClicked(bibleRange, noteID);
		}
	}

	@Override
	public void onVerseSummaryClicked(BibleRange passage) {
		if (mVerseSummaryListener != null) {
			mVerseSummaryListener.onVerseSummaryClicked(passage);
		}
	}

	/**
	 * Turns a completed single tap on a RecyclerView child into an onItemClick call with that
	 * child and its position.
	 */
	public class RecyclerItemClickListener implements
			RecyclerView.OnItemTouchListener {

		GestureDetector mGestureDetector;

		private OnItemClickListener mListener;

		public RecyclerItemClickListener(Context context,
				OnItemClickListener listener) {
			mListener = listener;
			// onSingleTapUp returns true, so onTouchEvent returns true only on the event that ends
			// a single tap.
			mGestureDetector = new GestureDetector(context,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							return true;
						}
					});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
			View childView = view.findChildViewUnder(e.getX(), e.getY());
			if (childView != null && mListener != null
					&& mGestureDetector.onTouchEvent(e)) {
				mListener.onItemClick(childView,
						view.getChildPosition(childView));
			}
			// Always returning false means the listener never takes over the gesture, so scrolling
			// and swiping still receive it.
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView view, MotionEvent e) {
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}
	}

	/**
	 * Callback for a tapped list child and its adapter position.
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

}
