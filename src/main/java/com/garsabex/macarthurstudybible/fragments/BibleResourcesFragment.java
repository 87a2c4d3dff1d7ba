/*
 * Shows learning resources related to a Bible reference or a search keyword, fetched from a web
 * service, in a pull-to-refresh list that video, audio and article toggles can narrow. A request
 * runs from retrieveRelatedResourcesForVerse or retrieveRelatedResourcesForKeyword through
 * WebServiceAPI into mResourcesCompletionListener. That listener stores the full list and calls
 * filterResourceList, which builds the filtered list that ResourceAdapter reads. Tapping a row
 * fetches that single resource by ID behind a progress dialog, and the result goes to the host
 * activity. The host must implement both OnFragmentInteractionListener and ToolbarListener. The
 * instance is retained, so the loaded lists outlive a recreated view.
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
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BibleResourcesFragment extends BaseFragment {

    private final String TAG = getClass().getSimpleName();
    /**
     * Host activity cast in onAttach and cleared in onDetach; it receives the single resource
     * fetched after a row tap.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Host toolbar, cast in onAttach and configured in onCreateOptionsMenu; null while detached,
     * which is why every use is guarded.
     */
    private ToolbarListener mCallback;

    /**
     * Comes from the arguments, from the open reader fragment in onCreateView, or from the last
     * retrieveRelatedResourcesForVerse call.
     */
    private BibleReference mBibleReference;
    /**
     * Restored from saved state before the arguments are read, so a saved keyword wins over an
     * argument keyword.
     */
    private String mKeyword;
    /**
     * Every resource from the last parsed response; it is replaced as a whole, never merged.
     */
    private ArrayList<Resource> mTotalResourceList = new ArrayList<>();
    /**
     * Subset the adapter reads on each bind; it must be reassigned before a new adapter is set, or
     * rows show the old contents.
     */
    private ArrayList<Resource> mFilteredResourceList = new ArrayList<>();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private TextView mRelatedResourcesTitle;
    private ToggleButton mVideoToggleButton;
    private ToggleButton mAudioToggleButton;
    private ToggleButton mArticleToggleButton;

    /**
     * Used both as a saved-state key and as an argument key; newInstance stores only the
     * reference, never a keyword.
     */
    private static final String ARG_KEYWORD = "ARG_KEYWORD";
    private static final String PARAMS_BIBLE_REFERENCE = "PARAMS_BIBLE_REFERENCE";

    /**
     * Only the reference goes into the arguments; the fragment can also be created with no
     * reference and find one in onCreateView.
     */
    public static BibleResourcesFragment newInstance(BibleReference bibleReference) {
        BibleResourcesFragment fragment = new BibleResourcesFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAMS_BIBLE_REFERENCE, bibleReference);
        fragment.setArguments(args);

        return fragment;
    }

    public BibleResourcesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mKeyword = savedInstanceState.getString(ARG_KEYWORD);
        }
        if (getArguments() != null) {
            mBibleReference = (BibleReference) getArguments().getSerializable(PARAMS_BIBLE_REFERENCE);
            if (mKeyword == null) {
                mKeyword = getArguments().getString(ARG_KEYWORD);
            }
        }
        setHasOptionsMenu(true);

        AnalyticsHelper.sendScreenView("Bible Resources List Screen");
    }

    /**
     * Binds the views, finds a reference if none was passed, wires the refresh and toggle
     * listeners, and on a fresh creation loads content. Retaining the instance keeps both lists
     * and the reference when the activity is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.fragment_bible_resources, container, false);

        mVideoToggleButton = view.findViewById(R.id.resource_video_toggle_button);
        mAudioToggleButton = view.findViewById(R.id.resource_audio_toggle_button);
        mArticleToggleButton = view.findViewById(R.id.resource_articles_toggle_button);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.related_resources_recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.related_resources_swipe_refresh_layout);
        mRelatedResourcesTitle = (TextView) view.findViewById(R.id.related_resources_text_view);

        if(mBibleReference == null) {
            // If the Bible Reference was not passed to this fragment then see if we can pick it up from the existing BibleReaderFragment
            Fragment bibleReaderFragment = getActivity().getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
            // The lookup is by the tag BIBLE_READER_FRAGMENT in the activity's manager; any other
            // fragment type under that tag is ignored.
            if(bibleReaderFragment!=null && bibleReaderFragment instanceof BibleReaderFragment) {
                mBibleReference = ((BibleReaderFragment)bibleReaderFragment).getCurrentLocation();
            }
        }

        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The first adapter reads mFilteredResourceList, which is empty until a response has been
        // filtered.
        mRecyclerView.setAdapter(new ResourceAdapter());

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AnalyticsHelper.sendEvent("Bible Resources List Screen",
                        "Pull to Refresh", "Bible Resources List", 1);
                refreshContent();
            }
        });

        // Title text is white in night reading mode and black otherwise.
        mRelatedResourcesTitle.setTextColor(getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));

        // Add button listeners

        mVideoToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsHelper.sendEvent("Bible Resources List Screen",
                        "Touch", "Video Filter Button", 1);
                filterResourceList();
            }
        });

        mAudioToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsHelper.sendEvent("Bible Resources List Screen",
                        "Touch", "Audio Filter Button", 1);
                filterResourceList();
            }
        });

        mArticleToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsHelper.sendEvent("Bible Resources List Screen",
                        "Touch", "Article Filter Button", 1);
                filterResourceList();
            }
        });

        // Load order here is retained list, then reference, then keyword; refreshContent checks
        // keyword before reference. When the view is rebuilt from saved state nothing is
        // requested, and the new adapter shows the retained mFilteredResourceList.
        if (savedInstanceState == null) {
            // Reuse the retained resource list if it is already loaded, otherwise request it.
            if (mTotalResourceList != null && mTotalResourceList.size() > 0) {
                filterResourceList();
            } else if (mBibleReference != null) {
                retrieveRelatedResourcesForVerse(mBibleReference);
            } else if (mKeyword != null && mKeyword.length() > 0) {
                retrieveRelatedResourcesForKeyword(mKeyword);
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets up the host toolbar for this screen: chapter title when a reference is known, most
     * toolbar and footer parts hidden, and the current keyword as the search term.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if(mCallback != null) {
            mCallback.setTitle((mBibleReference != null) ? mBibleReference.getChapterTitle() : null);
            mCallback.setToolbarMenu(View.GONE);
            mCallback.setToolbarVerseDetail(View.GONE);
            mCallback.setToolbarBack(0, -1);

            mCallback.setBackground(Enums.MainActivityBackgroundType.WHITE);

            mCallback.setFooterMasterVisibility(View.GONE);

            mCallback.setFooterVerseActionVisibility(View.GONE, Enums.SnapBackAction.NONE, null);
            mCallback.setSubToolbarVisibility(View.GONE);

            mCallback.setToolbarSearchAction(0);
            mCallback.setToolbarSearchTerm(mKeyword);
            mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
        }
    }

    /**
     * Both casts must succeed; if either fails a ClassCastException naming the activity is thrown
     * and the fragment cannot attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        try {
            mCallback = (ToolbarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mCallback = null;
    }

    /**
     * Only the keyword is saved; the reference comes back from the arguments and the lists stay on
     * the retained instance.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        saveState.putSerializable(ARG_KEYWORD, mKeyword);
    }

    /**
     * Handles a list request for a verse or a keyword. The spinner stop is scheduled before the
     * isAdded check so a finished request clears it even if the fragment is no longer attached.
     */
    private RESTRequester.RESTRequestCompletionListener mResourcesCompletionListener = new RESTRequester.RESTRequestCompletionListener() {

        @Override
        public void onRequestCompleted(RESTResult result, Bundle data) {

            BibleResourcesFragment.this.stopRefreshing();
            if (!isAdded()) { return; }

            if (!result.isSuccessful())
            {
                // Use the server's error message, or a general one if there is none
                WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                String message = (error != null) ? error.getError() : getString(R.string.alert_general_error_message);

                // Analytics records the request URL from the completion bundle under
                // EXTRA_URL_STRING, or an empty string when there is none.
                String uriString = (data != null) ? data.getString("EXTRA_URL_STRING","") : "";
                AnalyticsHelper.sendEvent("Bible Resources List Screen",
                        uriString, message, 1);

                try {
                    MessageHelper.showNeutralMessage(getActivity(), message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            String responseData = result.getSuccessData().getResponseData();

            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Resource>>(){}.getType();
            ArrayList<Resource> resources = gson.fromJson(responseData, listType);

            // Nothing to show if the response could not be parsed
            if (resources == null)
            {
                return;
            }

            // Update the Related Resources List
            mTotalResourceList = resources;
            // Clearing the toggles means a fresh list always starts unfiltered. setChecked fires a
            // toggle's listener only when its state changes, so with two toggles checked
            // filterResourceList runs three times here: once per cleared toggle and once below.
            // Each of those clearings also sends a filter analytics event.
            mVideoToggleButton.setChecked(false);
            mAudioToggleButton.setChecked(false);
            mArticleToggleButton.setChecked(false);
            filterResourceList();
        }
    };

    /**
     * Handles the single-resource request started by retrieveResourceData. It uses the progress
     * dialog rather than the swipe spinner and passes the parsed resource to the host with a
     * scroll amount of 0.
     */
    private RESTRequester.RESTRequestCompletionListener mResourceCompletionListener = new RESTRequester.RESTRequestCompletionListener() {

        @Override
        public void onRequestCompleted(RESTResult result, Bundle data) {
            if (!isAdded()) { return; }

            // Dismiss the progress dialog if it's active.
            try {
                // The name matches the back-stack entry added in retrieveResourceData, and popping
                // inclusively removes the dialog together with its transaction.
                getChildFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!result.isSuccessful())
            {
                // Use the server's error message, or a general one if there is none
                WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                String message = (error != null) ? error.getError() : getString(R.string.alert_general_error_message);

                String uriString = (data != null) ? data.getString("EXTRA_URL_STRING","") : "";
                AnalyticsHelper.sendEvent("Bible Resources List Screen",
                        uriString, message, 1);

                try {
                    MessageHelper.showNeutralMessage(getActivity(), message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            String responseData = result.getSuccessData().getResponseData();

            Gson gson = new GsonBuilder().serializeNulls().create();
            // Create main response object
            Resource resource = gson.fromJson(responseData, Resource.class);

            if (mListener != null) {
                mListener.onRelatedResourceResponse(resource, 0);
            }
        }
    };

    /**
     * Runnables are posted to the swipe layout, so these run on the main thread after the delay.
     */
    private Runnable runnableStartRefreshing = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    };

    private Runnable runnableStopRefreshing = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * A non-empty keyword takes priority; with neither a keyword nor a reference a pull-to-refresh
     * starts no request.
     */
    private void refreshContent() {
        if (mKeyword != null && mKeyword.length() > 0) {
            retrieveRelatedResourcesForKeyword(mKeyword);
        } else if (mBibleReference != null) {
            retrieveRelatedResourcesForVerse(mBibleReference);
        }
    }

    /**
     * Posted with a 100 ms delay, so a start and a stop queued together run in the order they were
     * posted.
     */
    protected void startRefreshing() {
        mSwipeRefreshLayout.postDelayed(runnableStartRefreshing, 100);
    }

    protected void stopRefreshing() {
        mSwipeRefreshLayout.postDelayed(runnableStopRefreshing, 100);
    }

    /**
     * A null reference is ignored and keeps the old one. The web call gets only book and chapter,
     * so every verse in a chapter gets the same list; the verse index is sent only in the
     * completion bundle. The book name Psalms is sent as Psalm.
     */
    public void retrieveRelatedResourcesForVerse(BibleReference bibleRef) {

        if(bibleRef == null) {
            return;
        }
        mBibleReference = bibleRef;
        int chapterIndex;
        int verseIndex;
        String bookTemp = mBibleReference.getBook();
        chapterIndex = mBibleReference.getChapter();
        verseIndex = mBibleReference.getVerse();

        if("Psalms".equals(bookTemp))
            bookTemp = "Psalm";

        startRefreshing();
        final Bundle bundle = new Bundle();
        bundle.putString("com.garsabex.macarthurstudybible.BOOK_STRING_EXTRA", bookTemp);
        bundle.putInt("com.garsabex.macarthurstudybible.CHAPTER_INDEX_EXTRA", chapterIndex);
        bundle.putInt("com.garsabex.macarthurstudybible.VERSE_INDEX_EXTRA", verseIndex);
        WebServiceAPI.getResourceForChapter(bookTemp, chapterIndex,mResourcesCompletionListener, bundle);
    }

    /**
     * The keyword is stored even when empty. An empty or null keyword then falls back to
     * refreshContent, which goes to the verse path; it cannot loop, because refreshContent takes
     * the keyword path only for a non-empty keyword.
     */
    public void retrieveRelatedResourcesForKeyword(String keyword) {

        mKeyword = keyword;
        if (mKeyword == null || mKeyword.length() <= 0) {
            refreshContent();
            return;
        }

        startRefreshing();
        final Bundle bundle = new Bundle();
        bundle.putString("com.garsabex.macarthurstudybible.KEYWORD_INDEX_EXTRA", keyword);
        WebServiceAPI.getResourceForKeyword(keyword, mResourcesCompletionListener, bundle);
    }

    /**
     * Checked toggles combine with OR, and no toggle checked shows every resource. A resource with
     * a null media type is shown only when no toggle is checked. A null total list leaves the
     * current filtered list and adapter untouched.
     */
    public void filterResourceList() {

        boolean videoChecked = mVideoToggleButton.isChecked();
        boolean audioChecked = mAudioToggleButton.isChecked();
        boolean articleChecked = mArticleToggleButton.isChecked();

        boolean isVideoResource = false;
        boolean isAudioResource = false;
        boolean isArticleResource = false;

        if (mTotalResourceList != null) {
            ArrayList<Resource> filteredRelatedResources = new ArrayList<>();
            for (Resource relatedResource : mTotalResourceList) {
                isVideoResource = false;
                isAudioResource = false;
                isArticleResource = false;
                if (null != relatedResource.getMediaType()) {
                    isVideoResource = relatedResource.isVideoResource();
                    isAudioResource = relatedResource.isAudioResource();
                    isArticleResource = relatedResource.isArticleResource();
                }
                // Example: with video and audio checked, a video resource passes the second test,
                // an article-only resource fails every test and is dropped, and a resource with no
                // media type is dropped because its flags all stay false.
                if (!videoChecked && !audioChecked && !articleChecked) {
                    filteredRelatedResources.add(relatedResource);
                } else if (videoChecked && isVideoResource) {
                    filteredRelatedResources.add(relatedResource);
                } else if (audioChecked && isAudioResource) {
                    filteredRelatedResources.add(relatedResource);
                } else if (articleChecked && isArticleResource) {
                    filteredRelatedResources.add(relatedResource);
                }
            }

            mFilteredResourceList = filteredRelatedResources;

            // use a linear layout manager
            if(mRecyclerView!=null) {
                // A new adapter is set instead of notifying the old one; it reads the reassigned
                // mFilteredResourceList. The null check covers calls made before the view exists.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                mRecyclerView.setAdapter(new ResourceAdapter());
            }
        }
    }

    /**
     * Sends the tap to analytics by resource title, then starts the single-resource fetch.
     */
    private void onResourcePressed(final Resource related) {
        AnalyticsHelper.sendEvent("Bible Resources List Screen",
                "Touch Resource List Item", related.getTitle(), 1);

        if (related != null) {
            retrieveResourceData(related);
        }
    }

    /**
     * Shows a dialog that cannot be cancelled in the child fragment manager, adding it to the back
     * stack under PROGRESS_DIALOG_FRAGMENT, and then requests the resource by ID. The dialog stays
     * up until mResourceCompletionListener pops that entry, and that listener also closes it on
     * failure.
     */
    private void retrieveResourceData(Resource resource) {

        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(null, R.string.progress_alert_collecting_resource);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
        ft.addToBackStack("PROGRESS_DIALOG_FRAGMENT");

        // Create and show the dialog.
        progressDialog.setCancelable(false);
        progressDialog.show(ft, "PROGRESS_DIALOG_FRAGMENT");

        final Bundle bundle = new Bundle();
        bundle.putInt("com.garsabex.macarthurstudybible.RESOURCE_ID_EXTRA", resource.getResourceID());
        bundle.putString("com.garsabex.macarthurstudybible.RESOURCE_MEDIA_TYPE_EXTRA", resource.getMediaType());
        WebServiceAPI.getResourceById(resource.getResourceID(),mResourceCompletionListener, bundle);
    }

    /**
     * Implemented by the host activity; of these methods, only onRelatedResourceResponse is called
     * in this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onRelatedResourceResponse(Resource resource, int scrollAmount);
        void onCheckOSInternetSettings();
        void onSeeMoreRelatedResourcesResponse(BibleReference bibleRef);
    }

    /**
     * Adapter to display Resource entries in the RecyclerView
     */
    private class ResourceAdapter extends RecyclerView.Adapter<ResourceHolder> {

        @Override
        public ResourceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.list_item_bible_resource, parent, false);
            return new ResourceHolder(view);
        }

        /**
         * Position indexes mFilteredResourceList directly, so the adapter and that list must refer
         * to the same contents.
         */
        @Override
        public void onBindViewHolder(ResourceHolder holder, int position) {
            Resource resource = mFilteredResourceList.get(position);
            holder.bindResource(resource);
        }

        /**
         * Size is read from the current field on each call, so an empty list gives an empty screen
         * rather than an error.
         */
        @Override
        public int getItemCount() {
            return mFilteredResourceList.size();
        }
    }

    /**
     * One list row; it keeps the bound resource so a tap can start the fetch for that row.
     */
    private class ResourceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Resource mResource;
        private final TextView mCategoryTextView;
        private final TextView mTitleTextView;
        private final TextView mAuthorTextView;
        private final TextView mDateTextView;

        public ResourceHolder(View itemView) {
            super(itemView);
            // The whole row is clickable; onClick ignores taps until a resource has been bound.
            itemView.setOnClickListener(this);

            mCategoryTextView = (TextView) itemView.findViewById(R.id.resource_category_text_view);
            mTitleTextView = (TextView) itemView.findViewById(R.id.resource_title_text_view);
            mAuthorTextView = (TextView) itemView.findViewById(R.id.resource_author_text_view);
            mDateTextView = (TextView) itemView.findViewById(R.id.resource_date_text_view);
        }

        /**
         * Fills the row's texts from the resource and applies the night-mode colour to the author
         * line.
         */
        public void bindResource(Resource resource) {
            mResource = resource;
            String resourceCategory = resource.getCategory();
            // The first letter is upper-cased, so "sermon" is shown as "Sermon". Only categories
            // longer than one character reach setText here.
            if(resourceCategory!=null && resourceCategory.length()>1) {
                String resourceCategoryForDisplay = resourceCategory.substring(0,1).toUpperCase()+resourceCategory.substring(1, resourceCategory.length());
                mCategoryTextView.setText(resourceCategoryForDisplay);
            }
            mTitleTextView.setText(mResource.getTitle());
            mAuthorTextView.setText(mResource.getAuthor());
            mDateTextView.setText(mResource.getPublishDateFriendly());

            // The date line is shown only for a valid publish date and is hidden otherwise, so no
            // placeholder text is shown.
            if(mResource.isPublishDateValid()) {
                mDateTextView.setText(mResource.getPublishDateFriendly());
                mDateTextView.setVisibility(View.VISIBLE);
            }
            else {
                mDateTextView.setVisibility(View.GONE);
            }

            mAuthorTextView.setTextColor(getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));

        }

        /**
         * The tap goes to the fragment's onResourcePressed with the resource bound to this row.
         */
        @Override
        public void onClick(View v) {
            if(mResource != null) {
                onResourcePressed(mResource);
            }
        }
    }
}
