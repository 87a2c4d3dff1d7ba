package com.garsabex.macarthurstudybible;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.gson.Gson;
import com.garsabex.macarthurstudybible.adapters.BibleVersionListAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.fragments.AboutFragment;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.fragments.MainMenuFragment;
import com.garsabex.macarthurstudybible.fragments.ProgressDialogFragment;
import com.garsabex.macarthurstudybible.fragments.PushContentFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceFragment;
import com.garsabex.macarthurstudybible.fragments.UserPassagesViewPagerFragment;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.DevotionalHelper;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.garsabex.macarthurstudybible.managers.StudyResourceManager;
import com.garsabex.macarthurstudybible.models.Devotional;
import com.garsabex.macarthurstudybible.models.PushContent;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;
import com.garsabex.macarthurstudybible.services.MediaPlayerService;

/**
 * Hosts the app's screens as fragments and receives their callbacks. Progress dialogs all share
 * the back-stack name "PROGRESS_DIALOG_FRAGMENT", so popping that name clears whichever one is
 * showing.
 */
public class MainActivity extends BaseFragmentActivity implements MainMenuFragment.MainMenuCallback, ToolbarListener, BibleResourcesFragment.OnFragmentInteractionListener, BibleReaderNavigationListener, BibleReaderFragment.BibleReaderListener, VerseSummaryListAdapter.VerseSummaryListListener, StudyResourceFragment.OnFragmentInteractionListener, SettingsTextEntryDialogFragment.SettingsTextEntryDialogListener, InAppPurchaseListener, StudyResourceListener, BibleVersionListAdapter.BibleVersionListAdapterListener, OnFeedLoadListener {

  /**
   * Holds at most one featured-sermon request in flight. It is cancelled before a new one starts
   * and set back to null when the request completes.
   */
  private RESTRequester.RESTRequestTask mGetFeaturedSermonTask;
  private RESTRequester.RESTRequestTask mGetPushContentTask;

  private MediaPlayerManager mMediaPlayerManager;

  private LinearLayout mHeaderMasterLayout;
  // Narration toolbar tracker.
  private BibleReference mNarrationToolbarBibleReference;
  private boolean mShouldShowNarrationToolbarTracker;

  /**
   * Set when a menu choice needs study resources that are not yet initialized. This method only
   * sets these flags and shows the progress dialog; it neither opens the screen nor dismisses the
   * dialog.
   */
  private boolean mPendingLoadingStudyResources = false;
  private boolean mPendingLoadingIntroductions = false;

  /**
   * The no-argument Handler binds to the Looper of the thread that builds the activity, so posted
   * runnables run on that thread.
   */
  private Handler mMediaPlayerHandler = new Handler();

  /**
   * The reference is parsed inside the runnable, one second after the call, not at call time.
   * mHeaderMasterLayout must already be set, or this throws.
   */
  private void processBibleVerseURI(final String path) {
    mHeaderMasterLayout.postDelayed(new Runnable() {
      @Override public void run() {
        BibleReference bibleReference = new BibleReference(path);

        onShowBibleLocation(bibleReference, null);
      }
    }, 1000);
  }

  /**
   * Only "featured" is acted on. Any other value, including null, is ignored.
   */
  private void processSermonURI(String firstSublevel) {
    if (TextUtils.equals(firstSublevel, "featured")) {
      onShowFeaturedSermon();
    }
  }

  /**
   * Each known sublevel maps to a fixed id from 0 to 3 and its title and URL resources. Unknown or
   * null values do nothing.
   */
  private void processDevotionalURI(String firstSublevel) {
    if (TextUtils.equals(firstSublevel, "drawing")) {
      Devotional devotional = new Devotional(0, getString(R.string.devotional_drawing_near),
        getString(R.string.url_devotional_drawing_near));
      DevotionalHelper.loadDevotional(this, getSupportFragmentManager(), this, devotional);
    } else if (TextUtils.equals(firstSublevel, "daily")) {
      Devotional devotional = new Devotional(1, getString(R.string.devotional_daily_bible),
        getString(R.string.url_devotional_daily_bible));
      DevotionalHelper.loadDevotional(this, getSupportFragmentManager(), this, devotional);
    } else if (TextUtils.equals(firstSublevel, "strength")) {
      Devotional devotional = new Devotional(2, getString(R.string.devotional_strength_for_today),
        getString(R.string.url_devotional_strength_for_today));
      DevotionalHelper.loadDevotional(this, getSupportFragmentManager(), this, devotional);
    } else if (TextUtils.equals(firstSublevel, "readings")) {
      Devotional devotional = new Devotional(3, getString(R.string.devotional_daily_readings_one),
        getString(R.string.url_devotional_daily_readings_one));
      DevotionalHelper.loadDevotional(this, getSupportFragmentManager(), this, devotional);
    }
  }

  private void processPushContentURI(String id) {
    // A null or empty id shows no dialog and sends no request.
    if (!TextUtils.isEmpty(id)) {
      // Show progress dialog.
      ProgressDialogFragment progressFragment = ProgressDialogFragment
        .newInstance(null, R.string.progress_alert_loading_push_content);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink,
        R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);

      // The dialog goes on the back stack under a name so the completion callback can remove it by
      // that name.
      transaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
      progressFragment.setCancelable(false);

      // If showing fails, for example after state is saved, the exception is swallowed and the
      // request is still sent.
      try {
        progressFragment.show(transaction, "PROGRESS_DIALOG_FRAGMENT");
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Cancelling the previous request first keeps only one push-content callback able to show a
      // result.
      if (mGetPushContentTask != null) {
        mGetPushContentTask.cancel(true);
      }

      GTYAsyncTask.purgeCancelledTasks();
      mGetPushContentTask = WebServiceAPI
        .getPushContent(id, new RESTRequester.RESTRequestCompletionListener() {
          @Override public void onRequestCompleted(RESTResult result, Bundle extras) {
            // Cleared first so a later call does not cancel a request that has already finished.
            mGetPushContentTask = null;

            try {
              // Pops the most recent entry with this name and anything pushed above it.
              getSupportFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
              e.printStackTrace();
            }

            if (result.isSuccessful()) {
              Gson gson = new Gson();
              PushContent pushContent = gson
                .fromJson(result.getSuccessData().getResponseData(), PushContent.class);
              onShowPushContent(pushContent);
            } else {
              // The error message may not parse into a WebServiceError. In that case the general
              // error text is shown and logged instead.
              WebServiceError webServiceError = WebServiceError.getError(result.getErrorData().getMessage());
              String errorType;
              if (webServiceError != null) {
                errorType = webServiceError.getError();
              } else {
                errorType = getString(R.string.alert_general_error_message);
              }
              // A missing extras bundle logs an empty page name instead of throwing.
              String pageName = extras != null ?
                extras.getString("EXTRA_URL_STRING", "") : "";
              AnalyticsHelper.sendEvent("Main Menu Screen", pageName, errorType, 1);

              MessageHelper.showNeutralMessage(MainActivity.this, errorType);
            }
          }
        }, null);
    }
  }

  /**
   * Follows the same dialog, cancel and pop sequence as processPushContentURI, but it is not
   * guarded on any input and always sends a request.
   */
  private void onShowFeaturedSermon() {
    // Show progress dialog.
    ProgressDialogFragment progressFragment = ProgressDialogFragment
      .newInstance(null, R.string.progress_alert_loading_featured_sermon);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink,
      R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);

    transaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
    progressFragment.setCancelable(false);

    try {
      progressFragment.show(transaction, "PROGRESS_DIALOG_FRAGMENT");
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (mGetFeaturedSermonTask != null) {
      mGetFeaturedSermonTask.cancel(true);
    }

    GTYAsyncTask.purgeCancelledTasks();
    mGetFeaturedSermonTask = WebServiceAPI
      .getFeaturedResource(new RESTRequester.RESTRequestCompletionListener() {
        @Override public void onRequestCompleted(RESTResult result, Bundle extras) {
          mGetFeaturedSermonTask = null;

          try {
            getSupportFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
          } catch (Exception e) {
            e.printStackTrace();
          }

          if (result.isSuccessful()) {
            Gson gson = new Gson();
            Resource resource = gson
              .fromJson(result.getSuccessData().getResponseData(), Resource.class);
            onRelatedResourceResponse(resource, 0);
          } else {
            WebServiceError webServiceError = WebServiceError.getError(result.getErrorData().getMessage());
            String errorType;
            if (webServiceError != null) {
              errorType = webServiceError.getError();
            } else {
              errorType = getString(R.string.alert_general_error_message);
            }
            String pageName = extras != null ? extras.getString("EXTRA_URL_STRING",
              "") : "";
            AnalyticsHelper.sendEvent("Main Menu Screen", pageName, errorType, 1);

            MessageHelper.showNeutralMessage(MainActivity.this, errorType);
          }
        }
      }, null);
  }

  /**
   * Popping any existing push-content entry first keeps at most one of them on the back stack.
   */
  private void onShowPushContent(PushContent result) {
    try {
      getSupportFragmentManager()
        .popBackStack("PUSH_CONTENT_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    } catch (Exception e) {
      e.printStackTrace();
    }

    PushContentFragment pushContentFragment = PushContentFragment.newInstance(result);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl,
      R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
    transaction.replace(R.id.main_master_layout, pushContentFragment, "PUSH_CONTENT_FRAGMENT");
    transaction.addToBackStack("PUSH_CONTENT_FRAGMENT");
    // commit() throws IllegalStateException once the activity has saved its state. The fallback
    // still applies the change, but it can be lost if the activity is later restored.
    try {
      transaction.commit();
    } catch (Exception e) {
      e.printStackTrace();
      transaction.commitAllowingStateLoss();
    }
  }

  @Override public void onMenuItemSelected(Enums.MainMenuItem item) {
    closeDrawer();

    FragmentManager manager = getSupportFragmentManager();
    // On tablets the menu is on the back stack, so it is popped before the chosen screen opens.
    if (getResources().getBoolean(R.bool.isTablet)) {
      try {
        manager.popBackStack("MAIN_MENU_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    switch (item) {
      // These two items only log an event here. They open nothing.
      case MENU_BUTTON:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "Menu Button", 1);
        break;
      case NOW_READING:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "Now Reading Button", 1);
        break;
      case GET_JOHNS_NOTES:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "Get Pat's Notes Button", 1);

        BibleReference bibleReference = getCurrentBibleReaderLocation();
        showMacArthurNotesIapFragment(bibleReference);
        break;
      case FEATURED:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "Featured Sermon Button", 1);
        onShowFeaturedSermon();
        break;
      case DEVOTIONAL:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "Today's Devotional Button", 1);
        showDevotionals();
        break;
      case MY_PASSAGES:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "My Passages Button", 1);
        UserPassagesViewPagerFragment userPassagesViewPagerFragment = UserPassagesViewPagerFragment
          .newInstance(0);
        FragmentTransaction transaction1 = manager.beginTransaction();
        transaction1.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl,
          R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
        transaction1.replace(R.id.main_master_layout, userPassagesViewPagerFragment, "USER_PASSAGES_VIEW_PAGER_FRAGMENT");
        transaction1.addToBackStack("USER_PASSAGES_VIEW_PAGER_FRAGMENT");
        try {
          transaction1.commit();
        } catch (Exception e) {
          e.printStackTrace();
          transaction1.commitAllowingStateLoss();
        }
        break;
      case STUDY_RESOURCES:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "Study Resources Button", 1);
        // When resources are not ready, the dialog cannot be cancelled by the user and stays until
        // it is popped by name.
        StudyResourceManager studyResourceManager = StudyResourceManager.getInstance();
        if (studyResourceManager.isInitialized()) {
          showStudyResources();
        } else {
          ProgressDialogFragment progressDialogFragment = ProgressDialogFragment
            .newInstance(null, R.string.macarthur_notes_loading_resource);
          FragmentTransaction transaction4 = manager.beginTransaction();
          transaction4.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink,
            R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);

          transaction4.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
          progressDialogFragment.setCancelable(false);

          try {
            progressDialogFragment.show(transaction4, "PROGRESS_DIALOG_FRAGMENT");
          } catch (Exception e) {
            e.printStackTrace();
          }

          mPendingLoadingStudyResources = true;
        }
        break;
      case BOOK_INTROS:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "Book Introductions Button", 1);
        studyResourceManager = StudyResourceManager.getInstance();
        if (studyResourceManager.isInitialized()) {
          showBookIntroductions();
        } else {
          ProgressDialogFragment progressDialogFragment = ProgressDialogFragment
            .newInstance(null, R.string.macarthur_notes_loading_resource);
          FragmentTransaction transaction5 = manager.beginTransaction();
          transaction5.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink,
            R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);

          transaction5.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
          progressDialogFragment.setCancelable(false);

          try {
            progressDialogFragment.show(transaction5, "PROGRESS_DIALOG_FRAGMENT");
          } catch (Exception e) {
            e.printStackTrace();
          }

          mPendingLoadingIntroductions = true;
        }
        break;
      case SETTINGS:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "Settings Button", 1);
        SettingsFragment settingsFragment = SettingsFragment.newInstance();
        FragmentTransaction transaction2 = manager.beginTransaction();
        transaction2.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl,
          R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
        // Settings and About replace R.id.container, while the other screens replace
        // R.id.main_master_layout.
        transaction2.replace(R.id.container, settingsFragment, "SETTINGS_FRAGMENT");
        transaction2.addToBackStack("SETTINGS_FRAGMENT");

        try {
          transaction2.commit();
        } catch (Exception e) {
          e.printStackTrace();
          transaction2.commitAllowingStateLoss();
        }
        break;
      case SHARE:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "Share Button", 1);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "The Study Bible (Open it in Google " +
          "Play Store to Download the Application)");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google" +
          ".com/store/apps/details?id=com.garsabex.macarthurstudybible");
        // The chooser lets the user pick the target app each time, even if one was set as the
        // default.
        startActivity(Intent.createChooser(shareIntent, "Share via"));
        break;
      case ABOUT:
        AnalyticsHelper.sendEvent("Main Menu Screen", "Touch", "About Acme Button", 1);
        AboutFragment aboutFragment = AboutFragment.newInstance();
        FragmentTransaction transaction3 = manager.beginTransaction();
        transaction3.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl,
          R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
        transaction3.replace(R.id.container, aboutFragment, "ABOUT_FRAGMENT");
        transaction3.addToBackStack("ABOUT_FRAGMENT");

        try {
          transaction3.commit();
        } catch (Exception e) {
          e.printStackTrace();
          transaction3.commitAllowingStateLoss();
        }

        break;
    }
  }

  public void startBibleNarration() {
    BibleReference bibleReference = getCurrentBibleReaderLocation();
    BibleReference currentMediaPlayerBibleReference = mMediaPlayerManager.getCurrentBibleReference();

    // The player is resumed only when the narration state is 3 and the reader's location equals
    // the reference the player already holds. Any other case tears the player down and starts
    // again.
    if (mMediaPlayerManager.getNarrationState() == 3 &&
      bibleReference != null && bibleReference.equals(currentMediaPlayerBibleReference)) {
      // Continue the narration if the bible reference matches.
      mNarrationToolbarBibleReference = bibleReference;
      mShouldShowNarrationToolbarTracker = true;

      // Update trackers.
      setNarrationToolbarTitle(bibleReference);
      setNarrationToolbarLoadingVisibility(View.GONE);
      setNarrationToolbarVisibility(View.VISIBLE);
      updateNarrationToolbarTracker(bibleReference);
      setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_pause);

      // Continue playing media player if it's paused.
      if (!mMediaPlayerManager.isPlaying()) {
        mMediaPlayerManager.play();
      }

      // Removing before posting keeps a single copy of the runnable queued, however often
      // narration is started.
      mMediaPlayerHandler.removeCallbacks(mMediaPlayerRunnable);
      mMediaPlayerHandler.post(mMediaPlayerRunnable);

      // Continue the narration service.
      startBibleReferenceNarrationService(bibleReference);
    } else {
      // Stop old narration.
      MediaPlayerService.stopService(getApplicationContext());
      // The old session is stopped and destroyed before a new reference is narrated, so two
      // sessions never overlap.
      mMediaPlayerManager.stop();
      mMediaPlayerManager.destroy();

      // Start the narration.
      if (bibleReference != null) {
        mNarrationToolbarBibleReference = bibleReference;
        mShouldShowNarrationToolbarTracker = true;

        // Update trackers.
        setNarrationToolbarTitle(bibleReference);
        setNarrationToolbarLoadingVisibility(View.VISIBLE);
        setNarrationToolbarVisibility(View.VISIBLE);
        updateNarrationToolbarTracker(bibleReference);
      }

      mMediaPlayerHandler.removeCallbacks(mMediaPlayerRunnable);
      mMediaPlayerHandler.post(mMediaPlayerRunnable);

      mMediaPlayerManager.narrateBibleReference(bibleReference);
    }

    FragmentManager manager = getSupportFragmentManager();
    Fragment fragment = manager.findFragmentByTag("BIBLE_READER_FRAGMENT");
    if (fragment != null && fragment instanceof BibleReaderFragment) {
      BibleReaderFragment bibleReaderFragment = (BibleReaderFragment) fragment;
      // Tracking uses the player's current reference, not the reader's location. The two can
      // differ after a fresh start.
      bibleReaderFragment
        .setNarrationTracking(true, mMediaPlayerManager.getCurrentBibleReference());
    }
  }

  public void disableNarration() {
    // Disable the narration.
    MediaPlayerService.stopService(getApplicationContext());
    mMediaPlayerManager.stop();
    mMediaPlayerManager.destroy();
    // Removing the runnable after the player is destroyed stops any queued update from touching
    // the toolbar later.
    mMediaPlayerHandler.removeCallbacks(mMediaPlayerRunnable);

    // Update narration tracker.
    mNarrationToolbarBibleReference = null;
    mShouldShowNarrationToolbarTracker = false;

    setNarrationToolbarPlayPauseButtonImageResource(R.drawable.ic_audio_play);
    setNarrationToolbarLoadingVisibility(View.GONE);
    setNarrationToolbarVisibility(View.GONE);

    // Rebuilds the options menu so its items reflect that narration is off.
    invalidateOptionsMenu();
  }
}
