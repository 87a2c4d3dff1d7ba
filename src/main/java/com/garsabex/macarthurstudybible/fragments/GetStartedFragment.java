/*
 * Drives the start-up screen, which shows a video thumbnail with a play control and a button that
 * hands control back to the host. The thumbnail view is initialized asynchronously; on success the
 * loader fetches the thumbnail. When it loads, the play icon fades in while the progress bar and
 * placeholder fade out, and both media views are sized to 16:9 from the container width. Tapping
 * play stops the shared media player and opens a fullscreen video activity at the start. The host
 * must implement OnFragmentInteractionListener, which is held from onAttach to onDetach, and the
 * loader is released when the view is destroyed.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.YouTubeFullscreenActivity;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;

public class GetStartedFragment extends BaseFragment implements YouTubeThumbnailView.OnInitializedListener
{
    /**
     * Host activity, set in onAttach and cleared in onDetach so the fragment holds no reference to
     * it afterwards.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Given by onInitializationSuccess and kept so that onDestroyView can release it.
     */
    private YouTubeThumbnailLoader mThumbnailLoader;
    private YouTubeThumbnailView mThumbnailView;
    private View mVideoContainerView;
    private ImageView mVideoPlayImageView;
    private ProgressBar mVideoProgressBar;

    /**
     * Shown until a thumbnail loads, then faded out; it is sized 16:9 once the container is first
     * laid out.
     */
    private ImageView mVideoPlaceholderImageView;

    /**
     * Its click goes straight to the host through mListener.
     */
    private Button mGetStartedButton;

    /**
     * Create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment {@link GetStartedFragment}.
     */
    public static GetStartedFragment newInstance()
    {
        GetStartedFragment fragment = new GetStartedFragment();
        Bundle args = new Bundle();

        // The arguments bundle is empty; nothing is passed in.
        fragment.setArguments(args);
        return fragment;
    }

    // ------------------------------------------------------------------------------------- //
    // region - Lifecycle Methods
    // ------------------------------------------------------------------------------------- //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getArguments();

        // Records a screen view each time the fragment is created, including when it is recreated.
        AnalyticsHelper.sendScreenView("Start Up Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_get_started, container, false);
        applyFonts(view);

        // Instantiate views
        mThumbnailView = (YouTubeThumbnailView) view.findViewById(R.id.youtube_thumbnail_view);
        mVideoContainerView = view.findViewById(R.id.video_container_view);
        mVideoPlayImageView = (ImageView) view.findViewById(R.id.video_play_image_view);
        mVideoProgressBar = (ProgressBar) view.findViewById(R.id.video_progress_bar);
        mVideoPlaceholderImageView = (ImageView) view.findViewById(R.id.video_placeholder_image_view);
        mGetStartedButton = (Button) view.findViewById(R.id.get_started_button);

        // Hide the play image at first as it's not yet loaded
        mVideoPlayImageView.setVisibility(View.GONE);

        // Set the video placeholder to have the same aspect ratio as the video
        mVideoContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed first so the sizing runs only once, on the first layout pass, when the
                // container width is known.
                mVideoContainerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Integer 16:9 height; for example, a width of 1080 gives 1080 * 9 / 16 = 607
                // after truncation.
                int height = mVideoContainerView.getWidth() * 9 / 16;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, height);

                // The placeholder gets the full width and that height, so it fills the same box
                // that the thumbnail later takes.
                mVideoPlaceholderImageView.setLayoutParams(params);
            }
        });

        // Starts asynchronous setup; the outcome arrives in onInitializationSuccess or
        // onInitializationFailure.
        mThumbnailView.initialize("YOUR_YOUTUBE_API_KEY", this);

        // Set the video play image listener
        mVideoPlayImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Analytics event for the play tap, sent with a value of 1.
                AnalyticsHelper.sendEvent("Start Up Screen", "Touch", "Play Video Button", 1l);

                MediaPlayerManager mediaPlayer = MediaPlayerManager.getInstance();
                // Stops any audio playing through the shared player so it does not overlap the
                // video.
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();

                Intent intent = new Intent(getActivity(), YouTubeFullscreenActivity.class);
                // Uses the same video id resource as the thumbnail, and a seek position of 0, so
                // the fullscreen video starts from the beginning.
                intent.putExtra("com.garsabex.macarthurstudybible.VIDEO_ID_EXTRA", getString(R.string.url_get_started_youtube_id));
                intent.putExtra("com.garsabex.macarthurstudybible.SEEK_POSITION_EXTRA", 0);
                startActivity(intent);
            }
        });

        // Set the get started button listener
        mGetStartedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hands the tap to the host activity set in onAttach.
                mListener.onGetStartedClicked();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host without the interface fails the cast, which is rethrown with the activity's
            // description.
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView()
    {
        // The loader exists only after a successful initialization; it is released and cleared so
        // that a rebuilt view gets a new one from the next onInitializationSuccess.
        if (mThumbnailLoader != null)
        {
            mThumbnailLoader.release();
            mThumbnailLoader = null;
        }
        super.onDestroyView();
    }

    // endregion  // Lifecycle Methods
    // ------------------------------------------------------------------------------------- //

    // ------------------------------------------------------------------------------------- //
    // region - Youtube Initialize Methods
    // ------------------------------------------------------------------------------------- //

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader)
    {
        mThumbnailLoader = loader;
        // Starts loading the thumbnail for the video id from the string resource; the result
        // reaches the listener set just below.
        mThumbnailLoader.setVideo(getString(R.string.url_get_started_youtube_id));
        mThumbnailLoader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener()
        {
            @Override
            public void onThumbnailLoaded(YouTubeThumbnailView view, String s)
            {
                // Same 16:9 height as the placeholder, taken from the container width at load
                // time, so the thumbnail replaces the placeholder without a jump in size.
                int height = mVideoContainerView.getWidth() * 9 / 16;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, height);
                mThumbnailView.setLayoutParams(params);

                // The play icon fades in now that there is an image to tap; the progress bar and
                // placeholder fade out and are taken out of the layout with GONE.
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_in);
                mVideoPlayImageView.startAnimation(animation);
                mVideoPlayImageView.setVisibility(View.VISIBLE);

                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_out);
                mVideoProgressBar.startAnimation(animation);
                mVideoProgressBar.setVisibility(View.GONE);

                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_out);
                mVideoPlaceholderImageView.startAnimation(animation);
                mVideoPlaceholderImageView.setVisibility(View.GONE);
            }

            @Override
            public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason)
            {

            }
        });
    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult youTubeInitializationResult)
    {
        youTubeInitializationResult.isUserRecoverableError();
    }

    // endregion  // Youtube Initialize Methods
    // ------------------------------------------------------------------------------------- //


    // ------------------------------------------------------------------------------------- //
    // region - Internal Methods
    // ------------------------------------------------------------------------------------- //
    private void applyFonts(View container)
    {
        // TODO: Apply any fonts we may want to have on this fragment.
    }
    // endregion  // Internal Methods
    // ------------------------------------------------------------------------------------- //


    // ------------------------------------------------------------------------------------- //
    // region - Interfaces
    // ------------------------------------------------------------------------------------- //

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener
    {
        /**
         * The "Get started" button was clicked.
         */
        void onGetStartedClicked();
    }

    // endregion  // Interfaces
    // ------------------------------------------------------------------------------------- //
}
