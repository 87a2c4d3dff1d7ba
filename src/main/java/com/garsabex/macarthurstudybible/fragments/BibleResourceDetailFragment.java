/*
 * Shows one study resource as a scrolling page: an image, the title and author, an HTML body in a
 * web view, an audio bar when the resource has an audio URL, and tappable rows for related
 * resources. Playback goes through the shared MediaPlayerManager singleton, which reports
 * preparation, completion, play, stop and errors back to this fragment; those callbacks and the
 * button handlers all redraw the bar through updateProgressText and updatePlayButton. Background
 * threads poll or step the player while audio plays or a seek button is held, and post view work
 * back through Handlers. The flags mRewindEnabled, mFastForwardEnabled and mPlayerInterrupted let
 * a held seek and the click that ends it work together. A tapped related resource is fetched by ID
 * behind a progress dialog and handed to the hosting activity, while a tapped verse link records a
 * snapback with the current scroll offset before navigating.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.ResourceDetailAdapter;
import com.garsabex.macarthurstudybible.biblereader.BibleFormatter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.MacArthurNotesManager;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.helpers.StudyResourcesHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.garsabex.macarthurstudybible.models.Devotional;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.models.StudyResource;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.models.snap_back.ResourceDetailSnapBack;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;
import com.garsabex.macarthurstudybible.services.MediaPlayerService;
import com.garsabex.macarthurstudybible.ui.RelatedResourceView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Serves as the callback target for the shared player's prepare, completion and manager events and
 * for link taps in the body web view; the five list-listener methods in the middle of the class
 * are empty.
 */
public class BibleResourceDetailFragment extends BaseFragment implements ResourceDetailAdapter.ResourceDetailListListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayerManager.MediaPlayerManagerListener,
        MacArthurNotesManager.MacArthurNotesWebViewClient.OnLinkClickListener
{
    /**
     * Bundle key for the serialized Resource; it is written by newInstance and read back in
     * onCreate.
     */
    private final static String ARG_RESOURCE = "ARG_RESOURCE";
    /**
     * Public key for the initial vertical scroll offset in the arguments bundle; onCreate reads it
     * back, and it defaults to 0 when absent.
     */
    public static final String PARAMS_SCROLL_AMOUNT = "PARAMS_SCROLL_AMOUNT";

    /**
     * Sleep between steps of a held fast forward or rewind; with 1000 ms per step this moves the
     * audio by up to about 100 seconds per real second, less the time the seek calls take.
     */
    private static final int THREAD_INTERVAL_MILLISEC = 10;
    /**
     * One second in milliseconds: the size of one held-seek step, and the unit multiplied by 15
     * for a single tap, giving a 15000 ms skip.
     */
    private static final int INCREMENT_MILLISEC = 1000;

    private Resource mResource;
    /**
     * Initial vertical scroll offset in pixels from the arguments; it is applied after layout in
     * onCreateView and is not updated as the user scrolls.
     */
    private int mScrollAmount = 0;

    private ScrollView mScrollView;

    private ImageView mImageView;
    private View mAudioContainerView;
    private ImageView mPlayImageView;
    private ImageView mForwardImageView;
    private ImageView mBackImageView;
    private TextView mCurrentPositionTextView;
    private TextView mTotalDurationTextView;
    private SeekBar mSeekBar;
    private View mAudioLoadingContainerView;
    private TextView mAudioLoadingTextView;

    private TextView mTitleTextView;
    private TextView mAuthorTextView;
    private WebView mSummaryWebView;
    private TextView mResourceHeaderTextView;
    private LinearLayout mMasterLayout;

    private DisplayImageOptions mDisplayImageOptions;

    private MediaPlayerManager mMediaPlayerManager;

    private ToolbarListener mCallback;
    private BibleResourcesFragment.OnFragmentInteractionListener mRelatedResourcesListener;
    private BibleReaderNavigationListener mBibleReaderNavCallback;

    /**
     * True while audio that was playing has been paused by a long press or a seek-bar drag; the
     * release click or onStopTrackingTouch resumes playback and clears it, and onCompletion clears
     * it so a finished clip is not restarted.
     */
    private boolean mPlayerInterrupted = false;

    /**
     * Loop flag for the fast-forward thread, set by startFastForwardThread on a long press and
     * cleared by the click that follows release; while it is true, a tap on the forward button
     * ends the hold instead of skipping.
     */
    private boolean mFastForwardEnabled = false;
    /**
     * Same role as mFastForwardEnabled, for the rewind thread and the back button.
     */
    private boolean mRewindEnabled = false;

    /**
     * Stores the resource and the scroll offset in the arguments bundle, so they come back with
     * the fragment's arguments when the system recreates it; the resource must therefore be
     * Serializable.
     */
    public static BibleResourceDetailFragment newInstance(Resource resource, int scrollAmount)
    {
        BibleResourceDetailFragment fragment = new BibleResourceDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESOURCE, resource);
        args.putInt(PARAMS_SCROLL_AMOUNT, scrollAmount);
        fragment.setArguments(args);
        return fragment;
    }

    public BibleResourceDetailFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Casts back the object put by newInstance; mResource is null only when no arguments
            // were set, and the analytics call below reads its ID, so creation must go through
            // newInstance.
            mResource = (Resource) getArguments().getSerializable(ARG_RESOURCE);
            mScrollAmount = getArguments().getInt(PARAMS_SCROLL_AMOUNT);
        }

        // Needed for onCreateOptionsMenu to be called, which is where this screen configures the
        // shared toolbar.
        setHasOptionsMenu(true);

        AnalyticsHelper.sendScreenView("Bible Resource Detail Screen");

        // record hit
        AnalyticsHelper.sendEvent("Bible Resource Detail Screen",
                "View Resource",
                String.valueOf(mResource.getResourceID()),
                1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_bible_resource_detail, container, false);

        mMasterLayout = (LinearLayout) view.findViewById(R.id.master_layout);

        mScrollView = (ScrollView) view.findViewById(R.id.resource_detail_scroll_view);

        mImageView = (ImageView) view.findViewById(R.id.resource_image_view);

        //audio views
        mAudioContainerView = view.findViewById(R.id.audio_container_view);
        mPlayImageView = (ImageView) view.findViewById(R.id.audio_play_image_view);
        mForwardImageView = (ImageView) view.findViewById(R.id.audio_forward_image_view);
        mBackImageView = (ImageView) view.findViewById(R.id.audio_back_image_view);
        mCurrentPositionTextView = (TextView) view.findViewById(R.id.audio_current_position_text_view);
        mTotalDurationTextView = (TextView) view.findViewById(R.id.audio_total_duration_text_view);
        mSeekBar = (SeekBar) view.findViewById(R.id.audio_seek_bar);
        mAudioLoadingContainerView = view.findViewById(R.id.audio_loading_container_view);
        mAudioLoadingTextView = (TextView) view.findViewById(R.id.audio_loading_text_view);

        //text views
        mTitleTextView = (TextView) view.findViewById(R.id.resource_detail_title_text_view);
        mAuthorTextView = (TextView) view.findViewById(R.id.resource_detail_author_text_view);
        mSummaryWebView = (WebView) view.findViewById(R.id.resource_detail_summary_web_view);
        mResourceHeaderTextView = (TextView) view.findViewById(R.id.related_resources_text_view);

        //load display image options
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(Color.TRANSPARENT))
                .displayer(new FadeInBitmapDisplayer(350))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        //check for media player
        mMediaPlayerManager = MediaPlayerManager.getInstance();

        // Without a resource, the inflated view is returned with its layout defaults and nothing
        // filled in.
        if (mResource != null)
        {
            //check to see if the image url is valid before loading into image view
            if (!TextUtils.isEmpty(mResource.getImageURL()))
            {
                mImageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(mResource.getImageURL(), mImageView, mDisplayImageOptions);
            }

            //check to see if audio url is valid to load open media player
            if (!TextUtils.isEmpty(mResource.getAudioURL()))
            {
                mAudioContainerView.setVisibility(View.VISIBLE);

                // Draws the bar from the manager's state before any tap; when audio for this
                // resource is already loaded it shows the position and duration, otherwise empty
                // labels and a zero bar.
                updateProgressText();
                updatePlayButton();

                // When the manager rejects the link, the bar stays visible but none of the button
                // or seek-bar listeners below are attached.
                if(mMediaPlayerManager.isAudioLinkValid(mResource.getAudioURL())) {
                    mPlayImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mMediaPlayerManager != null) {
                                // Stops the background media service before any local pause or
                                // play.
                                MediaPlayerService.stopService(getActivity().getApplicationContext());

                                String eventLabel = "";
                                // There are three cases: this resource is playing, so pause it;
                                // another source is playing, so pause it and go on; then either
                                // resume when this URL is already the loaded data source, or start
                                // an asynchronous prepare whose result arrives in onPrepared or an
                                // error callback.
                                if (mMediaPlayerManager.isPlaying() && mResource.equals(mMediaPlayerManager.getCurrentResource())) {
                                    mMediaPlayerManager.pause();
                                    eventLabel = "Pause Audio Button";
                                } else {
                                    if (mMediaPlayerManager.isPlaying()) {
                                        mMediaPlayerManager.pause();
                                    }

                                    if (mMediaPlayerManager.isCurrentDataSource(mResource.getAudioURL())) {
                                        // Starts the narration notification through the toolbar
                                        // listener before resuming; after a fresh prepare,
                                        // onPrepared makes the same call instead.
                                        startMediaPlayerNotification(mResource);

                                        mMediaPlayerManager.play();
                                    } else {
                                        prepareAudioSource();
                                    }

                                    eventLabel = "Play Audio Button";
                                }

                                //record the touch, then update the play button
                                AnalyticsHelper.sendEvent("Bible Resource Detail Screen",
                                        "Touch",
                                        eventLabel,
                                        1);

                                // After prepareAudioSource this still shows the play icon, because
                                // nothing plays until onPrepared calls play and updates the button
                                // again.
                                updatePlayButton();
                            }
                        }
                    });

                    //we are already prepared, start progress worker thread
                    if (mMediaPlayerManager.isPrepared()) {
                        startAudioProgressTrackerThread();
                    }


                    //a tap skips back 15 seconds, or ends a held rewind
                    mBackImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsHelper.sendEvent("Bible Resource Detail Screen",
                                    "Touch",
                                    "Rewind Audio Button",
                                    1);
                            // Analytics is sent for every tap, including the release that ends a
                            // hold. A plain tap while playing seeks back 15000 ms, clamped at
                            // zero: at 10000 ms the target is 10000 - 15000 = -5000, so playback
                            // jumps to 0. A tap while paused does nothing.
                            if (mMediaPlayerManager != null) {
                                // A long press set this flag and returned false, so the click is
                                // also delivered when the finger lifts; that click resumes any
                                // audio the hold paused and stops the rewind thread.
                                if (mRewindEnabled) {
                                    if (mPlayerInterrupted) {
                                        mMediaPlayerManager.play();
                                        mPlayerInterrupted = false;
                                    }

                                    finishRewindThread();

                                    // Ending here keeps the release of a hold from also skipping
                                    // back 15 seconds.
                                    return;
                                }

                                //are they trying to seek while this is playing
                                if (mMediaPlayerManager.isPlaying()) {

                                    //get current position and subtract 15 seconds in millis
                                    int position = mMediaPlayerManager.getCurrentPositionMillis() - (INCREMENT_MILLISEC * 15);

                                    //make sure position is not below zero
                                    position = position >= 0 ? position : 0;

                                    //update seek position of media player
                                    mMediaPlayerManager.seekToPositionMillis(position);
                                }
                            }
                        }
                    });

                    //if user presses and holds back button, keep wiping back by increments
                    mBackImageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Pauses only audio that is playing, and records that it did, so the
                            // release click resumes playback only in that case.
                            if (mMediaPlayerManager != null && mMediaPlayerManager.isPlaying()) {
                                mMediaPlayerManager.pause();
                                mPlayerInterrupted = true;
                            }

                            // The thread starts even when audio is paused, so a hold also scrubs a
                            // paused clip.
                            startRewindThread();

                            // Returning false leaves the touch unconsumed, so the click listener
                            // still fires when the finger lifts; that click clears mRewindEnabled
                            // and so ends the thread.
                            return false;
                        }
                    });

                    //check to see if user is trying to skip forward in time
                    mForwardImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsHelper.sendEvent("Bible Resource Detail Screen",
                                    "Touch",
                                    "Fast Forward Audio Clip Button",
                                    1);

                            if (mMediaPlayerManager != null) {
                                // Mirrors the back button: the release click after a hold resumes
                                // audio the hold paused and ends the fast-forward thread without
                                // skipping.
                                if (mFastForwardEnabled) {
                                    if (mPlayerInterrupted) {
                                        mMediaPlayerManager.play();
                                        mPlayerInterrupted = false;
                                    }

                                    finishFastForwardThread();

                                    return;
                                }

                                //are they trying to seek while this is playing
                                if (mMediaPlayerManager.isPlaying()) {
                                    //get current position and duration in millis
                                    int currentPosition = mMediaPlayerManager.getCurrentPositionMillis();
                                    // A tap while playing skips 15000 ms ahead, clamped at the
                                    // duration: at 170000 ms in a 180000 ms clip the target 185000
                                    // becomes 180000.
                                    int durationPosition = mMediaPlayerManager.getDurationMillis();

                                    //calculate new position in time, 15 seconds ahead
                                    int position = currentPosition + (INCREMENT_MILLISEC * 15);

                                    //clip position to duration
                                    position = position <= durationPosition ? position : durationPosition;

                                    //update seek position of media player
                                    mMediaPlayerManager.seekToPositionMillis(position);
                                }
                            }
                        }
                    });

                    mForwardImageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (mMediaPlayerManager != null && mMediaPlayerManager.isPlaying()) {
                                mMediaPlayerManager.pause();
                                mPlayerInterrupted = true;
                            }

                            // The hold works as on the back button, with the thread stepping
                            // forward; returning false again lets the release click stop it.
                            startFastForwardThread();

                            return false;
                        }
                    });

                    //check to see if user is trying to seek to another position
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Also runs for programmatic changes, so the position label follows
                            // the progress thread and held-seek refreshes as well as user drags;
                            // progress is in milliseconds, matching the max set in
                            // updateProgressText.
                            mCurrentPositionTextView.setText(mMediaPlayerManager.generateTimeFormattedString(progress));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Pausing at the start of a drag also ends the progress thread's loop,
                            // which only runs while audio is playing.
                            if (mMediaPlayerManager != null && mMediaPlayerManager.isPlaying()) {
                                mMediaPlayerManager.pause();
                                mPlayerInterrupted = true;
                            }
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (mMediaPlayerManager != null) {
                                // Seeks to the dropped position, then resumes only if this drag
                                // paused audio that was playing.
                                mMediaPlayerManager.seekToPositionMillis(seekBar.getProgress());

                                if (mPlayerInterrupted) {
                                    mMediaPlayerManager.play();
                                    mPlayerInterrupted = false;
                                }
                            }
                        }
                    });
                }

                // The duration labels use white text in night reading mode and black otherwise,
                // like the title and author below.
                mCurrentPositionTextView.setTextColor(ContextCompat.getColor(getActivity(), SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
                mTotalDurationTextView.setTextColor(ContextCompat.getColor(getActivity(), SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
            }
            else
            {
                mAudioContainerView.setVisibility(View.GONE);
            }

            //set text for text fields
            mTitleTextView.setText(Html.fromHtml("<b>" + mResource.getTitle() + "</b>"));
            mAuthorTextView.setText(Html.fromHtml("<i>" + mResource.getAuthor() + "</i>"));

            if (!TextUtils.isEmpty(mResource.getBodyText()))
            {
                // Both choices are dark themes, picked by the night reading setting and passed to
                // the resource when it builds its HTML.
                StudyResourcesHelper.StudyResourceTheme theme = SettingsHelper.getSettingNightReadingMode() ? StudyResourcesHelper.StudyResourceTheme.DARK_NIGHT_MODE : StudyResourcesHelper.StudyResourceTheme.DARK;
                // Link taps in the body reach this fragment's onBibleVerseClicked through the
                // client's listener.
                mSummaryWebView.setWebViewClient(new MacArthurNotesManager.MacArthurNotesWebViewClient(this));
                mSummaryWebView.getSettings().setJavaScriptEnabled(true);
                // The base URL makes relative references in the generated HTML resolve against the
                // app's files directory.
                mSummaryWebView.loadDataWithBaseURL("file:///data/data/com.garsabex.macarthurstudybible/files/",
                        mResource.getContentHTML(getActivity(), theme),
                        "text/html",
                        "UTF-8",
                        null);

                mSummaryWebView.setVisibility(View.VISIBLE);


                // scrollTo is clamped to the content laid out so far, so the offset is applied in
                // a posted task rather than at once; the delayed scroll further down tries again
                // after 100 ms.
                if (mScrollAmount > 0)
                {
                    Handler handler = new Handler();
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mScrollView.scrollTo(0, mScrollAmount);
                        }
                    });
                }
            }
            else
            {
                mSummaryWebView.setVisibility(View.GONE);
            }

            mTitleTextView.setTextColor(ContextCompat.getColor(getActivity(), SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
            mAuthorTextView.setTextColor(ContextCompat.getColor(getActivity(), SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));

            //set text sizes of objects
            BibleFormatter bibleFormatter = SettingsHelper.getCurrentBibleFormatter();

            mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bibleFormatter.getSectionHeaderTextSize());
            mAuthorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bibleFormatter.getSubHeadingTextSize());

            mTitleTextView.setTypeface(bibleFormatter.getBibleTypeface());
            mAuthorTextView.setTypeface(bibleFormatter.getBibleTypeface());


            // Related resources are added only for a non-empty list, one row each, appended after
            // the layout's inflated children; otherwise the section header is hidden.
            if (mResource.getRelatedResourceList() != null && mResource.getRelatedResourceList().size() > 0)
            {

                mResourceHeaderTextView.setVisibility(View.VISIBLE);

                //add resources to views
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Rows get the activity horizontal margin on both sides and none above or below.
                params.setMargins(getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin), 0, getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin), 0);

                // One listener is shared by every row; the Resource is carried in each row's tag,
                // and a tap on a view whose tag is not a Resource is ignored.
                View.OnClickListener listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (v.getTag() != null && v.getTag() instanceof Resource)
                        {
                            onRelatedResourcePressed((Resource) v.getTag());
                        }
                    }
                };

                for (int i = 0; i < mResource.getRelatedResourceList().size(); i++)
                {
                    Resource resource = mResource.getRelatedResourceList().get(i);

                    RelatedResourceView relatedResourceView = new RelatedResourceView(getActivity(), resource);

                    relatedResourceView.setTag(resource);
                    relatedResourceView.setOnClickListener(listener);

                    mMasterLayout.addView(relatedResourceView, params);
                }
            }
            else
            {
                mResourceHeaderTextView.setVisibility(View.GONE);
            }


            // Runs even when mScrollAmount is 0, so a fresh page is put at the top after 100 ms of
            // layout; it also repeats the posted scroll above for content that was not yet laid
            // out.
            mScrollView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mScrollView.scrollTo(0, mScrollAmount);
                }
            }, 100);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Sets up the shared toolbar for a full detail page: no title, search, menu, footer or
        // sub-toolbar, a white back button and a white background. It runs again each time
        // updatePlayButton invalidates the options menu, and does nothing after detach.
        if (mCallback != null)
        {
            mCallback.setTitle(null);

            mCallback.setToolbarSearch(View.GONE);
            mCallback.setToolbarMenu(View.GONE);
            mCallback.setToolbarVerseDetail(View.GONE);
            mCallback.setToolbarBack(View.VISIBLE, Color.WHITE);
            mCallback.setBackground(Enums.MainActivityBackgroundType.WHITE);
            mCallback.setFooterMasterVisibility(View.GONE);
            mCallback.setSubToolbarVisibility(View.GONE);
            mCallback.setToolbarSearchAction(View.GONE);
            mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        //set toolbar listener
        try
        {
            // Each of the three casts fails fast with a ClassCastException naming the activity, so
            // any host of this fragment must implement all three interfaces.
            mCallback = (ToolbarListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }

        //set related resources/library callback

        try
        {
            mRelatedResourcesListener = (BibleResourcesFragment.OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement RelatedResourcesFragment.OnFragmentInteractionListener.");
        }

        // get bible interaction  activity interface
        try
        {
            mBibleReaderNavCallback = (BibleReaderNavigationListener) activity;

        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getSimpleName()
                    + " must implement BibleReaderNavigationListener.");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Only the toolbar callback is cleared here; the other two listener references are kept.
        mCallback = null;

        MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance();
        // Stops shared playback on leaving only when audio is playing with no current resource
        // set; audio tied to a resource keeps playing after this screen goes away.
        if (mediaPlayerManager.isPlaying())
        {
            if(mediaPlayerManager.getCurrentResource() == null)
            {
                mediaPlayerManager.stop();
            }
        }
    }

    @Override
    public void onDevotionalPressed(Devotional devotional)
    {
        //not implemented in this list
    }

    @Override
    public void onStudyResourcePressed(StudyResource studyResource)
    {
        //not implemented in this list
    }

    @Override
    public void onStudyResourceClicked(String introductionId, String anchor)
    {
        //not implemented in this list
    }

    @Override
    public void onStudyResourceCategoryPressed(Enums.StudyResourceCategories studyResourceCategories)
    {
        //not implemented in this list
    }

    @Override
    public void onVideoPlayPressed(String videoUrl)
    {
        //not implemented in this list
    }

    /**
     * Returns the displayed resource; getScrollAmount returns the offset the page was opened at,
     * while the live offset is read from the scroll view in onBibleVerseClicked.
     */
    public Resource getResource()
    {
        return mResource;
    }

    public int getScrollAmount()
    {
        return mScrollAmount;
    }

    /**
     * Does nothing without an audio URL or once detached, when mCallback is null; otherwise it
     * asks the activity to start the narration service for the resource.
     */
    private void startMediaPlayerNotification(Resource resource)
    {
        String audioURL = resource.getAudioURL();
        if (!TextUtils.isEmpty(audioURL))
        {
            if (mCallback != null)
            {
                mCallback.startResourceNarrationService(resource);
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog in the child fragment manager under a named back
     * stack entry, then requests the full resource by ID; mResourceCompletionListener pops that
     * same entry when the response arrives.
     */
    public void onRelatedResourcePressed(Resource resource)
    {
        AnalyticsHelper.sendEvent("Bible Resource Detail Screen",
                "Touch Resource List Item",
                resource.toString(),
                1);

        //open resource detail progress fragment
        ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(null, R.string.progress_alert_collecting_resource);
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
        transaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");

        fragment.setCancelable(false);
        fragment.show(transaction, "PROGRESS_DIALOG_FRAGMENT");

        Bundle body = new Bundle();
        // The ID and media type go with the request as extras.
        body.putInt("com.garsabex.macarthurstudybible.RESOURCE_ID_EXTRA", resource.getResourceID());
        body.putString("com.garsabex.macarthurstudybible.RESOURCE_MEDIA_TYPE_EXTRA", resource.getMediaType());

        WebServiceAPI.getResourceById(resource.getResourceID(), mResourceCompletionListener, body);
    }

    /**
     * Response handler for onRelatedResourcePressed; the isAdded check skips all work when the
     * response arrives after the fragment has left, since the child fragment manager and getString
     * need an attached fragment.
     */
    private RESTRequester.RESTRequestCompletionListener mResourceCompletionListener = new RESTRequester.RESTRequestCompletionListener()
    {
        @Override
        public void onRequestCompleted(RESTResult result, Bundle extras)
        {
            if (isAdded())
            {
                try
                {
                    // Pops by name, inclusive, which removes the progress dialog entry; a failure
                    // here is only logged, so the result is still handled.
                    getChildFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (result.isSuccessful())
                {
                    GsonBuilder builder = new GsonBuilder();
                    builder.serializeNulls();
                    Gson gson = builder.create();

                    // The body is parsed into a full Resource and handed to the activity with a
                    // scroll offset of 0, so the next detail page opens at the top.
                    Resource nextResource = gson.fromJson(result.getSuccessData().getResponseData(), Resource.class);

                    if (mRelatedResourcesListener != null)
                    {
                        mRelatedResourcesListener.onRelatedResourceResponse(nextResource, 0);
                    }
                }
                else
                {
                    // Uses the server's error text when the message parses as a WebServiceError
                    // and the generic alert string otherwise; the request URL from the extras, or
                    // an empty string, becomes the analytics action.
                    WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                    String errorMessage = (error != null) ? error.getError() : getString(R.string.alert_general_error_message);

                    AnalyticsHelper.sendEvent("Bible Resource Detail Screen",
                            extras != null ? extras.getString("EXTRA_URL_STRING", "") : "",
                            errorMessage,
                            1);

                    MessageHelper.showNeutralMessage(getActivity(), errorMessage);
                }
            }
        }
    };

    /**
     * Enters the loading state: it fades in the overlay and disables play, back and forward, so
     * taps cannot start a second prepare. hideAudioLoadingState undoes this from onPrepared,
     * onCueExternalAssetError or onNotConnectedError. It returns early when detached, because
     * loading the animation needs a context.
     */
    private void prepareAudioSource()
    {
        if (getActivity() == null)
        {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_in);
        mAudioLoadingContainerView.startAnimation(animation);
        mAudioLoadingContainerView.setVisibility(View.VISIBLE);

        mPlayImageView.setEnabled(false);
        mBackImageView.setEnabled(false);
        mForwardImageView.setEnabled(false);

        //prepare audio source
        mMediaPlayerManager.prepareExternalAudioSource(mResource, this, this, this);
    }

    /**
     * Guarded by getActivity as well, so a player callback that arrives after detach leaves the
     * loading overlay and buttons untouched.
     */
    private void hideAudioLoadingState()
    {
        if (getActivity() == null)
        {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_out);
        mAudioLoadingContainerView.startAnimation(animation);
        mAudioLoadingContainerView.setVisibility(View.GONE);

        mPlayImageView.setEnabled(true);
        mBackImageView.setEnabled(true);
        mForwardImageView.setEnabled(true);
    }

    /**
     * Shows pause only while the manager is playing this screen's resource; a different resource
     * playing, or none, shows play. Invalidating the options menu makes the toolbar setup in
     * onCreateOptionsMenu run again.
     */
    private void updatePlayButton()
    {
        if (mMediaPlayerManager != null)
        {
            if (mMediaPlayerManager.isPlaying() && mResource.equals(mMediaPlayerManager.getCurrentResource()))
            {
                mPlayImageView.setImageResource(R.drawable.ic_pause_white_48dp);
            }
            else
            {
                mPlayImageView.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            }

            if (getActivity() != null)
            {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Called when the asynchronous prepare started by prepareAudioSource finishes; if the fragment
     * is detached by then, the loaded audio is left unplayed.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        if (getActivity() != null)
        {
            hideAudioLoadingState();


            if(mMediaPlayerManager != null)
            {
                // Playback starts before the progress and button refresh, so both read the playing
                // state; the notification and play analytics follow.
                mMediaPlayerManager.play();

                updateProgressText();
                updatePlayButton();

                startMediaPlayerNotification(mResource);

                AnalyticsHelper.sendEvent("Bible Resource Detail Screen",
                        "Play Audio",
                        String.valueOf(mResource.getResourceID()),
                        1);
            }
        }
    }

    /**
     * At the end of a clip the player is paused and parked at 0, so the next tap on play resumes
     * from the start without a new prepare; the bar then shows 0 and the play icon.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (mMediaPlayerManager != null)
        {
            mMediaPlayerManager.pause();
            mMediaPlayerManager.seekToPositionMillis(0);
            updateProgressText();
            updatePlayButton();
            mPlayerInterrupted = false;
        }
    }

    /**
     * Each call starts a new thread running mProgressRunnable, which ends on its own once the
     * manager stops playing.
     */
    private void startAudioProgressTrackerThread()
    {
        //start progress tracker
        Thread audioProgressThread = new Thread(mProgressRunnable);
        audioProgressThread.start();
    }

    /**
     * Created along with the fragment, so it posts to the looper of the thread that constructs the
     * fragment; the background threads use it and the other two Handlers to run view updates
     * there.
     */
    private Handler mProgressHandler = new Handler();
    /**
     * Polls every 500 ms while audio plays and posts updateProgressText each time; once playback
     * stops, it posts one button refresh, so the icon turns to play after a pause, stop or
     * completion from any source.
     */
    private Runnable mProgressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mMediaPlayerManager != null)
            {
                while (mMediaPlayerManager.isPlaying())
                {
                    mProgressHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateProgressText();
                        }
                    });

                    try
                    {
                        Thread.sleep(500);

                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Clearing pending posts first keeps at most one queued button refresh when
                // several progress threads end close together.
                mUpdatePlayButtonHandler.removeCallbacksAndMessages(null);
                mUpdatePlayButtonHandler.post(mUpdatePlayButtonRunnable);
            }
        }
    };

    private Handler mUpdatePlayButtonHandler = new Handler();
    private Runnable mUpdatePlayButtonRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updatePlayButton();
        }
    };

    /**
     * Reads the manager only when it holds this screen's resource; otherwise both labels are empty
     * and the seek bar shows 0 of 0. Position and max are both in milliseconds, so 65000 of 180000
     * puts the thumb at about 36 percent.
     */
    protected void updateProgressText()
    {
        int totalDuration = 0;
        int mediaPosition = 0;
        String generatedMediaPosition = "";
        String generatedDurationTime = "";

        if (mMediaPlayerManager != null && mResource.equals(mMediaPlayerManager.getCurrentResource()))
        {
            totalDuration = mMediaPlayerManager.getDurationMillis();
            mediaPosition = mMediaPlayerManager.getCurrentPositionMillis();
            generatedMediaPosition = mMediaPlayerManager.getCurrentPositionString();
            generatedDurationTime = mMediaPlayerManager.getDurationString();

        }

        mCurrentPositionTextView.setText(generatedMediaPosition);
        mTotalDurationTextView.setText(generatedDurationTime);

        mSeekBar.setProgress(mediaPosition);
        mSeekBar.setMax(totalDuration);
    }

    private void startFastForwardThread()
    {
        // The flag is raised before the thread starts because the loop exits at once when it is
        // false.
        mFastForwardEnabled = true;
        Thread fastForwardThread = new Thread(mFastForwardRunnable);
        fastForwardThread.start();
    }

    private void finishFastForwardThread()
    {
        mFastForwardEnabled = false;
    }

    private Handler mFastForwardHandler = new Handler();
    /**
     * Runs until the release click clears mFastForwardEnabled: each 10 ms step seeks 1000 ms
     * ahead, clamped at the duration, and posts a progress refresh. At 179500 ms in a 180000 ms
     * clip the target 180500 becomes 180000, and later steps stay there.
     */
    private Runnable mFastForwardRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mMediaPlayerManager != null)
            {
                //music will be paused so the thread will keep executing until the button is done
                while (mFastForwardEnabled)
                {

                    //get new position
                    int currentPosition = mMediaPlayerManager.getCurrentPositionMillis();
                    final int durationPosition = mMediaPlayerManager.getDurationMillis();

                    //calculate new position in time
                    int position = currentPosition + INCREMENT_MILLISEC;

                    //clip position to duration
                    position = position <= durationPosition ? position : durationPosition;

                    //update seek position of media player
                    mMediaPlayerManager.seekToPositionMillis(position);

                    mRewindHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateProgressText();
                        }
                    });

                    try
                    {
                        Thread.sleep(THREAD_INTERVAL_MILLISEC);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private void startRewindThread()
    {
        // Raised before the thread starts, for the same reason as in startFastForwardThread.
        mRewindEnabled = true;
        Thread rewindThread = new Thread(mRewindRunnable);
        rewindThread.start();
    }

    private void finishRewindThread()
    {
        mRewindEnabled = false;
    }


    private Handler mRewindHandler = new Handler();
    /**
     * Mirrors the fast-forward loop: each 10 ms step seeks 1000 ms back, clamped at 0, until the
     * release click clears mRewindEnabled; from 2500 ms the steps land on 1500, 500, then 0 again
     * and again.
     */
    private Runnable mRewindRunnable = new Runnable()
    {
        @Override
        public void run()
        {

            if (mMediaPlayerManager != null)
            {
                //music will be paused so the thread will keep executing until the button is done
                while (mRewindEnabled)
                {
                    //get new position
                    int position = mMediaPlayerManager.getCurrentPositionMillis();
                    position = position - INCREMENT_MILLISEC;

                    //clip position to zero
                    position = position >= 0 ? position : 0;

                    //update seek position of media player
                    mMediaPlayerManager.seekToPositionMillis(position);

                    mFastForwardHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateProgressText();
                        }
                    });

                    try
                    {
                        Thread.sleep(THREAD_INTERVAL_MILLISEC);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Called when loading the external audio fails: it leaves the loading state, redraws the bar
     * from the manager, and shows the generic alert only while attached.
     */
    @Override
    public void onCueExternalAssetError(Exception exception)
    {
        if (exception != null)
        {
            exception.printStackTrace();
        }

        hideAudioLoadingState();
        updateProgressText();
        updatePlayButton();

        if (isAdded())
        {
            MessageHelper.showNeutralMessage(getActivity(), R.string.alert_general_error_message);
        }
    }

    /**
     * The manager reports a stop; the bar is redrawn so the position and icon match it.
     */
    @Override
    public void onMediaPlayerManagerStop()
    {
        updateProgressText();
        updatePlayButton();
    }

    /**
     * Each play event from the manager starts a fresh progress thread, which keeps the bar moving
     * until playback stops again.
     */
    @Override
    public void onMediaPlayerManagerPlay()
    {
        updateProgressText();
        updatePlayButton();
        startAudioProgressTrackerThread();
    }

    /**
     * Called when the prepare finds no connection; it re-enables the controls and shows the
     * no-internet alert.
     */
    @Override
    public void onNotConnectedError()
    {
        hideAudioLoadingState();
        MessageHelper.showNeutralMessage(getActivity(), R.string.alert_no_internet_connection);
    }

    @Override
    public void onBibleVerseClicked(BibleReference reference)
    {
        // send analytics
        AnalyticsHelper.sendEvent("Bible Resource Detail Screen",
                "Touch MacArthur Note Bible Verse Link",
                reference.toString(),
                1);
        
        // The snapback carries this resource and the current scroll Y and is set as a breadcrumb
        // on the fragment manager before the activity is asked to show the verse; with no
        // navigation listener only the analytics event is sent.
        if (mBibleReaderNavCallback != null) {
            // create bread crumb for this resource in case we want to return later.
            SnapBack snapBack = new ResourceDetailSnapBack(mResource, mScrollView.getScrollY());
            snapBack.setBreadcrumb(getFragmentManager());
            mBibleReaderNavCallback.onShowBibleLocation(reference, snapBack);
        }
    }
}
