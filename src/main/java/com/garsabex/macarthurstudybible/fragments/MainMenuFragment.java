/*
 * Shows a side menu in one of two layouts: a list of navigation entries, or a keyword search panel
 * with the reading history. The layout follows the MainMenuType from the arguments or from
 * setMainMenuType. Each menu entry view carries a MainMenuItem tag, and one shared click listener
 * passes that tag to the host activity, which must implement both callback interfaces. Pressing
 * the keyboard's search action starts an asynchronous BibleVerseKeywordSearchTask; its callbacks
 * sort the results and group them by book, with a capped number per book until "See more" is
 * tapped. They then refill the list behind the RecyclerView adapter. The layout switch and the
 * rerun of a saved search term both happen in onCreateOptionsMenu, so setMainMenuType invalidates
 * the options menu to repeat them.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.BibleVerseKeywordSearchTask;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.biblereader.data.VerseSummary;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.ui.TintableImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the listener for both the results adapter (See more taps, verse taps) and the keyword
 * search task, so both call back into this fragment.
 */
public class MainMenuFragment extends BaseFragment implements VerseSummaryListAdapter.VerseSummaryListListener, BibleVerseKeywordSearchTask.BibleVerseKeywordSearchListener {
    private static final String TAG = MainMenuFragment.class.getSimpleName();

    public static final String EXTRA_MAIN_MENU_TYPE = "EXTRA_MAIN_MENU_TYPE";
    public static final String EXTRA_NOW_READING_REFERENCE = "EXTRA_NOW_READING_REFERENCE";
    /**
     * Used as a key both in the saved instance state and in the arguments; onCreate reads the
     * saved state first.
     */
    private static final String ARG_SEARCH_TERM = "ARG_SEARCH_TERM";

    /**
     * The number of results a book shows before its remaining results collapse behind a single See
     * more item.
     */
    private static final int MAX_INITIAL_SEARCH_RESULTS_PER_BOOK = 2;

    /**
     * Receives menu selections. It is cleared in onDetach, so clicks that arrive after detach are
     * ignored by the null check in menuItemClickListener.
     */
    private MainMenuCallback mMainMenuCallback;
    private BibleReaderNavigationListener mBibleReaderNavCallback; // only needed for verse summary list adapter
    /**
     * Picks the layout in onCreateOptionsMenu; while it is null, neither layout branch runs.
     */
    private Enums.MainMenuType mMainMenuType;
    private BibleReference mNowReadingReference;

    private LinearLayout mSearchHeaderLayout;
    private EditText mSearchEditText;
    private ImageView mClearSearchButton;
    private RelativeLayout mSearchMasterLayout;
    private ScrollView mMainMenuScrollView;
    private ProgressBar mSearchProgressBar;
    private TextView mClearSearchHistoryTextView;
    private RecyclerView mSearchResultsRecyclerView;
    /**
     * The latest search task, kept so that a new search or a clear action can cancel it before its
     * results land.
     */
    private BibleVerseKeywordSearchTask mSearchTask;
    /**
     * The adapter is built with this list in onCreateView, and the code only clears and refills
     * it, each time followed by notifyDataSetChanged.
     */
    private ArrayList<VerseSummaryListAdapter.BaseVerseSummaryListItem> mListOrganizedSearchResults;
    /**
     * Holds the raw search results in sorted order. onSearchSuccessful replaces it with the task's
     * own list, and it is the source each regrouping reads from.
     */
    private List<VerseSummary> mListMasterSearchResults;
    /**
     * Books the user has expanded with See more; these books skip the per-book cap.
     */
    private ArrayList<String> mListSeeMoreReferences;
    private VerseSummaryListAdapter mSearchResultsAdapter;
    /**
     * The term to search for; a value from saved state wins over one from the arguments.
     */
    private String mSearchTerm;
    private TintableImageView mBackButton;
    private TextView mNowReadingTitle;
    private TextView mNowReadingBook;
    private TextView mFeatured;
    private TextView mDevotionalTextView;
    private TextView mMyPassages;
    private TextView mResources;
    private TextView mSettings;
    private TextView mShare;
    private TextView mAbout;

    public interface MainMenuCallback {
        void onMenuItemSelected(Enums.MainMenuItem menuItem);
    }

    /**
     * Builds the fragment without a now-reading reference, so the now-reading line starts out
     * empty.
     */
    public static MainMenuFragment newInstance(Enums.MainMenuType mainMenuType) {
        Bundle args = new Bundle();
        MainMenuFragment fragment = new MainMenuFragment();
        args.putSerializable(MainMenuFragment.EXTRA_MAIN_MENU_TYPE, mainMenuType);
        fragment.setArguments(args);
        return fragment;
    }

    public static MainMenuFragment newInstance(Enums.MainMenuType mainMenuType, BibleReference nowReadingReference) {
        Bundle args = new Bundle();
        MainMenuFragment fragment = new MainMenuFragment();
        args.putSerializable(MainMenuFragment.EXTRA_MAIN_MENU_TYPE, mainMenuType);
        args.putSerializable(MainMenuFragment.EXTRA_NOW_READING_REFERENCE, nowReadingReference);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring here first means the arguments fill mSearchTerm only when no saved value
        // exists.
        if (savedInstanceState != null) {
            mSearchTerm = savedInstanceState.getString(MainMenuFragment.ARG_SEARCH_TERM);
        }

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(EXTRA_MAIN_MENU_TYPE)) {
                mMainMenuType = (Enums.MainMenuType) args.getSerializable(EXTRA_MAIN_MENU_TYPE);
            }
            Log.d(TAG, "onCreate args mMainMenuType: " + mMainMenuType);

            if (args.containsKey(EXTRA_NOW_READING_REFERENCE)) {
                mNowReadingReference = (BibleReference) args.getSerializable(EXTRA_NOW_READING_REFERENCE);
            }

            if (mSearchTerm == null) {
                mSearchTerm = getArguments().getString(ARG_SEARCH_TERM);
            }
        }

        // Needed so onCreateOptionsMenu is called, because that is where the chosen layout is
        // applied and any saved search is rerun.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);

        mBackButton = (TintableImageView) rootView.findViewById(R.id.main_menu_back_button);

        mSearchHeaderLayout = (LinearLayout) rootView.findViewById(R.id.main_menu_search_header_layout);
        mSearchMasterLayout = (RelativeLayout) rootView.findViewById(R.id.main_menu_search_master_layout);
        mSearchEditText = (EditText) rootView.findViewById(R.id.main_menu_search_edit_text);
        mClearSearchButton = (ImageView) rootView.findViewById(R.id.main_menu_clear_search_button);
        mSearchResultsRecyclerView = (RecyclerView) rootView.findViewById(R.id.main_menu_search_results_recycler_view);
        mSearchProgressBar = (ProgressBar) rootView.findViewById(R.id.main_menu_search_progress_bar);
        mClearSearchHistoryTextView = (TextView) rootView.findViewById(R.id.main_menu_clear_search_history_text_view);

        mNowReadingTitle = (TextView) rootView.findViewById(R.id.main_menu_now_reading_title);
        mNowReadingBook = (TextView) rootView.findViewById(R.id.main_menu_now_reading_book);
        mMainMenuScrollView = (ScrollView) rootView.findViewById(R.id.main_menu_scroll_view);
        mFeatured = (TextView) rootView.findViewById(R.id.main_menu_featured);
        mDevotionalTextView = (TextView) rootView.findViewById(R.id.main_menu_devotional);
        mMyPassages = (TextView) rootView.findViewById(R.id.main_menu_my_passages);
        mResources = (TextView) rootView.findViewById(R.id.main_menu_resources);
        mSettings = (TextView) rootView.findViewById(R.id.main_menu_settings);
        mShare = (TextView) rootView.findViewById(R.id.main_menu_share);
        mAbout = (TextView) rootView.findViewById(R.id.main_menu_about);

        // menuItemClickListener reads these tags; it ignores any view whose tag is not a
        // MainMenuItem.
        mBackButton.setTag(Enums.MainMenuItem.MENU_BUTTON);
        mNowReadingBook.setTag(Enums.MainMenuItem.NOW_READING);
        mFeatured.setTag(Enums.MainMenuItem.FEATURED);
        mDevotionalTextView.setTag(Enums.MainMenuItem.DEVOTIONAL);
        mMyPassages.setTag(Enums.MainMenuItem.MY_PASSAGES);
        mResources.setTag(Enums.MainMenuItem.STUDY_RESOURCES);
        mSettings.setTag(Enums.MainMenuItem.SETTINGS);
        mShare.setTag(Enums.MainMenuItem.SHARE);
        mAbout.setTag(Enums.MainMenuItem.ABOUT);

        mBackButton.setOnClickListener(menuItemClickListener);
        mNowReadingBook.setOnClickListener(menuItemClickListener);
        mFeatured.setOnClickListener(menuItemClickListener);
        mDevotionalTextView.setOnClickListener(menuItemClickListener);
        mMyPassages.setOnClickListener(menuItemClickListener);
        mResources.setOnClickListener(menuItemClickListener);
        mSettings.setOnClickListener(menuItemClickListener);
        mShare.setOnClickListener(menuItemClickListener);
        mAbout.setOnClickListener(menuItemClickListener);
        rootView.findViewById(R.id.main_menu_johns_notes).setTag(Enums.MainMenuItem.GET_JOHNS_NOTES);
        rootView.findViewById(R.id.main_menu_johns_notes).setOnClickListener(menuItemClickListener);

        // Only the search action is handled. A blank or whitespace-only term is still consumed but
        // starts no search, and any other action returns false so default handling continues.
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchTerm = mSearchEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(mSearchTerm)) {
                        search();
                    }
                    return true;
                }
                return false;
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes the clear button's visibility only when it has to: shown once text
                // exists, hidden once the field is empty.
                if (!s.toString().equals("") && mClearSearchButton.getVisibility() != View.VISIBLE) {
                    mClearSearchButton.setVisibility(View.VISIBLE);
                } else if (s.toString().equals("") && mClearSearchButton.getVisibility() == View.VISIBLE) {
                    mClearSearchButton.setVisibility(View.GONE);
                }
            }
        });

        // Empties the field and cancels the search but keeps mSearchTerm, unlike the clear history
        // handler below.
        mClearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("Search Menu Screen", "Touch", "Clear Search Button", 1L);
                mSearchEditText.setText("");
                mClearSearchButton.setVisibility(View.GONE);
                cancelSearchAndShowHistory();
            }
        });

        mClearSearchHistoryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("Search Menu Screen", "Touch", "Clear History Button", 1L);
                // Nulling the term stops a later onCreateOptionsMenu from putting the old search
                // back into the field and rerunning it.
                mSearchTerm = null;
                mSearchEditText.setText("");
                ESVDatabase.clearHistory();
                cancelSearchAndShowHistory();
            }
        });

        // The same layout manager is given to both the adapter and the RecyclerView.
        LinearLayoutManager searchResultLinearLayoutManager = new LinearLayoutManager(getActivity());
        mListMasterSearchResults = new ArrayList<>();
        mListOrganizedSearchResults = new ArrayList<>();
        mListSeeMoreReferences = new ArrayList<>();
        mSearchResultsAdapter = new VerseSummaryListAdapter(getActivity(), mListOrganizedSearchResults, mBibleReaderNavCallback, this, searchResultLinearLayoutManager, true, true);
        mSearchResultsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mSearchResultsRecyclerView.setLayoutManager(searchResultLinearLayoutManager);
        mSearchResultsRecyclerView.setAdapter(mSearchResultsAdapter);

        // mNowReadingReference was read from the arguments in onCreate, which runs before this.
        updateNowReadingTitle(mNowReadingReference);

        applyWindowInsets(rootView);

        return rootView;
    }

    /**
     * Pads the header's top by the status bar and display cutout height so its content starts
     * below them. It returns silently if the layout lacks either view.
     */
    private void applyWindowInsets(View rootView) {
        View rootLayout = rootView.findViewById(R.id.main_menu_root_layout);
        View headerLayout = rootView.findViewById(R.id.main_menu_header_layout);

        if (rootLayout == null || headerLayout == null) {
            return;
        }

        // The original padding is captured once, so each inset dispatch adds to the base value
        // instead of piling up. For example, a base top of 16 plus an inset of 24 gives 40 on
        // every dispatch, not 64 on the second.
        int initialLeftPadding = headerLayout.getPaddingLeft();
        int initialTopPadding = headerLayout.getPaddingTop();
        int initialRightPadding = headerLayout.getPaddingRight();
        int initialBottomPadding = headerLayout.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view, windowInsets) -> {
            // Using the insets regardless of visibility keeps the padding the same even while the
            // status bar is hidden.
            Insets insets = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()
            );

            headerLayout.setPadding(
                    initialLeftPadding,
                    initialTopPadding + insets.top,
                    initialRightPadding,
                    initialBottomPadding
            );

            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });

        // Asks for an inset pass right away, so the padding is applied without waiting for the
        // next system dispatch.
        ViewCompat.requestApplyInsets(rootLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart() mainMenuType: " + mMainMenuType);
        // On tablets the search layout takes focus and raises the keyboard as soon as it starts.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet && (mMainMenuType == Enums.MainMenuType.SEARCH_AND_HISTORY)) {
            requestSearchEditTextFocus();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mMainMenuCallback = (MainMenuCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement MainMenuCallback.");
        }
        try {
            mBibleReaderNavCallback = (BibleReaderNavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement BibleReaderNavigationListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mMainMenuCallback = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The views and resources used below need the fragment to be attached.
        if (isAdded()) {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);

            // Every time the menu is rebuilt, for instance after setMainMenuType, a non-empty
            // saved term is put back into the field and searched again.
            if (!TextUtils.isEmpty(mSearchTerm)) {
                mSearchEditText.setText(mSearchTerm);
                search();
            } else {
                mSearchEditText.setText("");
            }

            if (mMainMenuType != null) {
                switch (mMainMenuType) {
                    case MAIN_MENU:
                        if (!isTablet) {
                            mBackButton.setSelected(true);
                        }

                        mSearchHeaderLayout.setVisibility(View.GONE);
                        mNowReadingBook.setVisibility(View.VISIBLE);
                        mNowReadingTitle.setVisibility(View.VISIBLE);
                        mMainMenuScrollView.setVisibility(View.VISIBLE);
                        // Study resources are enabled only for a paid user; with no current user
                        // they are disabled.
                        User currentUser = AppState.getInstance(getActivity()).getCurrentUser();
                        if (currentUser != null && currentUser.isPaidUser()) {
                            mResources.setEnabled(true);
                        } else {
                            mResources.setEnabled(false);
                        }
                        break;

                    case SEARCH_AND_HISTORY:
                        if (!isTablet) {
                            mBackButton.setSelected(true);
                        }

                        mNowReadingBook.setVisibility(View.GONE);
                        mNowReadingTitle.setVisibility(View.GONE);
                        mMainMenuScrollView.setVisibility(View.GONE);
                        mSearchHeaderLayout.setVisibility(View.VISIBLE);
                        mSearchMasterLayout.setVisibility(View.VISIBLE);
                        // If search() was started above, this history list fills the results until
                        // the task's callback replaces it with the grouped results.
                        showHistoryResults();
                        break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // saves the current EditText text so the search term survives a rotation
            outState.putSerializable(MainMenuFragment.ARG_SEARCH_TERM, mSearchEditText.getText().toString());
        }
    }

    /**
     * Closes the keyboard before sending the tapped entry's tag to the host activity.
     */
    private View.OnClickListener menuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GeneralHelper.closeKeyboard(v);
            if (v.getTag() != null && (v.getTag() instanceof Enums.MainMenuItem) && mMainMenuCallback != null) {
                mMainMenuCallback.onMenuItemSelected((Enums.MainMenuItem) v.getTag());
            }
        }
    };

    /**
     * A null reference clears the now-reading text instead of leaving an older title in place.
     */
    public void updateNowReadingTitle(BibleReference bibleReference) {
        if (bibleReference != null) {
            mNowReadingBook.setText(bibleReference.getChapterTitle());
        } else {
            mNowReadingBook.setText("");
        }
    }

    /**
     * Posting puts the focus request on the view's message queue, after any work already queued
     * there, before the keyboard is shown.
     */
    public void requestSearchEditTextFocus() {
        mSearchEditText.post(new Runnable() {
            public void run() {
                mSearchEditText.requestFocus();
                GeneralHelper.showKeyboard(mSearchEditText);
            }
        });
    }

    /**
     * When the fragment is attached, invalidating the options menu leads to onCreateOptionsMenu,
     * which applies the new layout.
     */
    public void setMainMenuType(Enums.MainMenuType mainMenuType) {
        mMainMenuType = mainMenuType;

        if (getActivity() != null && isAdded()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public Enums.MainMenuType getMainMenuType() {
        return mMainMenuType;
    }

    /**
     * Null-checked so that calls made before onCreateView do nothing.
     */
    private void showProgress(boolean isShow) {
        if (mSearchProgressBar != null) {
            mSearchProgressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops a keyword search still in flight, so its results cannot replace the history shown.
     */
    private void cancelSearchAndShowHistory() {
        if (mSearchTask != null) {
            mSearchTask.cancelTask();
        }
        showProgress(false);
        showHistoryResults();
    }

    /**
     * Replaces the results with a History title followed by one light-themed item per history row,
     * in cursor order. A null or empty cursor leaves just the title. The cursor is closed in every
     * case before the adapter is notified.
     */
    private void showHistoryResults() {
        mListMasterSearchResults.clear();
        mListOrganizedSearchResults.clear();

        Cursor historySteps = ESVDatabase.allHistorySteps();

        mListOrganizedSearchResults.add(new VerseSummaryListAdapter.SectionTitleItem("History", getResources().getColor(R.color.white)));

        if ((historySteps != null) && historySteps.moveToFirst()) {
            do {
                String refString = historySteps.getString(historySteps.getColumnIndex("verse_reference"));
                BibleReference bibleReference = new BibleReference(refString);
                bibleReference.setHistoryEnabled(false);
                mListOrganizedSearchResults.add(new VerseSummaryListAdapter.VerseSummaryListItem(new BibleRange(bibleReference), VerseSummaryListAdapter.VerseSummaryListItem.VerseSummaryListItemTheme.LIGHT));
            } while (historySteps.moveToNext());
        }

        ESVDatabase.safelyClose(historySteps);

        mSearchResultsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns early when detached, because getString and getResources below need an attached
     * fragment and the search callback can arrive after detach.
     */
    private void organizeSearchResults() {
        if (!isAdded()) {
            return;
        }

        mListOrganizedSearchResults.clear();

        if (mListMasterSearchResults.size() == 0) {
            mListOrganizedSearchResults.add(new VerseSummaryListAdapter.SectionTitleItem(getString(R.string.user_passages_no_results), getResources().getColor(R.color.white)));
        } else {
            // Example with sorted results of four Genesis verses and one Exodus verse, and nothing
            // expanded: GENESIS title, G1, G2, See more(Genesis), G4 skipped, EXODUS title, E1.
            // After Genesis is expanded, all four Genesis verses are listed.
            int currentBookResultCount = 0;
            String currentBook = "";
            for (VerseSummary summary : mListMasterSearchResults) {

                // A book change, compared without regard to case, adds a section title and resets
                // the count. The first result of each book is therefore always listed, and the
                // count reaches 1.
                if (!currentBook.equalsIgnoreCase(summary.getRange().getBeginning().getBook())) {
                    mListOrganizedSearchResults.add(new VerseSummaryListAdapter.SectionTitleItem(summary.getRange().getBeginning().getBook().toUpperCase(), getResources().getColor(R.color.white)));
                    currentBook = summary.getRange().getBeginning().getBook();
                    currentBookResultCount = 0;
                } else if (currentBookResultCount >= MAX_INITIAL_SEARCH_RESULTS_PER_BOOK && !mListSeeMoreReferences.contains(summary.getRange().getBeginning().getBook())) {
                    // The See more item is added only when the count first reaches the cap, so
                    // each collapsed book gets exactly one.
                    if (currentBookResultCount == MAX_INITIAL_SEARCH_RESULTS_PER_BOOK) {
                        mListOrganizedSearchResults.add(new VerseSummaryListAdapter.SeeMoreItem(summary.getRange().getBeginning().getBook()));
                    }

                    currentBookResultCount++;
                    continue;
                }
                mListOrganizedSearchResults.add(new VerseSummaryListAdapter.VerseSummaryListItem(summary.getRange(), VerseSummaryListAdapter.VerseSummaryListItem.VerseSummaryListItemTheme.LIGHT));
                currentBookResultCount++;
            }
        }
        mSearchResultsAdapter.notifyDataSetChanged();
    }

    /**
     * Clears every list and the adapter's animation record, cancels any earlier task, and starts a
     * new one for mSearchTerm. Results arrive later through onSearchSuccessful or
     * onSearchUnsuccessful.
     */
    private void search() {
        mListMasterSearchResults.clear();
        mListOrganizedSearchResults.clear();
        mListSeeMoreReferences.clear();
        mSearchResultsAdapter.clearLastAnimatedPositions();
        mSearchResultsAdapter.notifyDataSetChanged();

        if (mSearchTask != null) {
            mSearchTask.cancelTask();
        }

        // Drops tasks that have already been cancelled, including the one cancelled just above,
        // before the new task is created.
        GTYAsyncTask.purgeCancelledTasks();
        mSearchTask = new BibleVerseKeywordSearchTask(getActivity(), mSearchTerm, this);
        // noinspection unchecked
        mSearchTask.executeTask();
        // The progress bar stays visible until one of the search callbacks hides it.
        showProgress(true);

        GeneralHelper.closeKeyboard(mSearchEditText);
    }

    /*
     * VerseSummaryListAdapter Listener Implementation
     */
    @Override
    public void onSeeMoreListItemClicked(String book) {
        AnalyticsHelper.sendEvent("Search Menu Screen", "Touch See More List Item", book, 1L);
        // Expanding a book regroups the existing master list; no new search is run.
        mListSeeMoreReferences.add(book);
        organizeSearchResults();
    }

    @Override
    public void onUserNoteClicked(BibleRange range, long noteID) {
        // not used for search fragments
    }

    @Override
    public void onVerseSummaryClicked(BibleRange bibleRange) {
        // Verse taps are only logged here, tagged with the current screen; when the menu type is
        // null, nothing is logged.
        String activeScreen = null;
        if (mMainMenuType != null) {
            switch (mMainMenuType) {
                case MAIN_MENU:
                    activeScreen = "Main Menu Screen";
                    break;

                case SEARCH_AND_HISTORY:
                    activeScreen = "Search Menu Screen";
                    break;
            }
        }

        if (activeScreen != null) {
            AnalyticsHelper.sendEvent(activeScreen, "Touch Verse Summary List Item", bibleRange.toString(), 1L);
        }
    }

    /*
     * BibleVerseKeywordSearchTask Listener Implementation
     */
    @Override
    public void onSearchSuccessful(List<VerseSummary> listVerseSummaries) {
        // A null list is ignored, and whatever is currently on screen stays as it is.
        if (listVerseSummaries == null) {
            return;
        }

        // organizeSearchResults starts a new section whenever the book changes, so it relies on
        // this sort keeping each book's verses next to each other.
        mListMasterSearchResults = listVerseSummaries;
        Collections.sort(mListMasterSearchResults, new Comparator<VerseSummary>() {
            @Override
            public int compare(VerseSummary o1, VerseSummary o2) {
                return o1.getRange().compareTo(o2.getRange());
            }
        });
        // A new result set starts with every book collapsed and with fresh item animations.
        mListSeeMoreReferences.clear();
        mSearchResultsAdapter.clearLastAnimatedPositions();
        organizeSearchResults();
        showProgress(false);
    }

    @Override
    public void onSearchUnsuccessful() {
        // With the master list empty, organizeSearchResults shows the single no-results title.
        mListMasterSearchResults.clear();
        mListSeeMoreReferences.clear();
        mSearchResultsAdapter.clearLastAnimatedPositions();
        organizeSearchResults();
        showProgress(false);
    }
}
