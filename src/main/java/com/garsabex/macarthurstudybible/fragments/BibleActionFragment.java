/*
 * Shows a progress screen with a Bible version's cover while that version is downloaded, updated,
 * re-downloaded or switched to, and then pops itself off the back stack. newInstance puts the
 * action code and the version into the arguments, and onCreate reads them back. onResume registers
 * two broadcast receivers and starts the action only once per fragment, because the started flag
 * survives recreation through saved state. Download actions enqueue the downloader service; the
 * finished broadcast schedules the selection and the error broadcast schedules a pop, while
 * switching schedules the selection straight away. All delayed work runs through one static
 * Handler with weakly held fragments, and mPopPending lets a pop that threw be retried on the next
 * resume.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.ESVTextCache;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.models.BibleVersion;
import com.garsabex.macarthurstudybible.services.BibleVersionDownloaderService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

public class BibleActionFragment extends BaseFragment {

    /**
     * Action codes 0 to 3 are stored in the arguments and switched on in both onCreateView, which
     * picks the label, and startAction, which picks the work.
     */
    public static final int ACTION_DOWNLOADING = 0;
    public static final int ACTION_UPDATING = 1;
    public static final int ACTION_SWITCHING = 2;
    public static final int ACTION_REDOWNLOADING = 3;

    /**
     * Source retention means the annotation only lets lint check the int values; at runtime they
     * are plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ACTION_DOWNLOADING, ACTION_UPDATING, ACTION_SWITCHING, ACTION_REDOWNLOADING})
    public @interface Action {
    }

    private static final String STATE_ACTION_STARTED = "STATE_ACTION_STARTED";

    public static final String PARAMS_BIBLE_VERSION = "PARAMS_BIBLE_VERSION";
    public static final String PARAMS_BIBLE_ACTION = "PARAMS_BIBLE_ACTION";

    protected ViewGroup mMasterLayout;
    protected ImageView mCoverImageView;
    protected TextView mActionTextView;

    /**
     * Becomes true when startAction runs and is restored from saved state, so a recreated fragment
     * does not start a second download or selection.
     */
    private boolean mActionStarted;
    /**
     * Guards both register and unregister against repeat calls; registration happens in onResume
     * and unregistration only in onDestroy, so the receivers stay live while the fragment is
     * paused.
     */
    private boolean mReceiversRegistered;
    /**
     * Stays true only if popBackStack threw, for example after state was saved; onResume then
     * posts another pop.
     */
    private boolean mPopPending;

    private @Action int mAction;

    private BibleVersion mBibleVersion;

    /**
     * Shared by all instances; the runnables posted to it reach the fragment only through a
     * WeakReference, so a pending delay does not keep a destroyed fragment reachable.
     */
    private static Handler mHandler = new Handler();

    private DisplayImageOptions mDisplayImageOptions;

    /**
     * Ignores the broadcast's contents and selects this fragment's own mBibleVersion after 500 ms.
     */
    private final BroadcastReceiver mDownloadFinishedBroadcastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.postDelayed(new SelectBibleRunnable(new WeakReference<>(BibleActionFragment.this), mBibleVersion), 500);
        }
    };

    /**
     * A failed download skips selection and pops after 250 ms, leaving the selected Bible as it
     * was.
     */
    private final BroadcastReceiver mDownloadErrorBroadcastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.postDelayed(new PopRunnable(new WeakReference<>(BibleActionFragment.this)), 250);
        }
    };


    public BibleActionFragment() {
        //empty constructor
    }

    public static BibleActionFragment newInstance(@Action int action, BibleVersion bibleVersion) {
        Bundle args = new Bundle();
        BibleActionFragment bibleActionFragment = new BibleActionFragment();
        args.putSerializable(PARAMS_BIBLE_VERSION, bibleVersion);
        args.putInt(PARAMS_BIBLE_ACTION, action);
        bibleActionFragment.setArguments(args);

        return bibleActionFragment;
    }

    private static class PopRunnable implements Runnable {

        private WeakReference<BibleActionFragment> mFragmentWeakReference;

        public PopRunnable(WeakReference<BibleActionFragment> fragmentWeakReference) {
            mFragmentWeakReference = fragmentWeakReference;
        }

        @Override
        public void run() {
            BibleActionFragment bibleActionFragment = mFragmentWeakReference.get();
            if (bibleActionFragment != null) {
                try {
                    // The flag is set before the pop and cleared only after it succeeds, so any
                    // exception leaves it true for the retry in onResume.
                    bibleActionFragment.mPopPending = true;
                    bibleActionFragment.getFragmentManager().popBackStack();
                    bibleActionFragment.mPopPending = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the started flag is restored; the action and version come from the arguments again.
        if (savedInstanceState != null) {
            mActionStarted = savedInstanceState.getBoolean(STATE_ACTION_STARTED, false);
        }

        Bundle b = getArguments();

        // Missing keys leave mAction at 0, which is ACTION_DOWNLOADING, and mBibleVersion null;
        // with a null version, no label or cover is shown and startAction does nothing.
        if (b != null) {
            if (b.containsKey(PARAMS_BIBLE_ACTION)) {
                mAction = b.getInt(PARAMS_BIBLE_ACTION);
            }

            if (b.containsKey(PARAMS_BIBLE_VERSION)) {
                mBibleVersion = (BibleVersion) b.getSerializable(PARAMS_BIBLE_VERSION);
            }
        }

        // Shows a transparent drawable while loading and the placeholder on failure, fades in over
        // 350 ms, caches in memory and on disk, and respects EXIF orientation.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(0x00000000))
                .showImageOnFail(R.drawable.cover_placeholder)
                .displayer(new FadeInBitmapDisplayer(350))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        AnalyticsHelper.sendScreenView("Text Settings Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View fragmentView = inflater.inflate(R.layout.fragment_bible_action, container, false);

        //init main ui elements
        mMasterLayout = (ViewGroup) fragmentView.findViewById(R.id.bible_action_master_layout);
        mCoverImageView = (ImageView) fragmentView.findViewById(R.id.bible_action_cover_image_view);
        mActionTextView = (TextView) fragmentView.findViewById(R.id.bible_action_text_view);

        // The background is black in night reading mode and white otherwise; the null checks allow
        // for a layout that lacks these views.
        if (mMasterLayout != null) {
            boolean isNightReadingMode = SettingsHelper.getSettingNightReadingMode();

            mMasterLayout.setBackgroundColor(
                    getResources().getColor(isNightReadingMode ? R.color.black : R.color.white));
        }

        if ((mActionTextView != null) && (mCoverImageView != null) && mBibleVersion != null) {
            switch (mAction) {
                case ACTION_DOWNLOADING:
                    mActionTextView.setText(R.string.bible_action_downloading);
                    break;
                case ACTION_UPDATING:
                    mActionTextView.setText(R.string.bible_action_updating);
                    break;
                case ACTION_SWITCHING:
                    mActionTextView.setText(R.string.bible_action_switching);
                    break;
                case ACTION_REDOWNLOADING:
                    mActionTextView.setText(R.string.bible_action_redownloading);
                    break;
            }

            // A bundled cover resource wins; otherwise the trimmed URL is loaded, and an empty or
            // null URL falls back to the placeholder.
            if (mBibleVersion.getLocalCoverImage() != null) {
                mCoverImageView.setImageResource(mBibleVersion.getLocalCoverImage());
            } else {
                String coverURL = mBibleVersion.getCoverImageURL();

                if (!TextUtils.isEmpty(coverURL)) {
                    ImageLoader.getInstance().displayImage(coverURL.trim(), mCoverImageView, mDisplayImageOptions);
                } else {
                    mCoverImageView.setImageResource(R.drawable.cover_placeholder);
                }
            }
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered before startAction enqueues the download, so a completion
        // broadcast cannot arrive before anything is listening.
        registerDownloadReceivers();

        if (!mActionStarted) {
            mActionStarted = true;
            startAction();
        }

        // Retries a pop that failed on an earlier attempt, now that the fragment has resumed.
        if (mPopPending) {
            mHandler.post(new PopRunnable(new WeakReference<>(this)));
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before calling super so the receivers are gone before the fragment is torn
        // down.
        unregisterDownloadReceivers();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_ACTION_STARTED, mActionStarted);
    }

    /**
     * The three download actions share the service path; switching needs no download and goes
     * straight to selection after 500 ms.
     */
    private void startAction() {
        if (mBibleVersion != null) {
            switch (mAction) {
                case ACTION_DOWNLOADING:
                case ACTION_UPDATING:
                case ACTION_REDOWNLOADING:
                    downloadBible(mBibleVersion);
                    break;

                case ACTION_SWITCHING:
                    mHandler.postDelayed(new SelectBibleRunnable(new WeakReference<>(this), mBibleVersion), 500);
                    break;
            }
        }
    }

    /**
     * Both receivers are registered through the base class helper, one for download completion and
     * one for a download error.
     */
    private void registerDownloadReceivers() {
        if (mReceiversRegistered) {
            return;
        }

        //register receivers to listen for download completion or error
        registerNotExportedReceiver(mDownloadFinishedBroadcastListener,
                new IntentFilter("com.garsabex.macarthurstudybible.BIBLE_DOWNLOADED_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mDownloadErrorBroadcastListener,
                new IntentFilter("com.garsabex.macarthurstudybible.BIBLE_DOWNLOAD_ERROR_NOTIFICATION_KEY"));

        mReceiversRegistered = true;
    }

    private void unregisterDownloadReceivers() {
        if (!mReceiversRegistered) {
            return;
        }

        // With no context nothing is unregistered, yet the flag is still cleared;
        // IllegalArgumentException from an already-removed receiver is ignored.
        Context context = getContext();

        if (context != null) {
            try {
                context.unregisterReceiver(mDownloadFinishedBroadcastListener);
            } catch (IllegalArgumentException e) {
                //nothing to do here: was simply not registered
            }

            try {
                context.unregisterReceiver(mDownloadErrorBroadcastListener);
            } catch (IllegalArgumentException e) {
                //nothing to do here: was simply not registered
            }
        }

        mReceiversRegistered = false;
    }


    /**
     * Marks the passed version as downloading, enqueues the service work, then copies the flag
     * onto the first cached entry whose title matches and writes the cache back; without a
     * context, only the passed object's flag changes.
     */
    private void downloadBible(BibleVersion bibleVersion) {
        if (bibleVersion != null) {
            bibleVersion.setIsDownloading(true);

            Context context = getContext();
            if (context != null) {
                //enqueue service job request
                BibleVersionDownloaderService.enqueueWork(context, bibleVersion);

                //update cache for this bible
                BibleVersion[] bibleVersionCache = BibleVersionHelper.getBibleVersionCache();
                if (bibleVersionCache != null) {
                    for (int i = 0; i < bibleVersionCache.length; i++) {
                        if (TextUtils.equals(bibleVersion.getTitle(), bibleVersionCache[i].getTitle())) {
                            bibleVersionCache[i].setIsDownloading(true);

                            break;
                        }
                    }
                }
                BibleVersionHelper.cacheBibleVersionsList(bibleVersionCache);
            }
        }
    }

    /**
     * Holds the fragment weakly and the version strongly, so a fragment destroyed during the delay
     * is skipped and no selection happens.
     */
    private static class SelectBibleRunnable implements Runnable {

        private WeakReference<BibleActionFragment> mFragmentWeakReference;
        private BibleVersion mBibleVersion;

        public SelectBibleRunnable(WeakReference<BibleActionFragment> fragmentWeakReference, BibleVersion bibleVersion) {
            mFragmentWeakReference = fragmentWeakReference;
            mBibleVersion = bibleVersion;
        }

        @Override
        public void run() {
            BibleActionFragment bibleActionFragment = mFragmentWeakReference.get();
            if (bibleActionFragment != null) {
                bibleActionFragment.selectBibleVersion(mBibleVersion);
            }
        }
    }

    /**
     * Sets each cached entry's selected flag to whether its title equals the target's and persists
     * the title when it matches; for example, with cache [A, B, C] and target B, only B is
     * selected and B is saved. No match or a null cache falls back to mESVBible and a fixed title.
     */
    private void selectBibleVersion(BibleVersion bibleVersion) {
        boolean bibleSelected = false;
        BibleVersion[] bibleVersionCache = BibleVersionHelper.getBibleVersionCache();

        //update cache for this bible
        if (bibleVersionCache != null) {
            for (int i = 0; i < bibleVersionCache.length; i++) {
                if (bibleVersionCache[i] != null) {
                    bibleVersionCache[i].setIsSelected(TextUtils.equals(bibleVersionCache[i].getTitle(), bibleVersion.getTitle()));

                    //persist the selection
                    if (bibleVersionCache[i].getIsSelected()) {
                        SettingsHelper.setString("SETTINGS_SELECTED_BIBLE_KEY", bibleVersion.getTitle());
                        bibleSelected = true;
                    }
                }
            }
        }

        //just in case a bible wasn't selected, default back to the ESV
        if (!bibleSelected) {
            BibleVersionHelper.mESVBible.setIsSelected(true);
            SettingsHelper.setString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
        }

        BibleVersionHelper.cacheBibleVersionsList(bibleVersionCache);

        //invalidate the ESV text cache
        ESVTextCache.clearCache();

        //stop and restart the BibleTextHelper to force the update
        BibleTextHelper bibleTextHelper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
        bibleTextHelper.closeConnection();
        try {
            bibleTextHelper.openConnection();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // The screen is popped 500 ms after the selection finishes.
        mHandler.postDelayed(new PopRunnable(new WeakReference<>(this)), 500);
    }


}
