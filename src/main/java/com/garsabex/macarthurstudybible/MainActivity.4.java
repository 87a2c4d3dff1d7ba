package com.garsabex.macarthurstudybible;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import com.android.billingclient.api.BillingClient;
import com.garsabex.macarthurstudybible.adapters.BibleVersionListAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.fragments.MainMenuFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceFragment;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.shehabic.droppy.DroppyMenuPopup;

/**
 * Main screen hosting the menu, reader and resource fragments, and the narration toolbar. It also
 * implements the callback interfaces those fragments and adapters call back into.
 */
public class MainActivity extends BaseFragmentActivity implements MainMenuFragment.MainMenuCallback, ToolbarListener,
        BibleResourcesFragment.OnFragmentInteractionListener, BibleReaderNavigationListener,
        BibleReaderFragment.BibleReaderListener, VerseSummaryListAdapter.VerseSummaryListListener,
        StudyResourceFragment.OnFragmentInteractionListener, SettingsTextEntryDialogFragment.SettingsTextEntryDialogListener,
        InAppPurchaseListener, StudyResourceListener, BibleVersionListAdapter.BibleVersionListAdapterListener,
        OnFeedLoadListener {

    /**
     * Registered in onResume and unregistered in onPause, so a download error reported while the
     * activity is paused shows no message.
     */
    private BroadcastReceiver mBibleDownloadErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MessageHelper.showNeutralMessage(MainActivity.this, R.string.alert_bible_download_error);
        }
    };

    private MediaPlayerManager mMediaPlayerManager;

    private ImageButton mJohnsNotesButton;
    private ImageButton mHeaderNarrationJumpBackButton;
    private ImageButton mHeaderNarrationPlayPauseButton;
    private ImageButton mHeaderNarrationJumpForwardButton;
    private TextView mHeaderNarrationTitleTextView;
    private MainMenuFragment mMainMenuFragment;
    private BibleReference mNarrationToolbarBibleReference;
    private boolean mShouldShowNarrationToolbarTracker;

    private RESTRequester.RESTRequestTask mPostIAPTask;
    private RESTRequester.RESTRequestTask mPostArchiveIAPTask;
    private RESTRequester.RESTRequestTask mGetFeaturedSermonTask;
    private RESTRequester.RESTRequestTask mPutChangeEmailTask;
    private RESTRequester.RESTRequestTask mPutChangePasswordTask;
    private RESTRequester.RESTRequestTask mPutChangeNameTask;
    private RESTRequester.RESTRequestTask mGetCoreUserProfileTask;
    private RESTRequester.RESTRequestTask mPutCoreUserNameTask;
    private RESTRequester.RESTRequestTask mVerifyCoreUserNameTask;
    private RESTRequester.RESTRequestTask mGetPushContentTask;
    private DroppyMenuPopup mHighlighterDroppyMenuPopup;

    private BillingClient mBillingClient;
    private BibleTextHelper mBibleTextHelper;

    private Enums.SnapBackAction mSnapBackAction;
    private SnapBack mSnapBack;

    /**
     * Undoes onResume: every receiver registered there is unregistered here, and pending REST
     * tasks are cancelled so their results do not arrive while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister has its own try so that a receiver that was never registered
        // (IllegalArgumentException) does not stop the rest from being unregistered.
        try {
            unregisterReceiver(mVerseClickedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            if (mHighlighterDroppyMenuPopup != null)
                mHighlighterDroppyMenuPopup.dismiss(false);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        try {
            unregisterReceiver(mStudyResourcesLoadedSuccessfulReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mStudyResourcesLoadedUnsuccessfulReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mMediaPlayerOnPreparedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mMediaPlayerOnCompletionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mMediaPlayerOnErrorReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mMediaPlayerStartNarrationReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mMediaPlayerStopNarrationReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mMediaPlayerDisableNarrationReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mMediaPlayerOnNarrateVerseReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mMediaPlayerStartNarrationNotificationReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mBibleDownloadErrorReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // cancel(true) allows a task that is already running to be interrupted. Tasks that were
        // never started are null and are skipped.
        if (mPostIAPTask != null) {
            mPostIAPTask.cancel(true);
        }
        if (mPostArchiveIAPTask != null) {
            mPostArchiveIAPTask.cancel(true);
        }
        if (mGetFeaturedSermonTask != null) {
            mGetFeaturedSermonTask.cancel(true);
        }
        if (mPutChangeEmailTask != null) {
            mPutChangeEmailTask.cancel(true);
        }
        if (mPutChangePasswordTask != null) {
            mPutChangePasswordTask.cancel(true);
        }
        if (mPutChangeNameTask != null) {
            mPutChangeNameTask.cancel(true);
        }
        if (mGetCoreUserProfileTask != null) {
            mGetCoreUserProfileTask.cancel(true);
        }
        if (mPutCoreUserNameTask != null) {
            mPutCoreUserNameTask.cancel(true);
        }
        if (mVerifyCoreUserNameTask != null) {
            mVerifyCoreUserNameTask.cancel(true);
        }
        if (mGetPushContentTask != null) {
            mGetPushContentTask.cancel(true);
        }
        // Runs after all the cancels so it sees every task cancelled above.
        GTYAsyncTask.purgeCancelledTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSystemBarAppearance();

        // Receivers are not exported, so only broadcasts from inside the app reach them. Any
        // receiver added here needs a matching unregister in onPause.
        registerNotExportedReceiver(mVerseClickedReceiver, new IntentFilter("ON_BIBLE_RANGE_CLICK_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mStudyResourcesLoadedSuccessfulReceiver, new IntentFilter("com.garsabex.macarthurstudybible.LOAD_STUDY_RESOURCES_SUCCESSFUL_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mStudyResourcesLoadedUnsuccessfulReceiver, new IntentFilter("com.garsabex.macarthurstudybible.LOAD_STUDY_RESOURCES_UNSUCCESSFUL_NOTIFICATION_KEY"));

        registerNotExportedReceiver(mMediaPlayerOnPreparedReceiver, new IntentFilter("com.garsabex.macarthurstudybible.ON_PREPARED_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mMediaPlayerOnCompletionReceiver, new IntentFilter("com.garsabex.macarthurstudybible.ON_COMPLETION_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mMediaPlayerOnErrorReceiver, new IntentFilter("com.garsabex.macarthurstudybible.ON_ERROR_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mMediaPlayerStartNarrationReceiver, new IntentFilter("com.garsabex.macarthurstudybible.ON_START_NARRATION_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mMediaPlayerStopNarrationReceiver, new IntentFilter("com.garsabex.macarthurstudybible.ON_STOP_NARRATION_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mMediaPlayerDisableNarrationReceiver, new IntentFilter("com.garsabex.macarthurstudybible.ON_DISABLE_NARRATION_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mMediaPlayerOnNarrateVerseReceiver, new IntentFilter("com.garsabex.macarthurstudybible.ON_NARRATE_VERSE_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mMediaPlayerStartNarrationNotificationReceiver, new IntentFilter("com.garsabex.macarthurstudybible.ON_START_BIBLE_NARRATION_NOTIFICATION_NOTIFICATION_KEY"));
        registerNotExportedReceiver(mBibleDownloadErrorReceiver, new IntentFilter("com.garsabex.macarthurstudybible.BIBLE_DOWNLOAD_ERROR_NOTIFICATION_KEY"));

        // Playback may have stopped while the activity was paused, so the button is reset to the
        // play icon. If it is still playing, the icon is left as it was.
        if (!mMediaPlayerManager.isPlaying()) {
            setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_play);
        }

        // This runs on every resume, so the parse methods remove what they have handled. Without
        // that, the same link would be opened again on each return to the activity.
        Intent intent = getIntent();

        // Intent data takes precedence. Extras are only checked when there is no data.
        if (intent != null) {
            if (intent.getData() != null) {
                parseIntentData(intent);
            } else if (intent.getExtras() != null) {
                parseIntentExtras(intent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent makes the onResume that follows see this intent instead of the one that
        // launched the activity.
        setIntent(newIntent);
        if (newIntent.getData() != null) {
            parseIntentData(newIntent);
        } else if (newIntent.getBooleanExtra("EXTRA_VIEW_DEVOTIONALS_LIST", false)) {
            FragmentManager fm = getSupportFragmentManager();

            try {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so the
                // devotionals open on an empty stack.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            showDevotionals();
        } else if (newIntent.getExtras() != null) {
            parseIntentExtras(newIntent);
        }
    }

    /**
     * Precondition: intent.getData() is non-null, since callers check it first. Clearing the data
     * and the "com.parse.Data" extra stops a later onResume from processing the same link again.
     */
    private void parseIntentData(Intent intent) {
        Uri data = intent.getData();
        processURI(data.getHost(), data.getPath());

        if (intent.getExtras() != null) {
            intent.removeExtra("com.parse.Data");
        }
        intent.setData(null);
    }

    /**
     * Only the "uri" extra is acted on, and only when its value is non-null. Other extras are left
     * in place and ignored.
     */
    private void parseIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras.containsKey("uri") && extras.getString("uri") != null) {
            Uri data = Uri.parse(extras.getString("uri"));
            processURI(data.getHost(), data.getPath());
            // Removed after processing so a later onResume does not open the same link again.
            intent.removeExtra("uri");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mBibleTextHelper != null)
            mBibleTextHelper.closeConnection();

        if (mBillingClient != null) {
            mBillingClient.endConnection();
            // Set to null so the connection is ended only once.
            mBillingClient = null;
        }
    }

    /**
     * Runs whenever the menu is rebuilt and refreshes the header state: title, snap-back footer,
     * now-reading title, subscription state and narration toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        boolean isDarkMode = SettingsHelper.getSettingNightReadingMode();

        setTitle("");
        setToolbarBack(View.GONE, -1);
        // The footer verse action is shown only while a snap-back is pending.
        setFooterVerseActionVisibility(mSnapBack == null ? View.GONE : View.VISIBLE, mSnapBackAction, mSnapBack);
        setToolbarSearchAction(View.GONE);

        BibleReference location = getCurrentBibleReaderLocation();
        setHeaderBookTitle(location);
        if (mMainMenuFragment != null) {
            mMainMenuFragment.updateNowReadingTitle(location);
        }

        User user = AppState.getInstance(this).getCurrentUser();
        // No signed-in user counts as not subscribed.
        boolean isSubscribed = user != null && user.isPaidUser();

        mJohnsNotesButton.setSelected(isSubscribed);

        Resource resource = mMediaPlayerManager.getCurrentResource();
        BibleReference reference = mMediaPlayerManager.getCurrentBibleReference();

        // Resource playback takes precedence over Bible narration. The Bible reference is only
        // used when no resource is loaded.
        if (resource != null) {
            mNarrationToolbarBibleReference = null;
            mShouldShowNarrationToolbarTracker = false;

            if (shouldHideResourceNarrationToolbar()) {
                setNarrationToolbarLoadingVisibility(View.GONE);
                setNarrationToolbarVisibility(View.GONE);
                updateNarrationToolbarTracker(null);
            } else if (mMediaPlayerManager.isPlaying()) {
                setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_pause);
                mHeaderNarrationPlayPauseButton.setVisibility(View.VISIBLE);
                mHeaderNarrationTitleTextView.setTextColor(getResources().getColor(isDarkMode ? R.color.white : R.color.med_grey));
                // Only the title part is colored. Example: category "Sermons" and title "Grace"
                // give "Sermons - Grace", so the span covers indices 10 to 15.
                String mediaTitle = resource.getCategory() + " - " + resource.getTitle();
                SpannableStringBuilder str = new SpannableStringBuilder(mediaTitle);
                str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), mediaTitle.indexOf(resource.getTitle()),
                        mediaTitle.indexOf(resource.getTitle()) + resource.getTitle().length(), 0);
                mHeaderNarrationTitleTextView.setText(str);
                mHeaderNarrationJumpBackButton.setImageResource(R.drawable.ic_audio_jump_backward);
                mHeaderNarrationJumpForwardButton.setImageResource(R.drawable.ic_audio_jump_forward);
                // Resource playback tints the jump buttons grey. Bible narration clears the tint
                // further down.
                mHeaderNarrationJumpBackButton.setColorFilter(getResources().getColor(R.color.med_grey));
                mHeaderNarrationJumpForwardButton.setColorFilter(getResources().getColor(R.color.med_grey));
                updateNarrationToolbarTracker(null);
                setNarrationToolbarVisibility(View.VISIBLE);
            } else {
                setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_play);
            }
        } else if (reference != null) {
            // Stored so the toolbar tracker can follow the narrated reference.
            mNarrationToolbarBibleReference = reference;
            mShouldShowNarrationToolbarTracker = true;
            setNarrationToolbarTitle(reference);
            mHeaderNarrationJumpBackButton.setImageResource(R.drawable.ic_audio_jump_backward);
            mHeaderNarrationJumpForwardButton.setImageResource(R.drawable.ic_audio_jump_forward);
            mHeaderNarrationJumpBackButton.clearColorFilter();
            mHeaderNarrationJumpForwardButton.clearColorFilter();
            updateNarrationToolbarTracker(reference);

            // State 2 shows the pause icon and state 3 shows the play icon, both with the toolbar
            // visible. State 4 shows a no-connection message. Any other value leaves the toolbar
            // as it was.
            switch (mMediaPlayerManager.getNarrationState()) {
                case 2:
                    setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_pause);
                    setNarrationToolbarLoadingVisibility(View.GONE);
                    setNarrationToolbarVisibility(View.VISIBLE);
                    updateNarrationToolbarTracker(reference);
                    break;
                case 3:
                    setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_play);
                    setNarrationToolbarLoadingVisibility(View.GONE);
                    setNarrationToolbarVisibility(View.VISIBLE);
                    updateNarrationToolbarTracker(reference);
                    break;
                case 4:
                    MessageHelper.showNeutralMessage(this, R.string.alert_no_internet_connection);
                    break;
            }
        } else {
            // With nothing loaded the toolbar is hidden and the stored reference is cleared.
            mNarrationToolbarBibleReference = null;
            mShouldShowNarrationToolbarTracker = false;
            SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
            setNarrationToolbarVisibility(View.GONE);
        }

        setShareButtonVisibility(View.GONE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here without further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Routes Back through the dispatcher so that registered OnBackPressedCallbacks get the
        // event first.
        getOnBackPressedDispatcher().onBackPressed();
    }

}
