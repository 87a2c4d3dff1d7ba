package com.garsabex.macarthurstudybible;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.garsabex.macarthurstudybible.adapters.BibleVersionListAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.fragments.MacArthurNotesFragment;
import com.garsabex.macarthurstudybible.fragments.MainMenuFragment;
import com.garsabex.macarthurstudybible.fragments.NoteDetailFragment;
import com.garsabex.macarthurstudybible.fragments.ProgressDialogFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceFragment;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.CoreUserProfile;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.net.CoreServiceAPI;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;

/**
 * Host activity for the app's fragment screens. It swaps fragments in R.id.container, answers
 * reader, menu and settings callbacks, and runs the account-change web requests. Each request kind
 * keeps at most one task reference in the fields below.
 */
public class MainActivity extends BaseFragmentActivity implements MainMenuFragment.MainMenuCallback, ToolbarListener,
        BibleResourcesFragment.OnFragmentInteractionListener, BibleReaderNavigationListener, BibleReaderFragment.BibleReaderListener,
        VerseSummaryListAdapter.VerseSummaryListListener, StudyResourceFragment.OnFragmentInteractionListener,
        SettingsTextEntryDialogFragment.SettingsTextEntryDialogListener, InAppPurchaseListener,
        StudyResourceListener, BibleVersionListAdapter.BibleVersionListAdapterListener, OnFeedLoadListener
{
    /**
     * The three core-profile tasks form one chain started by a successful name change: read the
     * profile, write the name, then read it again to verify. Starting a new name change cancels
     * all three.
     */
    private RESTRequester.RESTRequestTask mGetCoreUserProfileTask;
    private RESTRequester.RESTRequestTask mPutCoreUserNameTask;
    private RESTRequester.RESTRequestTask mVerifyCoreUserNameTask;

    /**
     * Holds the in-flight request of each kind, or null. A new request of the same kind cancels
     * the previous one before replacing it.
     */
    private RESTRequester.RESTRequestTask mPutChangePasswordTask;
    private RESTRequester.RESTRequestTask mPutChangeEmailTask;
    private RESTRequester.RESTRequestTask mPutChangeNameTask;

    private MainMenuFragment mMainMenuFragment;
    /**
     * Set only by onShowBibleLocation when a snap-back is supplied. A null argument leaves the
     * previous value and action in place.
     */
    private SnapBack mSnapBack;
    private Enums.SnapBackAction mSnapBackAction;


    /**
     * Pushes the resources screen for the given reference on top of the current one, so Back
     * returns to the reader.
     */
    @Override
    public void onSeeMoreRelatedResourcesResponse(BibleReference currentBibleReference)
    {
        BibleResourcesFragment bibleResourcesFragment = BibleResourcesFragment.newInstance(currentBibleReference);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction bibleReaderFragmentTransaction = fragmentManager.beginTransaction();

        bibleReaderFragmentTransaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl, R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
        bibleReaderFragmentTransaction.replace(R.id.container, bibleResourcesFragment, "BIBLE_RESOURCES_FRAGMENT");
        bibleReaderFragmentTransaction.addToBackStack("BIBLE_RESOURCES_FRAGMENT");

        // commit() throws once the activity state has been saved. The fallback still applies the
        // change, but it is not kept if the activity is later restored from that saved state.
        try
        {
            bibleReaderFragmentTransaction.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bibleReaderFragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCheckOSInternetSettings()
    {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
    }

    /**
     * Clears the back stack, shows the reader at the given location and records an optional
     * snap-back. The options menu is then rebuilt so it can reflect the new snap-back state.
     */
    @Override
    public void onShowBibleLocation(BibleReference currentBibleReference, @Nullable SnapBack currentSnapBack)
    {
        AnalyticsHelper.sendEvent("Bible Reader Screen",
                "Navigate to Bible Verse",
                    currentBibleReference.toString(), 1);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Clears the whole fragment back stack.
        try
        {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued and
            // not run immediately, so it is applied before the reader change that follows.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        showBibleReaderLocation(currentBibleReference, false);

        // Only a non-null snap-back replaces the stored one and switches the action to RETURN.
        if (currentSnapBack != null)
        {
            mSnapBack = currentSnapBack;
            mSnapBackAction = Enums.SnapBackAction.RETURN;
        }

        invalidateOptionsMenu();
    }

    @Override
    public void onImagePressedInWebView(String imageURLString)
    {
        Intent intent = new Intent(this, ImageFullscreenActivity.class);
        intent.putExtra("com.garsabex.macarthurstudybible.IMAGE_URL_EXTRA", imageURLString);

        startActivity(intent);
    }

    /**
     * Keeps the menu title, an open notes screen and the header in step with the reader position.
     * The reference may be null. The notes screen is then left alone, but the title and header
     * calls still receive null.
     */
    @Override
    public void onCurrentLocationUpdated(BibleReference currentBibleReference)
    {
        if (mMainMenuFragment != null)
        {
            mMainMenuFragment.updateNowReadingTitle(currentBibleReference);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("MACARTHUR_NOTES_FRAGMENT");

        AppState appState = AppState.getInstance(this);
        User currentUser = appState.getCurrentUser();

        // Despite the name, this is true only for a logged-in paid user. Others never have their
        // notes screen moved.
        boolean isCurrentUserProfileUser = (currentUser != null) && (currentUser.isPaidUser());

        if ((fragment != null) && (fragment instanceof MacArthurNotesFragment) && (isCurrentUserProfileUser) && (currentBibleReference != null))
        {
            MacArthurNotesFragment macArthurNotesFragment = (MacArthurNotesFragment) fragment;
            // Passes only book and chapter, so the notes screen never receives the verse.
            macArthurNotesFragment.setBibleReference(new BibleReference(currentBibleReference.getBook(),
                    currentBibleReference.getChapter()));
        }

        setHeaderBookTitle(currentBibleReference);
    }

    /**
     * Replaces the whole back stack with a note detail screen. The one selected range is passed
     * both as the single-element range list and as the current range.
     */
    @Override
    public void onUserNoteClicked(BibleRange bibleRange, long userNoteID)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Clears the whole fragment back stack.
        try
        {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        NoteDetailFragment noteDetailFragment = NoteDetailFragment.newInstance(
                new BibleRange[] { bibleRange }, bibleRange, userNoteID);

        FragmentTransaction macArthurNotesFragmentTransaction = fragmentManager.beginTransaction();

        // Sets custom slide in/slide out animations.
        macArthurNotesFragmentTransaction.setCustomAnimations(
                R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl,
                R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);

        macArthurNotesFragmentTransaction.replace(R.id.container, noteDetailFragment, "NOTE_DETAIL_FRAGMENT");
        macArthurNotesFragmentTransaction.addToBackStack("NOTE_DETAIL_FRAGMENT");

        try
        {
            macArthurNotesFragmentTransaction.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            macArthurNotesFragmentTransaction.commitAllowingStateLoss();
        }
    }

    /*#################################################
                Settings Screen Callbacks
    ##################################################*/
    @Override
    public void onExistingPasswordValidated()
    {
        // The Handler is bound to the calling thread's looper. Showing the dialog 100 ms later
        // lets the current callback, and any dialog it belongs to, finish first.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                SettingsTextEntryDialogFragment settingsNewPasswordConfirmationDialogFragment = SettingsTextEntryDialogFragment.newInstance(
                        SettingsTextEntryDialogFragment.ChangePasswordDialogType.NEW_PASSWORD_CONFIRMATION, -1);

                FragmentManager fragmentManager = getSupportFragmentManager();

                FragmentTransaction settingsNewPasswordConfirmationDialogFragmentTransaction = fragmentManager.beginTransaction();
                settingsNewPasswordConfirmationDialogFragmentTransaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                // Adding the dialog to the back stack lets Back remove it like any other entry.
                settingsNewPasswordConfirmationDialogFragmentTransaction.addToBackStack("NEW_PASSWORD_CONFIRMATION_DIALOG_FRAGMENT");

                try
                {
                    settingsNewPasswordConfirmationDialogFragment.show(settingsNewPasswordConfirmationDialogFragmentTransaction,
                            "NEW_PASSWORD_CONFIRMATION_DIALOG_FRAGMENT");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Changes the password while the user is logged in. It shows a non-cancelable progress dialog
     * until the server answers, then saves the new password locally on success. Nothing happens
     * when no user is logged in.
     */
    @Override
    public void onChangePassword(String newPassword)
    {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                AppState appState = AppState.getInstance(MainActivity.this);
                User currentUser = appState.getCurrentUser();

                if ((appState.isCurrentUserLoggedIn()) && (currentUser != null))
                {
                    ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(null,
                            R.string.progress_alert_changing_password);

                    FragmentManager fragmentManager = getSupportFragmentManager();

                    FragmentTransaction progressDialogFragmentTransaction = fragmentManager.beginTransaction();
                    progressDialogFragmentTransaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                    // The progress dialog is pushed under this name so the completion listener can
                    // pop it by name. The inclusive pop also removes anything pushed above it.
                    progressDialogFragmentTransaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");

                    // The user cannot dismiss the dialog while the request is running. Only the
                    // completion listener removes it.
                    progressDialogFragment.setCancelable(false);

                    try
                    {
                        progressDialogFragment.show(progressDialogFragmentTransaction, "PROGRESS_DIALOG_FRAGMENT");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    // The new password travels in the request bundle and is read back from the
                    // listener's extras on success.
                    bundle.putString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA", newPassword);

                    if (mPutChangePasswordTask != null)
                    {
                        mPutChangePasswordTask.cancel(true);
                    }

                    // The server is sent the stored current password together with the new one, so
                    // the stored password must still be the old one at this point.
                    mPutChangePasswordTask = WebServiceAPI.putChangePassword(currentUser.getUsername(), currentUser.getPassword(), newPassword,
                            new RESTRequester.RESTRequestCompletionListener()
                            {
                                @Override
                                public void onRequestCompleted(RESTResult result, Bundle extras)
                                {
                                    // Cleared first so that a later request does not try to cancel
                                    // this finished task.
                                    mPutChangePasswordTask = null;

                                    try
                                    {
                                        FragmentManager fragmentManager = getSupportFragmentManager();
                                        fragmentManager.popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (result.isSuccessful())
                                    {
                                        AppState appState = AppState.getInstance(MainActivity.this);
                                        User currentUser = appState.getCurrentUser();

                                        // The stored password is replaced only after the server
                                        // accepts it. The next change then authenticates with the
                                        // new value.
                                        currentUser.setPassword(extras.getString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA"));
                                        appState.saveCurrentUserSettings(currentUser);

                                        MessageHelper.showNeutralMessage(MainActivity.this, R.string.password_changed_alert_title,
                                                R.string.password_changed_alert_description);
                                    }
                                    else
                                    {
                                        String message = getString(R.string.password_not_changed_alert_description);

                                        // A parseable server error replaces the generic text.
                                        // Otherwise the generic string resource is shown.
                                        WebServiceError err = WebServiceError.getError(result.getErrorData().getMessage());
                                        if (err != null)
                                        {
                                            message = err.getError();
                                        }

                                        // The analytics action comes from EXTRA_URL_STRING in the
                                        // extras. It is the empty string when extras are null or
                                        // the key is absent.
                                        String changeEmailURLString = (extras != null) ? extras.getString
                                                ("EXTRA_URL_STRING", "") : "";

                                        AnalyticsHelper.sendEvent("Settings Screen", changeEmailURLString,
                                                message, 1);

                                        MessageHelper.showNeutralMessage(MainActivity.this, getString(R.string.password_not_changed_alert_title),
                                                message);
                                    }
                                }
                            },
                            bundle);
                }
            }
        }, 100);
    }

    /**
     * The e-mail address is the username here. On success the stored username is replaced, and the
     * stored user is cleared once the confirmation dialog's OK is tapped.
     */
    @Override
    public void onChangeEmailAddress(String newEmailAddress)
    {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                AppState appState = AppState.getInstance(MainActivity.this);
                User currentUser = appState.getCurrentUser();

                if ((appState.isCurrentUserLoggedIn()) && (currentUser != null))
                {
                    ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(null,
                            R.string.progress_alert_changing_email);

                    FragmentManager fragmentManager = getSupportFragmentManager();

                    FragmentTransaction progressDialogFragmentTransaction = fragmentManager.beginTransaction();
                    progressDialogFragmentTransaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                    progressDialogFragmentTransaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");

                    progressDialogFragment.setCancelable(false);

                    try
                    {
                        progressDialogFragment.show(progressDialogFragmentTransaction, "PROGRESS_DIALOG_FRAGMENT");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("com.garsabex.macarthurstudybible.EMAIL_ADDRESS_EXTRA", newEmailAddress);

                    if (mPutChangeEmailTask != null)
                    {
                        mPutChangeEmailTask.cancel(true);
                    }

                    mPutChangeEmailTask = WebServiceAPI.putChangeEmailAddress(currentUser.getUsername(), newEmailAddress,
                            new RESTRequester.RESTRequestCompletionListener()
                            {
                                @Override
                                public void onRequestCompleted(RESTResult result, Bundle extras)
                                {
                                    mPutChangeEmailTask = null;

                                    try
                                    {
                                        FragmentManager fragmentManager = getSupportFragmentManager();
                                        fragmentManager.popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (result.isSuccessful())
                                    {
                                        AppState appState = AppState.getInstance(MainActivity.this);
                                        User currentUser = appState.getCurrentUser();

                                        // The new address is stored as the username, taken from
                                        // the extras and not from the method argument.
                                        currentUser.setUsername(extras.getString(
                                                "com.garsabex.macarthurstudybible.EMAIL_ADDRESS_EXTRA"));
                                        appState.saveCurrentUserSettings(currentUser);

                                        MessageHelper.showNeutralMessage(MainActivity.this, R.string.email_changed_alert_title,
                                                R.string.email_changed_alert_description, android.R.string.ok,
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        dialog.dismiss();

                                                        // Clearing waits for OK, so the success message is
                                                        // shown while the user is still stored. The settings
                                                        // widgets are refreshed afterwards to match the
                                                        // cleared state.
                                                        AppState.getInstance(MainActivity.this).clearCurrentUserSettings();

                                                        updateSettingsFragmentWidgets();
                                                    }
                                                });
                                    }
                                    else
                                    {
                                        String message = getString(R.string.email_not_changed_alert_description);

                                        WebServiceError err = WebServiceError.getError(result.getErrorData().getMessage());
                                        if (err != null)
                                        {
                                            message = err.getError();
                                        }

                                        // The raw server message takes priority for both analytics
                                        // and the dialog. The parsed or generic text is used only
                                        // when the raw message is null or blank.
                                        String errorMessage = result.getErrorData().getMessage();
                                        if ((errorMessage == null) || (errorMessage.trim().length() <= 0))
                                        {
                                            errorMessage = message;
                                        }

                                        String changeEmailURLString = (extras != null) ? extras.getString
                                                ("EXTRA_URL_STRING", "") : "";

                                        AnalyticsHelper.sendEvent("Settings Screen", changeEmailURLString,
                                                errorMessage, 1);

                                        MessageHelper.showNeutralMessage(MainActivity.this, getString(R.string.email_not_changed_alert_title),
                                                errorMessage);
                                    }
                                }
                            },
                            bundle);
                }
            }
        }, 100);
    }

    /**
     * Trims both names; null names are passed on as null. The progress dialog stays up through the
     * whole chain: the name change, the core profile read, the core name write and the verifying
     * read.
     */
    @Override
    public void onChangeNameAddress(final String newFirstName, final String newLastName)
    {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                final String normalizedFirstName = newFirstName == null ? null : newFirstName.trim();
                final String normalizedLastName = newLastName == null ? null : newLastName.trim();

                AppState appState = AppState.getInstance(MainActivity.this);
                User currentUser = appState.getCurrentUser();

                if ((appState.isCurrentUserLoggedIn()) && (currentUser != null))
                {
                    ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(null,
                            R.string.progress_alert_changing_name);

                    FragmentManager fragmentManager = getSupportFragmentManager();

                    FragmentTransaction progressDialogFragmentTransaction = fragmentManager.beginTransaction();
                    progressDialogFragmentTransaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                    progressDialogFragmentTransaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");

                    progressDialogFragment.setCancelable(false);

                    try
                    {
                        progressDialogFragment.show(progressDialogFragmentTransaction, "PROGRESS_DIALOG_FRAGMENT");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("com.garsabex.macarthurstudybible.FIRST_NAME_EXTRA", normalizedFirstName);
                    bundle.putString("com.garsabex.macarthurstudybible.LAST_NAME_EXTRA", normalizedLastName);

                    // Cancels any earlier name change and every step of its core chain, so a stale
                    // chain does not report over the new one.
                    if (mPutChangeNameTask != null)
                    {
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

                    mPutChangeNameTask = WebServiceAPI.putChangeName(currentUser.getUsername(),
                            normalizedFirstName, normalizedLastName,
                            new RESTRequester.RESTRequestCompletionListener()
                            {
                                @Override
                                public void onRequestCompleted(RESTResult result, Bundle extras)
                                {
                                    mPutChangeNameTask = null;

                                    // Success here only starts the core update. The local user is
                                    // not changed until verification passes.
                                    if (result.isSuccessful()) {
                                        syncCoreNameUpdate(extras);
                                    } else {
                                        showChangeNameFailure(result, extras);
                                    }
                                }
                            },
                            bundle);
                }
            }
        }, 100);
    }

    /**
     * Copies the new name to the core profile. It needs a core access token; without one it
     * reports failure with a null result. The original extras carry the names through every step
     * and are passed as the bundle of each later request.
     */
    private void syncCoreNameUpdate(final Bundle extras) {
        AppState appState = AppState.getInstance(MainActivity.this);
        User currentUser = appState.getCurrentUser();
        if (currentUser == null || TextUtils.isEmpty(currentUser.getCoreAccessToken())) {
            showChangeNameFailure(null, extras);
            return;
        }

        mGetCoreUserProfileTask = CoreServiceAPI.getUserProfile(currentUser,
                new RESTRequester.RESTRequestCompletionListener() {
                    @Override
                    public void onRequestCompleted(RESTResult result, Bundle requestExtras) {
                        mGetCoreUserProfileTask = null;
                        if (result == null || !result.isSuccessful()) {
                            showChangeNameFailure(result, requestExtras);
                            return;
                        }

                        CoreUserProfile coreUserProfile = CoreServiceAPI.parseUserProfile(
                                result.getSuccessData().getResponseData());
                        // A missing profile or a user id of zero or less ends the chain as a
                        // failure.
                        if (coreUserProfile == null || coreUserProfile.getUserId() <= 0) {
                            showChangeNameFailure(result, requestExtras);
                            return;
                        }

                        mPutCoreUserNameTask = CoreServiceAPI.putUserName(currentUser,
                                coreUserProfile.getUserId(),
                                extras.getString("com.garsabex.macarthurstudybible.FIRST_NAME_EXTRA"),
                                extras.getString("com.garsabex.macarthurstudybible.LAST_NAME_EXTRA"),
                                new RESTRequester.RESTRequestCompletionListener() {
                                    @Override
                                    public void onRequestCompleted(RESTResult result, Bundle putExtras) {
                                        mPutCoreUserNameTask = null;
                                        if (result == null || !result.isSuccessful()) {
                                            showChangeNameFailure(result, putExtras);
                                            return;
                                        }
                                        // Verification gets the original extras, not the write's
                                        // extras, so it compares against the trimmed names first
                                        // sent.
                                        verifyCoreNameUpdate(extras);
                                    }
                                },
                                extras);
                    }
                },
                extras);
    }

    /**
     * Reads the core profile again and succeeds only if both names match what was sent. The match
     * is exact and case-sensitive; TextUtils.equals treats two nulls as equal. So "Ann" sent and
     * "ann" returned counts as a failure.
     */
    private void verifyCoreNameUpdate(final Bundle extras) {
        final AppState appState = AppState.getInstance(MainActivity.this);
        User currentUser = appState.getCurrentUser();
        if (currentUser == null || TextUtils.isEmpty(currentUser.getCoreAccessToken())) {
            showChangeNameFailure(null, extras);
            return;
        }

        mVerifyCoreUserNameTask = CoreServiceAPI.getUserProfile(currentUser,
                new RESTRequester.RESTRequestCompletionListener() {
                    @Override
                    public void onRequestCompleted(RESTResult result, Bundle verifyExtras) {
                        mVerifyCoreUserNameTask = null;
                        if (result == null || !result.isSuccessful()) {
                            showChangeNameFailure(result, verifyExtras);
                            return;
                        }

                        CoreUserProfile coreUserProfile = CoreServiceAPI.parseUserProfile(
                                result.getSuccessData().getResponseData());
                        String firstName = extras.getString("com.garsabex.macarthurstudybible.FIRST_NAME_EXTRA");
                        String lastName = extras.getString("com.garsabex.macarthurstudybible.LAST_NAME_EXTRA");
                        if (coreUserProfile == null
                                || !TextUtils.equals(firstName, coreUserProfile.getFirstName())
                                || !TextUtils.equals(lastName, coreUserProfile.getLastName())) {
                            showChangeNameFailure(result, verifyExtras);
                            return;
                        }

                        // The progress dialog is popped before the success message appears.
                        // Failure paths leave this to showChangeNameFailure.
                        dismissChangeNameProgress();

                        // The current user is read again, since it may have changed or been
                        // cleared while the requests ran. The local copy is saved only if a user
                        // is still present.
                        User currentUser = appState.getCurrentUser();
                        if (currentUser != null) {
                            currentUser.setFirstName(firstName);
                            currentUser.setLastName(lastName);
                            appState.saveCurrentUserSettings(currentUser);
                        }

                        MessageHelper.showNeutralMessage(MainActivity.this, R.string.name_changed_alert_title,
                                R.string.name_changed_alert_description);
                        updateSettingsFragmentWidgets();
                    }
                },
                extras);
    }

    /**
     * Pops the progress dialog and anything above it. Exceptions from the pop are printed and
     * otherwise ignored.
     */
    private void dismissChangeNameProgress() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
