/*
 * Shows a detail screen for one Bible range. The screen is a RecyclerView list of verse text, a
 * notes section and a related-resources section, plus host-toolbar buttons for notes,
 * highlighting, bookmarking and sharing. onCreateView wires the buttons, builds the list once (the
 * retained instance keeps it across recreation) and starts up to two background requests. Their
 * completion listeners swap loading placeholder rows for results and call notifyDataSetChanged.
 * Swiping a row moves to a neighbouring verse, and refreshRecyclerView rebuilds the list and
 * restarts the requests. Adapter callbacks route taps to note dialogs, navigation, resource
 * downloads or host listeners; introduction taps made before study resources load wait for a
 * broadcast received between onResume and onPause.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garsabex.macarthurstudybible.MainActivity;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.VerseDetailAdapter;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.ESVData;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.biblereader.ui.CrossReferenceButton;
import com.garsabex.macarthurstudybible.biblereader.util.AppUtil;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.helpers.HighlightHelper;
import com.garsabex.macarthurstudybible.helpers.MacArthurNotesManager;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnResourceLoadListener;
import com.garsabex.macarthurstudybible.managers.StudyResourceManager;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.Highlight;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.models.StudyResource;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.models.snap_back.VerseDetailSnapBack;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;
import com.garsabex.macarthurstudybible.ui.TintableImageView;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuCustomItem;
import com.shehabic.droppy.DroppyMenuItemInterface;
import com.shehabic.droppy.DroppyMenuPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows when a user clicks on a verse reference.  It will allow
 * a user to add notes, highlights, and bookmarks, as well as show MacArthur Notes
 * and other study resources.
 */
public class VerseDetailFragment extends BaseFragment implements CrossReferenceButton.OnCrossReferenceClickListener,
        VerseDetailAdapter.VerseDetailListListener,
        BibleResourcesFragment.OnFragmentInteractionListener,
        MacArthurNotesManager.MacArthurNotesWebViewClient.OnLinkClickListener
{
    @SuppressWarnings("unused")
    private static final String TAG = "VerseDetailFragment";
    /**
     * Bundle key used both for the factory arguments and for saved instance state. onCreateView
     * prefers the saved copy, so a range reached by swiping survives recreation instead of
     * reverting to the range passed to newInstance.
     */
    public static final String PARAMS_BIBLE_RANGE = "PARAMS_BIBLE_RANGE";

    /**
     * Host callbacks assigned in onAttach. Each cast there throws a ClassCastException when the
     * activity lacks the interface, so once attached these are set.
     */
    private ToolbarListener mCallback;
    private BibleReaderNavigationListener mBibleReaderNavCallback;
    private BibleResourcesFragment.OnFragmentInteractionListener mRelatedResourcesListener;

    private StudyResourceListener mStudyResourceListener;

    /**
     * Buttons taken from MainActivity's toolbar in initToolbarButtons, not from this fragment's
     * layout. Setting a listener on them here replaces the listener the shared button held before.
     * Any of them may be null, so every use is guarded.
     */
    private ImageView mNoteButton;
    private TintableImageView mHighlightButton;
    private TintableImageView mBookmarkButton;
    private TintableImageView mShareButton;

    /**
     * Range currently shown. Every list item, database lookup and web request is keyed on it, and
     * a swipe replaces it with a one-verse range.
     */
    private BibleRange mBibleRange;

    /**
     * Obtained for the current Bible formatter setting in onCreateView and used here only to build
     * the plain verse text for sharing.
     */
    private BibleTextHelper mBibleTextHelper;

    private RecyclerView mRecyclerView;
    /**
     * Same list instance the adapter binds, so every change made here must be followed by
     * notifyDataSetChanged. Because the instance is retained, the list outlives view recreation,
     * and onCreateView only builds it when it is null.
     */
    private ArrayList<VerseDetailAdapter.BaseVerseDetailListItem> mListItems;
    private VerseDetailAdapter mAdapter;

    /**
     * Cached status of mBibleRange, read from ESVDatabase in onCreateView and refreshRecyclerView.
     * The buttons flip these flags locally without rereading the database, and updateScreenWidgets
     * paints the button backgrounds from them.
     */
    private boolean mIsHighlighted;
    private boolean mIsBookmarked;

    // Droppy
    private DroppyMenuPopup mDroppyMenuPopup;

    // study resource processing
    private boolean mStudyResourceReceiversRegistered;
    /**
     * Set by onStudyResourceClicked while StudyResourceManager is not initialized. A non-null
     * title marks a pending request, which either broadcast receiver completes and then clears.
     * The anchor may be null and becomes an empty string before delivery.
     */
    private String mPendingIntroductionTitle;
    private String mPendingIntroductionAnchorLinkId;

    /**
     * Handles the related-resources response for the range's first verse. Placeholder rows are
     * removed and results are appended at the end of the list, after the section title. Example:
     * three resources turn [verse, notes, title, loading] into [verse, notes, title, r1, r2, r3,
     * see-more]. A null or empty result gives [verse, notes, title, no-resources]; a failure shows
     * an alert and also ends with the no-resources row.
     */
    private RESTRequester.RESTRequestCompletionListener mGetVerseResourceCompletionListener =
            new RESTRequester.RESTRequestCompletionListener()
            {
                @Override
                public void onRequestCompleted(RESTResult result, Bundle extras)
                {
                    // The response can arrive after the fragment is detached. Without this guard,
                    // getString and getActivity would be called on a fragment with no host.
                    if(!isAdded())
                        return;

                    if(result.isSuccessful())
                    {
                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<Resource>>(){}.getType();

                        // The TypeToken keeps the generic element type, so Gson reads the response
                        // body as a JSON array of Resource objects.
                        ArrayList<Resource> resources = gson.fromJson(result.getSuccessData().getResponseData(), type);

                        // remove any loading items
                        removeRelatedResourcesFromList();

                        if(resources != null && resources.size() > 0)
                        {
                            for(int i = 0; i < resources.size(); i++)
                            {
                                mListItems.add(new VerseDetailAdapter.RelatedResourceListItem(resources.get(i)));
                            }

                            // The see-more row appears only when at least one resource came back.
                            // It carries the first verse of the range so the host can list more
                            // resources for it.
                            mListItems.add(new VerseDetailAdapter.SeeMoreRelatedResourcesListItem(mBibleRange.getBeginning()));

                        }
                        else
                        {
                            mListItems.add(new VerseDetailAdapter.NoRelatedResourcesListItem(mBibleRange.getBeginning()));
                        }

                        // refresh the recycler view
                        mAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // if it's a web service error, get the error code, otherwise send the default unknown error
                        String errorMessage;
                        // The failure message is passed to WebServiceError.getError. When that
                        // yields an error its text is shown; otherwise the generic alert string is
                        // used. All three request listeners follow this pattern.
                        WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                        if(error != null)
                        {
                            errorMessage = error.getError();
                        }
                        else
                        {
                            errorMessage = getString(R.string.alert_general_error_message);
                        }

                        // send error to GA
                        final String urlString = (extras != null ? extras.getString("EXTRA_URL_STRING", "") : "");
                        // Logs the failure to analytics under the URL taken from the extras, or
                        // under an empty string when the callback received no extras.
                        AnalyticsHelper.sendEvent("Verse Detail Screen", urlString, errorMessage, 1);

                        // show alert dialog
                        try
                        {
                            // Any exception from showing the dialog is only printed, so the list
                            // below is still cleaned up and refreshed.
                            MessageHelper.showNeutralMessage(getActivity(), errorMessage);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        // remove any loading items
                        removeRelatedResourcesFromList();

                        // add no related resources item
                        mListItems.add(new VerseDetailAdapter.NoRelatedResourcesListItem(mBibleRange.getBeginning()));

                        // refresh the recycler view
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };

    /**
     * Completion listener for every highlight and bookmark change sent to ESVDatabase. Success
     * needs no action; a failure is only logged to analytics, with no alert. Either way the
     * buttons and list are repainted from the cached flags, which stay as the click left them.
     */
    private RESTRequester.RESTRequestCompletionListener mSyncUserPassageCompletionListener =
            new RESTRequester.RESTRequestCompletionListener()
            {
                @Override
                public void onRequestCompleted(RESTResult result, Bundle extras)
                {
                    // Guards getString and the widget repaint against a response that arrives
                    // after the fragment was detached.
                    if(!isAdded())
                        return;

                    if(result.isSuccessful())
                    {
                        // pass
                    }
                    else
                    {
                        String errorMessage;
                        WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                        if(error != null)
                        {
                            errorMessage = error.getError();
                        }
                        else
                        {
                            errorMessage = getString(R.string.alert_general_error_message);
                        }

                        // send error to GA
                        final String urlString = (extras != null ? extras.getString("EXTRA_URL_STRING", "") : "");
                        AnalyticsHelper.sendEvent("Verse Detail Screen", urlString, errorMessage, 1);
                    }

                    // reset the screen widgets
                    updateScreenWidgets();
                }
            };

    /**
     * Receives the full resource requested in onRelatedResourceResponse. It first closes the
     * progress dialog, then parses the body with a Gson built with serializeNulls. The parsed
     * resource goes to the host's listener with a scroll amount of 0; a failure shows an alert
     * instead.
     */
    private RESTRequester.RESTRequestCompletionListener mResourceCompletionListener =
            new RESTRequester.RESTRequestCompletionListener()
            {
                @Override
                public void onRequestCompleted(RESTResult result, Bundle extras)
                {
                    if(!isAdded())
                        return;

                    // clear progress dialog
                    try
                    {
                        // Popping by name with POP_BACK_STACK_INCLUSIVE removes the progress entry
                        // that showProgressDialog pushed under this name, along with anything
                        // above it. When no such entry exists, nothing is popped.
                        getChildFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT",
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    if(result.isSuccessful())
                    {
                        String responseData = result.getSuccessData().getResponseData();

                        // process resource
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        Resource resource = gson.fromJson(responseData, Resource.class);

                        // The host implements the same interface as this fragment. This fragment's
                        // version fetches the full resource, and the host's version receives it.
                        if(mRelatedResourcesListener != null)
                            mRelatedResourcesListener.onRelatedResourceResponse(resource, 0);
                    }
                    else
                    {
                        String errorMessage;
                        WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                        if(error != null)
                        {
                            errorMessage = error.getError();
                        }
                        else
                        {
                            errorMessage = getString(R.string.alert_general_error_message);
                        }

                        // send to GA
                        final String urlString = (extras != null ? extras.getString("EXTRA_URL_STRING", "") : "");
                        AnalyticsHelper.sendEvent("Verse Detail Screen", urlString, errorMessage, 1);

                        // show alert dialog
                        try
                        {
                            MessageHelper.showNeutralMessage(getActivity(), errorMessage);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            };

    /**
     * Receives the notes HTML from the task started for paid users. Success removes the loading
     * row and inserts the notes right after the first verse-text row: [verse, loading, title, ...]
     * becomes [verse, notes, title, ...]. When the verse row was omitted, insertAtIndex stays -1
     * and the notes are not added. Failure only removes the loading row.
     */
    private OnResourceLoadListener mNotesCompletionListener = new OnResourceLoadListener()
    {
        @Override
        public void onLoadSuccessful(String urlString, String returnHtmlString)
        {
            // clean up the list
            removeLoadingMacArthurResourceFromList();

            // determine if we need to insert the notes into the list
            int insertAtIndex = -1;

            for(int i = 0; i < mListItems.size(); i++)
            {
                // Only the first verse-text row counts; the loop breaks there, so the notes always
                // follow it.
                if(mListItems.get(i) instanceof VerseDetailAdapter.VerseDetailListItem)
                {
                    insertAtIndex = i;
                    break;
                }
            }

            if(insertAtIndex > -1)
            {
                mListItems.add(insertAtIndex + 1, new VerseDetailAdapter.MacArthurNotesListItem(mBibleRange.getBeginning(), returnHtmlString));
            }

            // refresh the recycler view
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoadUnsuccessful()
        {
            // clean up the list
            removeLoadingMacArthurResourceFromList();

            // refresh the recycler view
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Fires when study resources finish loading, but acts only while an introduction request is
     * pending. It closes the progress dialog and looks the pending title up among INTRODUCTIONS.
     * The result goes to the host with the anchor at scroll 0, and both pending fields are cleared
     * so a later broadcast does nothing.
     */
    private BroadcastReceiver mStudyResourcesLoadedSuccessfulReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(!isAdded())
                return;

            if(mPendingIntroductionTitle != null)
            {
                // clear progress dialog
                try
                {
                    getChildFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT",
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // get the introduction resource
                StudyResourceManager manager = StudyResourceManager.getInstance();
                // The manager is initialized once this broadcast arrives, so the lookup that
                // onStudyResourceClicked had to postpone can now run.
                StudyResource introductionResource = manager.getStudyResourceListItem(Enums.StudyResourceCategories.INTRODUCTIONS, mPendingIntroductionTitle);

                // handle null anchor link id properly
                String anchorLinkId = "";
                if(mPendingIntroductionAnchorLinkId != null)
                    anchorLinkId = mPendingIntroductionAnchorLinkId;

                // deliver this item to the Study Resource Fragment
                if(mStudyResourceListener != null)
                    mStudyResourceListener.onShowStudyResource(introductionResource, anchorLinkId, 0);

                // clear the local variable
                mPendingIntroductionTitle = mPendingIntroductionAnchorLinkId = null;
            }
        }
    };

    /**
     * Counterpart for a failed load. While a request is pending it closes the progress dialog,
     * shows the load-failure message and clears the pending fields. The message call sits in the
     * same try block, so if popping the back stack throws, no message appears.
     */
    private BroadcastReceiver mStudyResourcesLoadedUnsuccessfulReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(!isAdded())
                return;

            if(mPendingIntroductionTitle != null)
            {
                // clear progress dialog
                try
                {
                    getChildFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT",
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // show alert dialog
                    MessageHelper.showNeutralMessage(getActivity(), R.string.alert_load_macarthur_resources_unsuccessful);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // clear the local variable
                mPendingIntroductionTitle = mPendingIntroductionAnchorLinkId = null;
            }
        }
    };

    /**
     * Every background task started here is appended to this list so onBackPressed can cancel them
     * all. mNotesTask and mVerseResourceTask hold only the latest notes and related-resources
     * tasks, which refreshRecyclerView cancels when the range changes.
     */
    private List<GTYAsyncTask> gtyAsyncTasks = new ArrayList<>();
    private GTYAsyncTask mNotesTask;
    private GTYAsyncTask mVerseResourceTask;


    /**
     * Factory method for this fragment
     *
     * @param bibleRange a BibleRange object to serve as a reference for this fragment
     */
    public static VerseDetailFragment newInstance(BibleRange bibleRange)
    {
        // The range travels as a Serializable argument, so the framework can recreate the fragment
        // with it; onCreate reads it back under the same key.
        VerseDetailFragment fragment = new VerseDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAMS_BIBLE_RANGE, bibleRange);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // retrieve passed in arguments
        Bundle args = getArguments();
        // With no arguments or no key, mBibleRange keeps its current value, which is null on a
        // fresh instance.
        if(args != null)
        {
            if(args.containsKey(PARAMS_BIBLE_RANGE))
            {
                mBibleRange = (BibleRange)args.getSerializable(PARAMS_BIBLE_RANGE);
            }
        }

        // retain the instance
        this.setRetainInstance(true);

        // set up the menu options
        setHasOptionsMenu(true);

        // send to GA
        AnalyticsHelper.sendScreenView("Verse Detail Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // use onSaveInstanceState to help recover the previous state of the fragment
        if(savedInstanceState != null)
        {
            // Saved state is read here, after onCreate read the arguments, so a range saved after
            // a swipe overrides the original argument.
            if(savedInstanceState.containsKey(PARAMS_BIBLE_RANGE))
            {
                mBibleRange = (BibleRange)savedInstanceState.getSerializable(PARAMS_BIBLE_RANGE);
            }
        }

        // initialize the helper
        mBibleTextHelper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());

        // The layout supplies only the RecyclerView. The action buttons come from the host toolbar
        // through initToolbarButtons, which requires the host to be a MainActivity.
        View view = inflater.inflate(R.layout.fragment_verse_detail, container, false);

        // initialize toolbar buttons
        initToolbarButtons(getActivity());

        // recycler view
        mRecyclerView = (RecyclerView)view.findViewById(R.id.verse_detail_recycler_view);

        // Status is read before the buttons are wired, so the first updateScreenWidgets call at
        // the end of this method paints the stored state of the range.
        mIsHighlighted = ESVDatabase.isHighlighted(mBibleRange);
        mIsBookmarked = ESVDatabase.isFavorite(mBibleRange);

        // set up button functionality
        if(mNoteButton != null)
        {
            mNoteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // send event to GA
                    AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch", "Note Button", 1);

                    // The toolbar note button passes -1 as the resource id for the whole range;
                    // existing notes reach showNoteDialog through onNoteClicked with their own id.
                    showNoteDialog(mBibleRange, -1);

                    // reset the screen widgets on return
                    updateScreenWidgets();
                }
            });
        }

        // set up highlight formatting
        updateHighlightButtonImage(true);

        // set up the droppy menu to handle long presses
        setupHighlightLongPressPopup();


        // setupHighlightLongPressPopup, called just above, returns early only when this button is
        // null. So mDroppyMenuPopup is built whenever this long-press listener is set.
        if(mHighlightButton != null)
        {
            mHighlightButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // show droppy menu
                    mDroppyMenuPopup.show();

                    return true;
                }
            });

            mHighlightButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // send event to GA
                    AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch", "Highlight Button", 1);

                    // toggle the highlight status
                    mIsHighlighted = !mIsHighlighted;

                    // Toggle example: on an unhighlighted range, a tap sets mIsHighlighted to true
                    // and adds a highlight in HighlightHelper's current color. A second tap clears
                    // the flag and calls removeHighlightSmart. The sync listener repaints the
                    // widgets again when the request completes.
                    if(mIsHighlighted)
                        ESVDatabase.addHighlight(getActivity(), mBibleRange,  HighlightHelper
                                .getCurrentHighlightColor(), mSyncUserPassageCompletionListener);
                    else
                        ESVDatabase.removeHighlightSmart(getActivity(), mBibleRange, mSyncUserPassageCompletionListener);

                    // refresh the screen widgets
                    updateScreenWidgets();
                }
            });
        }

        if(mBookmarkButton != null)
        {
            mBookmarkButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // send event to GA
                    AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch", "Bookmark Button", 1);

                    // toggle the bookmark status
                    mIsBookmarked = !mIsBookmarked;

                    // Bookmarks follow the same toggle pattern as highlights and also show a toast
                    // naming the new state.
                    if(mIsBookmarked)
                    {
                        ESVDatabase.addFavorite(getActivity(), mBibleRange, mSyncUserPassageCompletionListener);
                        AppUtil.showToast(getActivity(), getActivity().getString(R.string.verse_detail_bookmark_added_toast));
                    }
                    else
                    {
                        ESVDatabase.removeFavorite(getActivity(), mBibleRange, mSyncUserPassageCompletionListener);
                        AppUtil.showToast(getActivity(), getActivity().getString(R.string.verse_detail_bookmark_removed_toast));
                    }

                    updateScreenWidgets();
                }
            });
        }

        if(mShareButton != null)
        {
            mShareButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // send event to GA
                    AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch", "Share Button", 1);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The subject holds the range alone. The body is the plain verse text followed
                    // directly by the range and the version abbreviation in parentheses, such as
                    // "<text>(<range>, <abbreviation>)", sent as text/plain through a chooser.
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, mBibleRange.toString());

                    // get the Bible version
                    String bibleVersionPref = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, mBibleTextHelper.getVerseRangePlain(mBibleRange)
                            + "(" + mBibleRange.toString() + ", " + BibleVersionHelper.getBibleVersionAbbreviation(bibleVersionPref) + ")");

                    sendIntent.setType("text/plain");
                    getActivity().startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.verse_detail_share_bible_text_title)));
                }
            });
        }

        // The user decides the notes section. A paid user gets a loading row and a notes task;
        // anyone else, including a null user, gets the row that leads to
        // showMacArthurNotesIapFragment.
        User user = AppState.getInstance(getActivity()).getCurrentUser();

        // The fragment retains its instance, so after recreation mListItems still holds the built
        // list and any loaded results. Building it only when null avoids repeating the requests,
        // while the new adapter below binds the retained list.
        if(mListItems == null)
        {
            // create new list of items
            mListItems = new ArrayList<>();

            // check if the bible verse needs added
            String currentBibleVersion = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);
            // The verse row is skipped only when the selected version equals the default version
            // string and ESVData marks the first verse as omitted. Example: a null setting fails
            // the first equality, the second clause is true, and the verse row is added.
            if((TextUtils.equals(currentBibleVersion, "ESV Bible English") && !ESVData.isOmitted(mBibleRange.getBeginning())) ||
                    (!TextUtils.equals(currentBibleVersion, "ESV Bible English")))
            {
                // add selected bible verse text
                mListItems.add(new VerseDetailAdapter.VerseDetailListItem(mBibleRange));
            }

            if(user != null && user.isPaidUser())
            {
                // add loading MacArthur Resource item
                MacArthurNotesManager.MacArthurNoteTheme theme = (SettingsHelper.getSettingNightReadingMode() ? MacArthurNotesManager.MacArthurNoteTheme.DARK_NIGHT_MODE : MacArthurNotesManager.MacArthurNoteTheme.DARK);
                MacArthurNotesManager.LoadMacArthurNotesTask notesTask = new MacArthurNotesManager.LoadMacArthurNotesTask(getActivity(), mBibleRange.getBeginning(), theme, mNotesCompletionListener);
                notesTask.executeTask(new String[0]);
                gtyAsyncTasks.add(notesTask);
                mNotesTask = notesTask;
                // This placeholder is what mNotesCompletionListener removes when the task ends,
                // whether it succeeds or fails.
                mListItems.add(new VerseDetailAdapter.LoadingMacArthurResourcesListItem());
            }
            else
            {
                // add Get MacArthurNotes item
                mListItems.add(new VerseDetailAdapter.GetMacArthurNotesListItem(mBibleRange.getBeginning()));
            }



            // add related resources section
            mListItems.add(new VerseDetailAdapter.RelatedResourcesTitleListItem());

            // check if he is online and return related resources
            if(GeneralHelper.isNetworkAvailable())
            {
                // Placeholder removed by removeRelatedResourcesFromList in both the success and
                // failure paths of mGetVerseResourceCompletionListener.
                mListItems.add(new VerseDetailAdapter.LoadingRelatedResourcesListItem());

                String book = mBibleRange.getBeginning().getBook();

                // The request sends "Psalm" when the range's book is "Psalms"; every other book
                // name is sent unchanged.
                if("Psalms".equals(book))
                {
                    book = "Psalm";
                }

                // Only the chapter and verse of the range's first verse are requested, so a
                // multi-verse range gets resources for its opening verse alone.
                mVerseResourceTask = WebServiceAPI.getResourceForVerse(book, mBibleRange.getBeginning().getChapter(), mBibleRange.getBeginning().getVerse(), mGetVerseResourceCompletionListener, null);
                gtyAsyncTasks.add(mVerseResourceTask);
            }
            else
            {
                // add no internet connection item
                mListItems.add(new VerseDetailAdapter.NoInternetConnectionListItem());
            }
        }

        // create adapter
        mAdapter = new VerseDetailAdapter(getActivity(), mListItems, this, this, this, this);

        // The adapter created above is new for every view, with this fragment as all four of its
        // listeners. It still wraps the same retained mListItems that the completion listeners
        // change.
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // set recycler view layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // set adapter
        mRecyclerView.setAdapter(mAdapter);

        // swipe functionality
        ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT)
        {
            // Both draw callbacks do nothing instead of calling the defaults, so a swiped row is
            // not drawn sliding with the finger. The swipe serves only as a gesture to change
            // verse.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
            {
                // nothing to do
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
            {
                // nothing to do
            }

            // The callback is created with no drag directions and onMove refuses every move, so
            // rows cannot be reordered.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder target, RecyclerView.ViewHolder target2)
            {
                // can't move items
                return false;
            }

            // ItemTouchHelper reports its LEFT constant (4) or RIGHT constant (8). Left takes the
            // verse after the end of the range; right takes the verse before its beginning. The
            // new range starts and ends on that one verse, so a multi-verse range collapses to one
            // verse. A null reference leaves the range unchanged.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
            {
                BibleReference newBibleReference = null;

                // left swipe (forward)
                if(direction == 4)
                {
                    newBibleReference = mBibleRange.getEnd().nextVerse();
                }
                // right swipe (back)
                else if(direction == 8)
                {
                    newBibleReference = mBibleRange.getBeginning().previousVerse();
                }

                // create the new bible range if it is valid
                if(newBibleReference != null)
                {
                    // create a new bible range
                    mBibleRange = new BibleRange(newBibleReference, newBibleReference);

                    // refresh the recycler view
                    refreshRecyclerView();
                }
            }
        };

        // set up the swipe
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchHelperCallback);
        // The helper is bound to this view's RecyclerView, so a recreated view gets a new helper.
        touchHelper.attachToRecyclerView(mRecyclerView);

        // update the widgets
        updateScreenWidgets();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // The toolbar is configured only while attached with mCallback set. Tablets show the range
        // as the title, while phones hide the search field instead. Every device hides the menu,
        // sub toolbar and note indicator, shows back and the verse-detail buttons, and forces the
        // toolbar into view over a white background.
        if(mCallback != null && isAdded())
        {
            // toolbars, note buttons
            if(getResources().getBoolean(R.bool.isTablet))
            {
                mCallback.setTitle(mBibleRange.toString());
            }
            else
            {
                mCallback.setToolbarSearch(View.GONE);
            }

            // toolbar menu and back button
            mCallback.setToolbarMenu(View.GONE);
            mCallback.setToolbarBack(View.VISIBLE, -1);

            // sub toolbar
            mCallback.setSubToolbarVisibility(View.GONE);

            // show the toolbar buttons
            mCallback.setToolbarVerseDetail(View.VISIBLE);

            // show the toolbar, hide the footers
            mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
            mCallback.setBackground(Enums.MainActivityBackgroundType.WHITE);
            mCallback.scrollFootersOffScreen();

            // hide the note indicator
            mCallback.setToolbarNote(View.GONE, -1, false);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // make sure parent activity implements interface
        try
        {
            // Each of the four casts throws a ClassCastException naming the activity class. A host
            // missing an interface therefore fails at attach time, not on first use of the
            // callback.
            mCallback = (ToolbarListener)activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }

        // make sure parent activity implements interface
        try
        {
            mBibleReaderNavCallback = (BibleReaderNavigationListener)activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement BibleReaderNavigationListener.");
        }

        try
        {
            mRelatedResourcesListener = (BibleResourcesFragment.OnFragmentInteractionListener)activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement RelatedResourcesFragment.OnFragmentInteractionListener.");
        }

        // make sure parent activity implements interface
        try
        {
            mStudyResourceListener = (StudyResourceListener)activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement StudyResourceListener.");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The flag keeps the two receivers from being registered twice for the load-result
        // actions. Registration uses the inherited registerNotExportedReceiver.
        if(getActivity() != null && !mStudyResourceReceiversRegistered)
        {
            // broadcast receivers
            registerNotExportedReceiver(mStudyResourcesLoadedSuccessfulReceiver,
                    new IntentFilter("com.garsabex.macarthurstudybible.LOAD_STUDY_RESOURCES_SUCCESSFUL_NOTIFICATION_KEY"));

            registerNotExportedReceiver(mStudyResourcesLoadedUnsuccessfulReceiver,
                    new IntentFilter("com.garsabex.macarthurstudybible.LOAD_STUDY_RESOURCES_UNSUCCESSFUL_NOTIFICATION_KEY"));

            mStudyResourceReceiversRegistered = true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregistering here pairs with onResume, so broadcasts sent while paused are missed and a
        // pending introduction stays set until a later broadcast. The finally block clears the
        // flag even when unregisterReceiver throws IllegalArgumentException, so the next onResume
        // registers again.
        if(getActivity() != null && mStudyResourceReceiversRegistered)
        {
            try
            {
                // unregister broadcast receivers
                getActivity().unregisterReceiver(mStudyResourcesLoadedSuccessfulReceiver);
                getActivity().unregisterReceiver(mStudyResourcesLoadedUnsuccessfulReceiver);
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            finally
            {
                mStudyResourceReceiversRegistered = false;
            }
        }

        // clean up the droppy menu
        try
        {
            // The color popup is dismissed so it does not stay over a paused screen; a
            // NullPointerException from dismiss is ignored.
            if(mDroppyMenuPopup != null)
                mDroppyMenuPopup.dismiss(false);
        }
        catch(NullPointerException e)
        {
            // ignore
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // save the current state of the fragment
        outState.putSerializable(PARAMS_BIBLE_RANGE, mBibleRange);

        // The key matches the argument key, and onCreateView reads this copy first after
        // recreation.
        super.onSaveInstanceState(outState);
    }

    /**
     * Method to return the currently displayed BibleRange
     */
    public BibleRange getBibleRange()
    {
        // Reflects swipes, so it may differ from the range passed to newInstance.
        return mBibleRange;
    }

    /**
     * Method to update the screen widgets based on the cached statuses for this
     * class.
     */
    private void updateScreenWidgets()
    {
        // A button turns light grey while its flag is set and transparent otherwise. The final
        // notifyDataSetChanged needs mAdapter, so this may only run after onCreateView has created
        // the adapter.
        if(mHighlightButton != null)
        {
            mHighlightButton.setBackgroundColor(getResources().getColor(mIsHighlighted ? R.color.lt_grey2 : R.color.transparent));
        }

        if(mBookmarkButton != null)
        {
            mBookmarkButton.setBackgroundColor(getResources().getColor(mIsBookmarked ? R.color.lt_grey2 : R.color.transparent));
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Method that will present a NoteDetailFragment allowing the user to read existing
     * or create a new note.
     *
     * @param bibleRange a BibleRange object that represents the notes context
     */
    public void showNoteDialog(BibleRange bibleRange, long resourceID)
    {
        // dismiss existing dialogs
        try
        {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the child back stack,
            // closing any progress or other child dialog first.
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // The note fragment replaces this fragment inside its parent container, whose id comes
        // from the view's parent. Without an attached view there is no container to target.
        if(getView() == null || getView().getParent() == null)
            return;

        // create the note fragment
        NoteDetailFragment dialogFragment = NoteDetailFragment.newInstance(
                new BibleRange[] {bibleRange}, bibleRange, resourceID);

        // add the fragment. add to back stack
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // The transaction runs on the parent fragment manager and joins its back stack under
        // NOTE_DETAIL_FRAGMENT, so back returns to this screen. The four custom animations play on
        // enter, exit and the matching pops.
        ft.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt,
                R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);

        ft.replace(((ViewGroup)getView().getParent()).getId(), dialogFragment, "NOTE_DETAIL_FRAGMENT");
        ft.addToBackStack("NOTE_DETAIL_FRAGMENT");

        try
        {
            // Once the state has been saved, the transaction is committed allowing state loss,
            // and may be lost if the activity is later restored.
            if(getFragmentManager().isStateSaved())
                ft.commitAllowingStateLoss();
            else
                ft.commit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method to remove all Related Resources items from the main list.  It does not
     * refresh the adapter.
     */
    private void removeRelatedResourcesFromList()
    {
        // Removes every row of the related-resources section except its title: loading,
        // no-results, see-more and result rows. A new response therefore never stacks on an
        // earlier one. Rows are collected first and removed with removeAll so the list is not
        // changed while it is being indexed.
        ArrayList<VerseDetailAdapter.BaseVerseDetailListItem> itemsToRemove = new ArrayList<>();
        for(int i = 0; i < mListItems.size(); i++)
        {
            VerseDetailAdapter.BaseVerseDetailListItem listItem = mListItems.get(i);
            if(listItem instanceof VerseDetailAdapter.LoadingRelatedResourcesListItem ||
                    listItem instanceof VerseDetailAdapter.NoRelatedResourcesListItem ||
                    listItem instanceof VerseDetailAdapter.SeeMoreRelatedResourcesListItem ||
                    listItem instanceof VerseDetailAdapter.RelatedResourceListItem)
            {
                itemsToRemove.add(listItem);
            }
        }

        mListItems.removeAll(itemsToRemove);
    }

    /**
     * Method to remove all Loading MacArthur Resources items from the main list.
     * It does not refresh the adapter.
     */
    private void removeLoadingMacArthurResourceFromList()
    {
        // Same collect-then-removeAll pattern, limited to the notes loading placeholder; rows of
        // other sections are untouched.
        ArrayList<VerseDetailAdapter.BaseVerseDetailListItem> itemsToRemove = new ArrayList<>();
        for(int i = 0; i < mListItems.size(); i++)
        {
            VerseDetailAdapter.BaseVerseDetailListItem listItem = mListItems.get(i);
            if(listItem instanceof VerseDetailAdapter.LoadingMacArthurResourcesListItem)
            {
                itemsToRemove.add(listItem);
            }
        }

        mListItems.removeAll(itemsToRemove);
    }


    /**
     * Method to display the progress dialog to the user
     */
    private void showProgressDialog(int resourceErrorMessage)
    {
        // dismiss dialog if one is visible for some reason
        try
        {
            // Any child dialog is popped first, so at most one progress dialog sits on the child
            // back stack.
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Callers pass string resource ids. A value of zero or less shows nothing, although
            // the child back stack has still been cleared.
            if(resourceErrorMessage > 0)
            {
                // show progress fragment
                ProgressDialogFragment progressDialog = ProgressDialogFragment
                        .newInstance(null, resourceErrorMessage);

                // show the progress fragment as a dialog
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink,
                        R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                // The completion listener and the broadcast receivers pop by this name. show()
                // adds and commits the transaction, and the dialog is not cancelable, so only
                // those pops close it.
                ft.addToBackStack("PROGRESS_DIALOG_FRAGMENT");

                progressDialog.setCancelable(false);

                try
                {
                    progressDialog.show(ft, "PROGRESS_DIALOG_FRAGMENT");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method that will update the bible reference for the display and the returned
     * data.  It also removes and refreshes the recycler view adapter items.
     */
    private void refreshRecyclerView()
    {
        // Rebuilds everything for a new mBibleRange after a swipe. It repeats the list-building
        // steps of onCreateView, but always clears first and never reuses earlier rows.
        if(mBibleRange == null)
            return;

        User user = AppState.getInstance(getActivity()).getCurrentUser();

        if(mCallback != null && isAdded())
        {
            // The title is refreshed here because onCreateOptionsMenu set it for the old range,
            // and only on tablets.
            mCallback.setTitle(mBibleRange.toString());
        }

        // update values
        mIsHighlighted = ESVDatabase.isHighlighted(mBibleRange);
        // Flags are reread for the new range, then the button backgrounds and the highlight icon
        // are refreshed. The icon takes the stored color of any existing highlight.
        mIsBookmarked = ESVDatabase.isFavorite(mBibleRange);

        // update the widgets
        updateScreenWidgets();

        // update the highlight image
        updateHighlightButtonImage(true);


        // run the verse retrieval again
        if(mNotesTask != null)
            mNotesTask.cancelTask();
        // Tasks started for the previous range are cancelled before the list is rebuilt for the
        // new one.
        if(mVerseResourceTask != null)
            mVerseResourceTask.cancelTask();

        // setup adapter items
        mListItems.clear();

        // check if the bible verse needs added
        String currentBibleVersion = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);
        if((TextUtils.equals(currentBibleVersion, "ESV Bible English") && !ESVData.isOmitted(mBibleRange.getBeginning())) ||
                (!TextUtils.equals(currentBibleVersion, "ESV Bible English")))
        {
            // add selected bible verse text
            mListItems.add(new VerseDetailAdapter.VerseDetailListItem(mBibleRange));
        }

        // Rows are added in the same order as in onCreateView: verse, notes, related title, then
        // loading or no-connection. Notes insertion and appended results therefore land in the
        // same places.
        if(user != null && user.isPaidUser())
        {
            // add loading MacArthur Resource item
            MacArthurNotesManager.MacArthurNoteTheme theme = (SettingsHelper.getSettingNightReadingMode() ? MacArthurNotesManager.MacArthurNoteTheme.DARK_NIGHT_MODE : MacArthurNotesManager.MacArthurNoteTheme.DARK);
            MacArthurNotesManager.LoadMacArthurNotesTask notesTask = new MacArthurNotesManager.LoadMacArthurNotesTask(getActivity(), mBibleRange.getBeginning(), theme, mNotesCompletionListener);
            notesTask.executeTask(new String[0]);
            gtyAsyncTasks.add(notesTask);
            mNotesTask = notesTask;
            mListItems.add(new VerseDetailAdapter.LoadingMacArthurResourcesListItem());
        }
        else
        {
            // add Get MacArthurNotes item
            mListItems.add(new VerseDetailAdapter.GetMacArthurNotesListItem(mBibleRange.getBeginning()));
        }

        // add related resources section
        mListItems.add(new VerseDetailAdapter.RelatedResourcesTitleListItem());

        // check if he is online and return related resources
        if(GeneralHelper.isNetworkAvailable())
        {
            // The rebuilt section starts with a loading row that the response listener later
            // replaces.
            mListItems.add(new VerseDetailAdapter.LoadingRelatedResourcesListItem());
            String book = mBibleRange.getBeginning().getBook();

            if("Psalms".equals(book))
            {
                book = "Psalm";
            }

            mVerseResourceTask = WebServiceAPI.getResourceForVerse(book, mBibleRange.getBeginning().getChapter(), mBibleRange.getBeginning().getVerse(), mGetVerseResourceCompletionListener, null);
            gtyAsyncTasks.add(mVerseResourceTask);
        }
        else
        {
            // add no internet connection item
            mListItems.add(new VerseDetailAdapter.NoInternetConnectionListItem());
        }

        // reset the adapter
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Method that prepares a DroppyMenuPopup object to handle the highlight button
     * long presses.  It provides the user the ability to change the color.
     */
    private void setupHighlightLongPressPopup()
    {
        // With no highlight button there is no anchor, and mDroppyMenuPopup stays null.
        if(mHighlightButton == null)
            return;

        // set up the menu
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(getActivity(), mHighlightButton);
        // A plain tap on the anchor does not open the popup; it stays free to toggle the
        // highlight, and only the long-press listener calls show().
        droppyBuilder.triggerOnAnchorClick(false);
        // Items are added in this order, and the click callback maps ids 0 to 5 to colors in the
        // same order: yellow, blue, green, red, purple, orange.
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_yellow_night, R.drawable.ic_menu_highlight_yellow));
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_blue_night, R.drawable.ic_menu_highlight_blue));
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_green_night, R.drawable.ic_menu_highlight_green));
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_red_night, R.drawable.ic_menu_highlight_red));
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_purple_night, R.drawable.ic_menu_highlight_purple));
        droppyBuilder.addMenuItem(createHighlighterMenuItem(R.drawable.ic_menu_highlight_orange_night, R.drawable.ic_menu_highlight_orange));

        droppyBuilder.setOnClick(new DroppyClickCallbackInterface()
        {
            @Override
            public void call(View v, int id)
            {
                // update the globals
                if(id == 0)
                    HighlightHelper.setCurrentHighlightColor("yellow");
                else if(id == 1)
                    HighlightHelper.setCurrentHighlightColor("blue");
                else if(id == 2)
                    HighlightHelper.setCurrentHighlightColor("green");
                else if(id == 3)
                    HighlightHelper.setCurrentHighlightColor("red");
                else if(id == 4)
                    HighlightHelper.setCurrentHighlightColor("purple");
                else if(id == 5)
                    HighlightHelper.setCurrentHighlightColor("orange");

                // update button
                updateHighlightButtonImage(false);

                // only refresh the highlight if this range is currently highlighted
                if(mIsHighlighted)
                {
                    // Picking a color always leaves the range highlighted: an existing highlight
                    // is replaced with the new color, otherwise the flag is set and a highlight is
                    // added. The color is also stored globally through HighlightHelper, so later
                    // plain toggles use it.
                    ESVDatabase.replaceHighlight(getActivity(), mBibleRange, HighlightHelper
                            .getCurrentHighlightColor(), mSyncUserPassageCompletionListener);
                }
                // highlight the text with the new highlight color if this passage was not highlighted
                else
                {
                    mIsHighlighted = true;

                    ESVDatabase.addHighlight(getActivity(), mBibleRange, HighlightHelper
                            .getCurrentHighlightColor(), mSyncUserPassageCompletionListener);
                }

                // reset the screen widgets
                updateScreenWidgets();
            }
        });

        // Built once per view creation; onPause dismisses it without discarding it.
        mDroppyMenuPopup = droppyBuilder.build();
    }

    /**
     * Method to create a Droppy MenuItem with the IDs for images to use
     */
    private DroppyMenuItemInterface createHighlighterMenuItem(int nightDrawableResourceID, int dayDrawableResourceID)
    {
        // set up the custom view popup menu
        ImageView imgView = new ImageView(getActivity());
        // Each item is a square ImageView, sized in both directions by the toolbar icon margin
        // dimension and centered inside.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen
                .global_toolbar_icon_layout_margin), getResources().getDimensionPixelSize(R.dimen.global_toolbar_icon_layout_margin));

        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgView.setLayoutParams(params);

        boolean isNightMode = SettingsHelper.getSettingNightReadingMode();
        // The night or day drawable is chosen when the item is built, so a later change of the
        // night setting only shows once the popup is rebuilt in onCreateView.
        imgView.setImageResource((isNightMode ? nightDrawableResourceID : dayDrawableResourceID));

        return new DroppyMenuCustomItem(imgView).setClickable(true);
    }

    /**
     * Method to set the graphic for the highlighter button picture
     */
    private void updateHighlightButtonImage(boolean initialLoad)
    {
        if(mHighlightButton != null)
        {
            // Starts from the global current color. A class name matching none of the six cases
            // below leaves the image unchanged.
            String highlightClassName = HighlightHelper.getCurrentHighlightColor();

            if(initialLoad)
            {
                // On initial load, a stored highlight for the range overrides the global color and
                // also becomes the global color, so the next plain toggle reuses it.
                Highlight highlight = ESVDatabase.getHighlight(mBibleRange);
                if(highlight != null)
                {
                    highlightClassName = highlight.getClassName();
                    HighlightHelper.setCurrentHighlightColor(highlight.getClassName());
                }
            }

            boolean isNightMode = SettingsHelper.getSettingNightReadingMode();

            switch(highlightClassName)
            {
                case "yellow":
                    mHighlightButton.setImageResource((isNightMode ? R.drawable.ic_menu_highlight_yellow_night : R.drawable.ic_menu_highlight_yellow));
                    break;

                case "blue":
                    mHighlightButton.setImageResource((isNightMode ? R.drawable.ic_menu_highlight_blue_night : R.drawable.ic_menu_highlight_blue));
                    break;

                case "green":
                    mHighlightButton.setImageResource((isNightMode ? R.drawable.ic_menu_highlight_green_night : R.drawable.ic_menu_highlight_green));
                    break;

                case "red":
                    mHighlightButton.setImageResource((isNightMode ? R.drawable.ic_menu_highlight_red_night : R.drawable.ic_menu_highlight_red));
                    break;

                case "purple":
                    mHighlightButton.setImageResource((isNightMode ? R.drawable.ic_menu_highlight_purple_night : R.drawable.ic_menu_highlight_purple));
                    break;

                case "orange":
                    mHighlightButton.setImageResource((isNightMode ? R.drawable.ic_menu_highlight_orange_night : R.drawable.ic_menu_highlight_orange));
                    break;
            }
        }
    }

    /**
     * Method to set up the toolbar buttons used for this screen
     *
     * @param activity the activity to use to retrieve the objects from
     */
    private void initToolbarButtons(Activity activity)
    {
        // cast the activity to MainActivity to get its toolbar buttons
        try
        {
            // The buttons live in MainActivity's toolbar. Any other host fails the cast, and a
            // ClassCastException naming the host class is thrown.
            MainActivity mainActivity = (MainActivity)activity;
            mNoteButton = mainActivity.getVerseDetailNoteButton();
            mHighlightButton = mainActivity.getVerseDetailHighlightButton();
            mBookmarkButton = mainActivity.getVerseDetailBookmarkButton();
            mShareButton = mainActivity.getVerseDetailShareButton();
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement MainActivity.");
        }
    }

    /**
     * Callback method to send Cross Reference requests to the parent activity
     */
    @Override
    public void onCrossReferenceClick(BibleReference br)
    {
        //send to GA
        AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch Cross Reference", br.toString(), 1);

        // check if we should send this back to the parent activity
        if(mBibleReaderNavCallback != null)
        {
            // Before navigating, a VerseDetailSnapBack records the current range plus a breadcrumb
            // from the fragment manager and goes to the host with the target reference. Without
            // the navigation callback nothing happens beyond the analytics event.
            SnapBack bookmarkSnapBack = new VerseDetailSnapBack(mBibleRange);
            bookmarkSnapBack.setBreadcrumb(getFragmentManager());
            mBibleReaderNavCallback.onShowBibleLocation(br, bookmarkSnapBack);
        }
    }

    @Override
    public void onNoteClicked(BibleRange bibleRange, long noteId)
    {
        //send to GA
        AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch", "Existing Note Button", 1);

        // Opens the dialog for the tapped note's own id instead of the -1 used by the toolbar
        // button.
        showNoteDialog(bibleRange, noteId);
    }

    /**
     * Only a MainActivity host can show the screen opened by showMacArthurNotesIapFragment; for
     * any other host the tap is only logged.
     */
    @Override
    public void onGetMacArthurNotes(BibleReference br)
    {
        //send to GA
        AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch", "Get John's Notes Button", 1);

        // tell the activity to show the in-app purchase screen for MacArthur Notes
        if(getActivity() != null && getActivity() instanceof MainActivity)
        {
            ((MainActivity)getActivity()).showMacArthurNotesIapFragment(br);
        }
    }

    /**
     * Fires for a tapped related-resource row, which holds only a summary. It shows a progress
     * dialog and requests the full resource by id, with the id and media type as extras;
     * mResourceCompletionListener later passes the result to the host.
     */
    @Override
    public void onRelatedResourceResponse(Resource resource, int scrollAmount)
    {
        //send to GA
        AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch Resource List Item", resource.toString(), 1);

        showProgressDialog(R.string.progress_alert_collecting_resource);

        // request the full resource
        Bundle args = new Bundle();
        args.putInt("com.garsabex.macarthurstudybible.RESOURCE_ID_EXTRA", resource.getResourceID());
        args.putString("com.garsabex.macarthurstudybible.RESOURCE_MEDIA_TYPE_EXTRA", resource.getMediaType());

        // The request task joins gtyAsyncTasks so onBackPressed can cancel it, but it is not
        // tracked for cancellation by a swipe.
        gtyAsyncTasks.add(WebServiceAPI.getResourceById(resource.getResourceID(), mResourceCompletionListener, args));
    }

    /**
     * Forwards the see-more tap to the host with the tapped reference, while the analytics label
     * uses the current range.
     */
    @Override
    public void onSeeMoreRelatedResourcesResponse(BibleReference bibleReference)
    {
        //send to GA
        AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch See More Resource List Item", mBibleRange.toString(),
                1);

        if(mRelatedResourcesListener != null)
            mRelatedResourcesListener.onSeeMoreRelatedResourcesResponse(bibleReference);
    }

    @Override
    public void onCheckOSInternetSettings()
    {
        //send to GA
        AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch No Internet Connection List Item", mBibleRange
                .toString(), 1);

        // The no-connection row's tap goes to the host's listener.
        if(mRelatedResourcesListener != null)
            mRelatedResourcesListener.onCheckOSInternetSettings();
    }

    @Override
    public void onBibleVerseClicked(BibleReference bibleReference)
    {
        // Verse links inside the notes HTML navigate the same way as cross references, with the
        // same snap-back record of the current range.
        AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch MacArthur Note Bible Verse Link",
                bibleReference.toString(), 1);

        // check if we should send this back to the parent activity
        if(mBibleReaderNavCallback != null)
        {
            SnapBack bookmarkSnapBack = new VerseDetailSnapBack(mBibleRange);
            bookmarkSnapBack.setBreadcrumb(getFragmentManager());
            mBibleReaderNavCallback.onShowBibleLocation(bibleReference, bookmarkSnapBack);
        }
    }

    @Override
    public void onStudyResourceClicked(String primaryKey, String anchorLinkId)
    {
        AnalyticsHelper.sendEvent("Verse Detail Screen", "Touch MacArthur Note Bible Intro Link", primaryKey, 1);

        StudyResourceManager manager = StudyResourceManager.getInstance();
        // When resources are loaded, the introduction is delivered at once. Otherwise a progress
        // dialog waits and the title and anchor are kept for the load-result receivers. A second
        // tap before loading finishes replaces the first pending request.
        if(manager.isInitialized())
        {
            // get the introduction resource
            StudyResource introductionResource = manager.getStudyResourceListItem(Enums.StudyResourceCategories.INTRODUCTIONS, primaryKey);

            // deliver this item to the Study Resource Fragment
            if(mStudyResourceListener != null)
                mStudyResourceListener.onShowStudyResource(introductionResource, anchorLinkId, 0);
        }
        else
        {
            // present progress dialog to user, waiting for the resources to load
            showProgressDialog(R.string.macarthur_notes_loading_resource);

            // create reference to the title item and anchorLinkID once resources are loaded
            mPendingIntroductionTitle = primaryKey;
            mPendingIntroductionAnchorLinkId = anchorLinkId;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels every task recorded during the fragment's life, including tasks already finished
        // or already cancelled by a swipe, then asks GTYAsyncTask to purge cancelled tasks.
        for(GTYAsyncTask task : gtyAsyncTasks) {
            task.cancelTask();
        }

        GTYAsyncTask.purgeCancelledTasks();
    }

}
