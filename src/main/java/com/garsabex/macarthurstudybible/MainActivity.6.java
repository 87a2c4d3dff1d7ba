package com.garsabex.macarthurstudybible;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.garsabex.macarthurstudybible.adapters.BibleVersionListAdapter;
import com.garsabex.macarthurstudybible.adapters.ResourceDetailAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.fragments.MacArthurNotesFragment;
import com.garsabex.macarthurstudybible.fragments.MacArthurNotesIapAdFragment;
import com.garsabex.macarthurstudybible.fragments.MacArthurNotesIapPreviewFragment;
import com.garsabex.macarthurstudybible.fragments.MainMenuFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceListFragment;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.helpers.GsonHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.garsabex.macarthurstudybible.managers.StudyResourceManager;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.Devotional;
import com.garsabex.macarthurstudybible.models.PostInAppPurchaseResult;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;

import java.util.ArrayList;

public class MainActivity extends BaseFragmentActivity
                          implements MainMenuFragment.MainMenuCallback,
                                     ToolbarListener,
                                     BibleResourcesFragment.OnFragmentInteractionListener,
                                     BibleReaderNavigationListener,
                                     BibleReaderFragment.BibleReaderListener,
                                     VerseSummaryListAdapter.VerseSummaryListListener,
                                     StudyResourceFragment.OnFragmentInteractionListener,
                                     SettingsTextEntryDialogFragment.SettingsTextEntryDialogListener,
                                     InAppPurchaseListener,
                                     StudyResourceListener,
                                     BibleVersionListAdapter.BibleVersionListAdapterListener,
                                     OnFeedLoadListener {

    //region Class Members
    private LinearLayout mFooterMasterLayout;

    private FrameLayout mFragmentContainerLayout;

    private RelativeLayout mHeaderCenterLayout;

    private RelativeLayout mHeaderNarrationLayout;

    private EditText mHeaderSearchEditText;

    private Toolbar mHeaderToolbar;

    private int mJohnsNotesBaseBottomMargin;

    private ImageButton mJohnsNotesButton;

    private String mMacArthurNotesPrice;

    private MediaPlayerManager mMediaPlayerManager;

    private String mPendingPurchaseProductId;

    private TextView mSubHeaderLabel;

    private int mSystemBarBottomInset;

    private int mSystemBarTopInset;

    private int mToolbarBaseHeight;

    /**
     * The full toolbar counts as visible until a scroll offset changes it.
     */
    private Enums.HeaderToolbarScrollOffset mCurrentVisibleToolbar = Enums.HeaderToolbarScrollOffset.TOOLBAR;

    /**
     * Created with the activity, this handler posts to the thread that constructs the activity.
     */
    private Handler mMessageHandler = new Handler();
    //endregion Class Members


    //region Event Listeners
    private RESTRequester.RESTRequestCompletionListener mPostReceiptCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        @Override
        public void onRequestCompleted(RESTResult result, Bundle userData) {
            // Cleared before prompting so a later postInAppPurchase does not cancel a task that
            // has already finished. The archive result is not checked: success and failure both
            // lead to the account-creation prompt.
            mPostArchiveIAPTask = null;
            iapPromptAccountCreation();
        }
    };
    //endregion Event Listeners


    //region Private Methods
    private void updateToolbarForInsets() {
        if (mHeaderToolbar != null) {
            ViewGroup.LayoutParams params = mHeaderToolbar.getLayoutParams();
            // The toolbar grows by the top inset and pads its content down by the same amount, so
            // the usable bar keeps its base height. Example: base 56 px plus inset 24 px gives 80
            // px with 24 px top padding.
            final int desiredHeight = mToolbarBaseHeight + mSystemBarTopInset;
            // Layout params and padding are reset only when they differ, so repeated inset
            // callbacks do not keep requesting layout.
            if (params.height != desiredHeight) {
                params.height = desiredHeight;
                mHeaderToolbar.setLayoutParams(params);
            }
            if (mHeaderToolbar.getPaddingTop() != mSystemBarTopInset) {
                mHeaderToolbar.setPadding(mHeaderToolbar.getPaddingLeft(),
                                          mSystemBarTopInset,
                                          mHeaderToolbar.getPaddingRight(),
                                          mHeaderToolbar.getPaddingBottom());
            }
        }
    }

    /**
     * Extra top padding needed while the narration header is visible.
     */
    private int getAdditionalFragmentTopPadding() {
        // The narration header adds one sub-toolbar height only while it is VISIBLE; when hidden
        // or not yet bound it adds nothing.
        if ((mHeaderNarrationLayout != null) && (mHeaderNarrationLayout.getVisibility() == View.VISIBLE)) {
            return getResources().getDimensionPixelSize(R.dimen.global_sub_toolbar_height);
        }

        return 0;
    }

    /**
     * Adds padding so fragment content isn't hidden behind the system bars and narration header.
     */
    private void updateFragmentContainerPadding() {
        // Does nothing until the container view is bound.
        if (mFragmentContainerLayout == null) {
            return;
        }

        // Example: a 24 px status bar plus a visible narration header of 40 px gives 64 px of top
        // padding. With the header hidden it is 24 px.
        int topPadding = mSystemBarTopInset + getAdditionalFragmentTopPadding();
        mFragmentContainerLayout.setPadding(0,
                                            topPadding,
                                            0,
                                            mSystemBarBottomInset);
    }

    private void updateFooterInsets() {
        if (mFooterMasterLayout != null) {
            mFooterMasterLayout.setPadding(mFooterMasterLayout.getPaddingLeft(),
                                           mFooterMasterLayout.getPaddingTop(),
                                           mFooterMasterLayout.getPaddingRight(),
                                           mSystemBarBottomInset);
        }

        if (mJohnsNotesButton != null) {
            ViewGroup.LayoutParams layoutParams = mJohnsNotesButton.getLayoutParams();
            // The margin is adjusted only for margin-capable layout params; any other type is left
            // untouched.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // Example: base margin 16 px plus a 48 px navigation bar gives a 64 px bottom
                // margin.
                int desiredBottom = mJohnsNotesBaseBottomMargin + mSystemBarBottomInset;
                if (marginParams.bottomMargin != desiredBottom) {
                    marginParams.bottomMargin = desiredBottom;
                    mJohnsNotesButton.setLayoutParams(marginParams);
                }
            }
        }
    }

    private int getJohnsNotesHeight() {
        // There is no null check on the button. Before the button is laid out its height is 0, so
        // the result is then only the two margins.
        return mJohnsNotesButton.getHeight() + mJohnsNotesBaseBottomMargin + mSystemBarBottomInset;
    }

    private void setHeaderBookTitle(final BibleReference currentLocation) {
        if (mSubHeaderLabel != null) {
            // The text is set through the label's message queue, so this may be called off the UI
            // thread. A null location clears the label.
            mSubHeaderLabel.post(new Runnable() {
                @Override
                public void run() {
                    mSubHeaderLabel.setText((currentLocation != null) ? currentLocation.getChapterTitle() : "");
                }
            });
        }
    }

    private void hideSearchEditText() {
        // The keyboard is closed while the field is still visible, and the text is cleared after
        // it is hidden.
        GeneralHelper.closeKeyboard(mHeaderSearchEditText);
        mHeaderSearchEditText.setVisibility(View.GONE);
        mHeaderCenterLayout.setVisibility(View.VISIBLE);
        mHeaderSearchEditText.setText("");
    }

    public Enums.HeaderToolbarScrollOffset getCurrentVisibleToolbar() {
        return mCurrentVisibleToolbar;
    }

    private BibleReference getCurrentBibleReaderLocation() {
        // Returns null when no reader fragment is attached under this tag.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
        if ((fragment != null) && (fragment instanceof BibleReaderFragment)) {
            return  ((BibleReaderFragment)fragment).getCurrentLocation();
        }

        return null;
    }

    private boolean isBibleReaderNarrationEnabled() {
        // Narration counts as enabled only with a manager, a current reference and a non-zero
        // narration state.
        return ((mMediaPlayerManager != null) &&
                (mMediaPlayerManager.getCurrentBibleReference() != null) &&
                (mMediaPlayerManager.getNarrationState() != 0));
    }

    private void updateSettingsFragmentWidgets() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");
        // Refreshes settings widgets only while a SettingsFragment is attached under this tag.
        if ((fragment != null) && (fragment instanceof SettingsFragment)) {
            ((SettingsFragment)fragment).updateScreenWidgets();
        }
    }

    /**
     * A null reference shows nothing; only the options menu is invalidated.
     */
    public void showMacArthurNotesFragment(BibleReference reference, String selectedText, String verseEntity, int babelNumber) {
        invalidateOptionsMenu();

        if (reference != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
            if ((fragment != null) && (fragment instanceof BibleReaderFragment)) {
                ((BibleReaderFragment)fragment).setSelectedRange(null);
            }

            // The note is opened for book and chapter only; the verse detail travels in
            // selectedText, verseEntity and babelNumber.
            fragment = MacArthurNotesFragment.newInstance(new BibleReference(reference.getBook(), reference.getChapter()),
                                                          selectedText,
                                                          verseEntity,
                                                          babelNumber);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
            // This replaces main_master_layout rather than container, so the notes cover the whole
            // main layout.
            transaction.replace(R.id.main_master_layout, fragment, "MACARTHUR_NOTES_FRAGMENT");
            transaction.addToBackStack("MACARTHUR_NOTES_FRAGMENT");

            try {
                transaction.commit();
            }
            catch(Exception exception) {
                exception.printStackTrace();
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Narration is stopped and the reader selection cleared before either purchase screen is
     * pushed.
     */
    public void showMacArthurNotesIapFragment(BibleReference reference) {
        Fragment fragment;

        // stop Narration if enabled
        disableNarration();
        fragment = getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
        if ((fragment != null) && (fragment instanceof BibleReaderFragment)) {
            ((BibleReaderFragment)fragment).setSelectedRange(null);
        }

        // The flag is not set here. Until it is set elsewhere, this path always shows the preview,
        // and the return keeps the ad screen from being pushed on top of it.
        if (!SettingsHelper.getBoolean("SETTINGS_USER_MACARTHUR_NOTES_PREVIEW_VIEWED_KEY", false)) {
            fragment = MacArthurNotesIapPreviewFragment.newInstance(mMacArthurNotesPrice, reference);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
            transaction.replace(R.id.container, fragment, "MACARTHUR_NOTES_IAP_PREVIEW_FRAGMENT");
            transaction.addToBackStack("MACARTHUR_NOTES_IAP_PREVIEW_FRAGMENT");

            try {
                transaction.commit();
            }
            catch(Exception exception) {
                exception.printStackTrace();
                transaction.commitAllowingStateLoss();
            }

            return;
        }

        fragment = MacArthurNotesIapAdFragment.newInstance(mMacArthurNotesPrice);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
        transaction.replace(R.id.container, fragment, "MACARTHUR_NOTES_IAP_AD_FRAGMENT");
        transaction.addToBackStack("MACARTHUR_NOTES_IAP_AD_FRAGMENT");

        try {
            transaction.commit();
        }
        catch(Exception exception) {
            exception.printStackTrace();
            transaction.commitAllowingStateLoss();
        }
    }

    private void showStudyResources() {
        // A null list is passed for the study-resources category, while the introductions list is
        // filled from StudyResourceManager.
        Fragment fragment = StudyResourceListFragment.newInstance(null, Enums.StudyResourceCategories.STUDY_RESOURCES);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl, R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
        transaction.replace(R.id.container, fragment, "STUDY_RESOURCE_CATEGORY_LIST_FRAGMENT");
        transaction.addToBackStack("STUDY_RESOURCE_CATEGORY_LIST_FRAGMENT");

        try {
            transaction.commit();
        }
        catch(Exception exception) {
            exception.printStackTrace();
            transaction.commitAllowingStateLoss();
        }
    }

    private void showBookIntroductions() {
        Fragment fragment = StudyResourceListFragment.newInstance(StudyResourceManager.getInstance().getStudyResourceListItems(Enums.StudyResourceCategories.INTRODUCTIONS),
                                                                  Enums.StudyResourceCategories.INTRODUCTIONS);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl, R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
        transaction.replace(R.id.container, fragment, "STUDY_RESOURCE_LIST_FRAGMENT");
        transaction.addToBackStack("STUDY_RESOURCE_LIST_FRAGMENT");

        try {
            transaction.commit();
        }
        catch(Exception exception) {
            exception.printStackTrace();
            transaction.commitAllowingStateLoss();
        }
    }

    private void showDevotionals() {
        // Ids 0 to 3 follow the order the items are added to the list.
        Devotional drawingNearDevotional = new Devotional(0, getString(R.string.devotional_drawing_near), getString(R.string.url_devotional_drawing_near));
        Devotional dailyBibleDevotional = new Devotional(1, getString(R.string.devotional_daily_bible), getString(R.string.url_devotional_daily_bible));
        Devotional strengthForTodayDevotional = new Devotional(2, getString(R.string.devotional_strength_for_today), getString(R.string.url_devotional_strength_for_today));
        Devotional dailyOneDevotional = new Devotional(3, getString(R.string.devotional_daily_readings_one), getString(R.string.url_devotional_daily_readings_one));

        ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> devotionalList = new ArrayList<>();
        devotionalList.add(new ResourceDetailAdapter.DevotionalListItem(drawingNearDevotional));
        devotionalList.add(new ResourceDetailAdapter.DevotionalListItem(dailyBibleDevotional));
        devotionalList.add(new ResourceDetailAdapter.DevotionalListItem(strengthForTodayDevotional));
        devotionalList.add(new ResourceDetailAdapter.DevotionalListItem(dailyOneDevotional));

        // Devotionals reuse the INTRODUCTIONS category and the same tag as book introductions, so
        // a lookup by that tag finds either one.
        Fragment fragment = StudyResourceListFragment.newInstance(devotionalList, Enums.StudyResourceCategories.INTRODUCTIONS);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl, R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
        transaction.replace(R.id.container, fragment, "STUDY_RESOURCE_LIST_FRAGMENT");
        transaction.addToBackStack("STUDY_RESOURCE_LIST_FRAGMENT");

        try {
            transaction.commit();
        }
        catch(Exception exception) {
            exception.printStackTrace();
            transaction.commitAllowingStateLoss();
        }
    }
    //endregion Private Methods


    //region Web Service Methods
    private RESTRequester.RESTRequestTask mPostArchiveIAPTask;

    private RESTRequester.RESTRequestTask mPostIAPTask;

    /**
     * Logged-in users have the receipt posted against their username. Otherwise a non-empty
     * receipt is saved and archived, and an empty or null receipt goes straight to the
     * account-creation prompt.
     */
    private void postInAppPurchase(final String receipt, final boolean alertUser) {
        User currentUser = AppState.getInstance(this).getCurrentUser();
        if ((currentUser != null) && currentUser.isLoggedIn()) {
            // Any request still in flight is cancelled first, so only one completion listener
            // updates the user at a time.
            if (mPostIAPTask != null) {
                mPostIAPTask.cancel(true);
            }

            mPostIAPTask = WebServiceAPI.postInAppPurchase(currentUser.getUsername(), receipt, new RESTRequester.RESTRequestCompletionListener() {
                @Override
                public void onRequestCompleted(RESTResult result, Bundle userData) {
                    mPostIAPTask = null;

                    if (result.isSuccessful()) {
                        PostInAppPurchaseResult purchaseResult = GsonHelper.getObject(PostInAppPurchaseResult.class, result.getSuccessData().getResponseData());

                        boolean isPaidUser = ((purchaseResult != null) && purchaseResult.getIsPaidUser());

                        AppState appState = AppState.getInstance(MainActivity.this);

                        // The user is read again on completion because the login state can change
                        // while the request runs. The paid flag is written only for a
                        // still-logged-in user, but the receipt-sent flag is saved either way.
                        User currentUser = appState.getCurrentUser();
                        if (currentUser != null) {
                            if (currentUser.isLoggedIn()) {
                                currentUser.setGTYPaidUser(isPaidUser);
                            }
                            currentUser.setIAPReceiptSent(true);
                            appState.saveCurrentUserSettings(currentUser);

                            invalidateOptionsMenu();

                            // A paid result with alertUser set pops the whole back stack, closing
                            // every stacked screen including the purchase screens.
                            if (isPaidUser && alertUser) {
                                try {
                                    // popBackStackImmediate throws once the activity state has
                                    // been saved; the pop is then skipped and only logged.
                                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }
                                catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }

                        return;
                    }

                    // The server's error text is used when it can be parsed, otherwise the generic
                    // error string. userData may be null, so the analytics label falls back to an
                    // empty string.
                    WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                    String message = ((error != null) ? error.getError() : getString(R.string.alert_general_error_message));

                    AnalyticsHelper.sendEvent("MacArthur Notes In App Purchase OS Interaction Screen", (userData != null) ? userData.getString("EXTRA_URL_STRING", "") : "", message, 1L);

                    if (alertUser) {
                        MessageHelper.showNeutralMessage(MainActivity.this, message);
                    }
                }
            }, null);

            return;
        }

        if (!TextUtils.isEmpty(receipt)) {
            // The receipt is stored before the archive request starts, so it stays in settings
            // even if that request fails.
            SettingsHelper.setString("SETTINGS_IAP_RECEIPT_KEY", receipt);

            if (mPostArchiveIAPTask != null) {
                mPostArchiveIAPTask.cancel(true);
            }

            mPostArchiveIAPTask = WebServiceAPI.postArchiveInAppPurchase(receipt,
                                                                         mPostReceiptCompletionListener,
                                                                         null);
            return;
        }

        iapPromptAccountCreation();
    }

    private void showPurchaseRestoreError() {
        // Pending callbacks are removed first so repeated failures leave only one queued alert.
        // Posting shows the dialog after the current callback returns.
        mPendingPurchaseProductId = null;
        mMessageHandler.removeCallbacksAndMessages(null);
        mMessageHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageHelper.showNeutralMessage(MainActivity.this, R.string.alert_iap_macarthur_notes_restore_purchase_error);
            }
        });
    }

    private void iapPromptAccountCreation() {
        // Any exception while building the dialog is printed and the prompt is skipped.
        try {
            MessageHelper.showYNMessage(MainActivity.this,
                                        R.string.alert_iap_create_account_title,
                                        R.string.alert_iap_create_account_description,
                                        android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both buttons empty the back stack. OK then opens
                                        // StartupActivity on the create-account screen.
                                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                        Intent intent = new Intent(MainActivity.this, StartupActivity.class);
                                        intent.putExtra("EXTRA_DEFAULT_FRAGMENT_TAG", "CREATE_ACCOUNT_FIRST_FRAGMENT");
                                        startActivity(intent);
                                    }
                                },
                                    R.string.alert_iap_create_account_not_now_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                            dialog.dismiss();
                                        }
                                    }
            );
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    //endregion Web Service Methods

    private void processURI(String scheme, String uriString) {
        if (uriString != null) {
            // Every slash is removed, not just leading ones: "a/b/" becomes "ab". A null string
            // passes through, and an unrecognised scheme does nothing.
            uriString = uriString.replace("/", "");
        }

        if (TextUtils.equals(scheme, "bible")) {
            processBibleVerseURI(uriString);
        }
        else if (TextUtils.equals(scheme, "sermon")) {
            processSermonURI(uriString);
        }
        else if (TextUtils.equals(scheme, "devotional")) {
            processDevotionalURI(uriString);
        }
        else if (TextUtils.equals(scheme, "dynamic")) {
            processPushContentURI(uriString);
        }
    }
}
