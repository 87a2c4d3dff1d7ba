/*
 * Plays a video packaged as a resource inside a TextureView, with an image of its first frame as
 * the layout background. newInstance puts both resource IDs into the arguments; onCreate turns the
 * video ID into an android.resource URI, and onCreateView applies the image and registers the
 * fragment as the TextureView's listener. Playback starts only when a caller invokes playVideo,
 * which needs the TextureView's SurfaceTexture to exist. On completion the player is reset, and
 * onDestroy releases it.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garsabex.macarthurstudybible.R;

import java.io.IOException;

public class TourVideoFragment extends BaseFragment implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

    private static final String PARAMS_TOUR_VIDEO_RES_ID = "PARAMS_TOUR_VIDEO_RES_ID";
    private static final String PARAMS_TOUR_FIRST_FRAME_RES_ID = "PARAMS_TOUR_FIRST_FRAME_RES_ID";

    /**
     * -1 means no ID was supplied. Only positive IDs are used.
     */
    private int mTourVideoResId = -1;
    private int mTourFirstFrameResId = -1;

    /**
     * Stays null when no positive video ID was passed in.
     */
    private Uri mURI;
    private TextureView mVideoTextureView;
    private MediaPlayer mMediaPlayer;
    private FrameLayout mMasterLayout;

    public TourVideoFragment() { /* Required empty public constructor.*/ }

    public static TourVideoFragment newInstance(int tourVideoResId, int firstFrameResId) {
        Bundle args = new Bundle();
        TourVideoFragment fragment = new TourVideoFragment();

        args.putInt(PARAMS_TOUR_VIDEO_RES_ID, tourVideoResId);
        args.putInt(PARAMS_TOUR_FIRST_FRAME_RES_ID, firstFrameResId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            mTourVideoResId = getArguments().getInt(PARAMS_TOUR_VIDEO_RES_ID);
            mTourFirstFrameResId = getArguments().getInt(PARAMS_TOUR_FIRST_FRAME_RES_ID);
        }

        if (mTourVideoResId > 0) mURI = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + mTourVideoResId);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_tour_video, container, false);

        mMasterLayout = rootView.findViewById(R.id.tour_video_master_layout);

        mVideoTextureView = rootView.findViewById(R.id.tour_video_surface_view);

        // The first-frame image is shown only when a positive ID was passed.
        if (mTourFirstFrameResId > 0) mMasterLayout.setBackgroundResource(mTourFirstFrameResId);

        mVideoTextureView.setSurfaceTextureListener(this);

        return rootView;
    }

    /**
     * reset returns the player to its idle state, so it must be set up again before it can play.
     * playVideo does this by releasing and recreating the player.
     */
    public final void internalResetVideo() {
        if(mMediaPlayer != null) mMediaPlayer.reset();
    }

    /**
     * Each call discards any previous player and builds a new one: data source, output surface
     * from the TextureView, a blocking prepare, then start. If any of the four caught exceptions
     * is thrown, its stack trace is printed and playback does not start.
     */
    public void playVideo() {
        try {
            if (mMediaPlayer != null) mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(getActivity(), mURI);
            // Wraps the TextureView's current SurfaceTexture. getSurfaceTexture is null until the
            // texture becomes available.
            mMediaPlayer.setSurface(new Surface(mVideoTextureView.getSurfaceTexture()));
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Resetting on completion leaves the player idle until playVideo runs again.
                    internalResetVideo();
                }
            });
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.start();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before super.onDestroy and set to null, so the null checks in
        // internalResetVideo and playVideo skip it afterwards.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        //triggered when the video source has been prepared
        mMediaPlayer.start();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Surface surface = new Surface(surfaceTexture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
