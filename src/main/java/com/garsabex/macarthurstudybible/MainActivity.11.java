package com.garsabex.macarthurstudybible;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.garsabex.macarthurstudybible.adapters.BibleVersionListAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.fragments.BibleActionFragment;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.fragments.DailyDevotionalFragment;
import com.garsabex.macarthurstudybible.fragments.MainMenuFragment;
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
import com.garsabex.macarthurstudybible.models.BibleVersion;
import com.garsabex.macarthurstudybible.models.Devotional;
import com.garsabex.macarthurstudybible.models.StudyResource;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;
import java.util.List;

/**
 * Hosts the app's fragments and receives the callbacks from menus, the reader, resources, settings
 * dialogs, billing and feeds. It reacts mostly through fragment transactions and alerts.
 */
public class MainActivity extends BaseFragmentActivity
        implements MainMenuFragment.MainMenuCallback,
        ToolbarListener, BibleResourcesFragment.OnFragmentInteractionListener,
        BibleReaderNavigationListener,
        BibleReaderFragment.BibleReaderListener, VerseSummaryListAdapter.VerseSummaryListListener,
        StudyResourceFragment.OnFragmentInteractionListener, SettingsTextEntryDialogFragment.SettingsTextEntryDialogListener,
        InAppPurchaseListener, StudyResourceListener, BibleVersionListAdapter.BibleVersionListAdapterListener,
        OnFeedLoadListener {

    /**
     * mPendingPurchaseProductId is non-null while a billing flow is launched for that product and
     * blocks both purchase and restore.
     */
    private BillingClient mBillingClient;
    private SkuDetails mMacArthurNotesSkuDetails;
    private String mPendingPurchaseProductId;

    /**
     * Safe to call with a null result or bundle. The default message is kept unless the error data
     * parses to a known WebServiceError.
     */
    private void showChangeNameFailure(RESTResult result, Bundle bundle) {
        dismissChangeNameProgress();
        String errorString = getString(R.string.name_not_changed_alert_description);

        if (result != null && result.getErrorData() != null) {
            WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
            if (error != null) {
                errorString = error.getError();
            }
        }

        // Log event.
        String urlPath = "";
        if (bundle != null) {
            // An empty path is logged when the bundle lacks the URL.
            urlPath = bundle.getString("EXTRA_URL_STRING", "");
        }
        AnalyticsHelper.sendEvent("Settings Screen", urlPath, errorString, 1L);

        MessageHelper.showNeutralMessage(this, getString(R.string.name_not_changed_alert_title), errorString);
    }
    @Override
    public void showSettingsTextEntryDialogFragment(final SettingsTextEntryDialogFragment.ChangePasswordDialogType type, final int titleId, final String fragmentTag) {
        // The dialog is built inside the delayed runnable, so each call creates a new instance 100
        // ms later on the handler's thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final SettingsTextEntryDialogFragment fragment = SettingsTextEntryDialogFragment.newInstance(type, titleId);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                transaction.addToBackStack(fragmentTag);
                // show can throw once the activity state is saved. The exception is only printed
                // and the dialog is not shown.
                try {
                    fragment.show(transaction, fragmentTag);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 100);
    }

    @Override
    public void onResetPassword(String username) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Show loading view.
                ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(null, R.string.progress_alert_sending_email);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                transaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
                // The progress dialog cannot be dismissed by the user. It goes away only when the
                // completion listener pops the back stack by this same tag.
                fragment.setCancelable(false);
                try {
                    fragment.show(transaction, "PROGRESS_DIALOG_FRAGMENT");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The username travels with the request. The completion listener reads the URL
                // from its own bundle for logging, and that bundle may be null.
                Bundle bundle = new Bundle();
                bundle.putString("com.garsabex.macarthurstudybible.USERNAME_EXTRA", username);
                WebServiceAPI.putResetPassword(username, new RESTRequester.RESTRequestCompletionListener() {
                    @Override
                    public void onRequestCompleted(RESTResult result, Bundle source) {
                        try {
                            // The tag must match the one passed to addToBackStack above, or the
                            // progress dialog stays on screen.
                            getSupportFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (result.isSuccessful()) {
                            MessageHelper.showNeutralMessage(MainActivity.this, R.string.reset_password_alert_title, R.string.password_reset_successful_alert_description);
                        } else {
                            String errorString;
                            WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                            if (error != null) {
                                errorString = error.getError();
                            } else {
                                errorString = getString(R.string.password_reset_unsuccessful_alert_description);
                            }

                            // Log event.
                            String urlPath = "";
                            if (source != null) {
                                urlPath = source.getString("EXTRA_URL_STRING", "");
                            }
                            AnalyticsHelper.sendEvent("Reset Password Dialog", urlPath, errorString, 1L);

                            MessageHelper.showNeutralMessage(MainActivity.this, getString(R.string.password_reset_unsuccessful_alert_title), errorString);
                        }
                    }
                }, bundle);
            }
        }, 100);
    }

    @Override
    public void startPurchaseMacArthurNotes() {
        processPurchase("com.garsabex.macarthurstudybible.johns_notes");
    }

    @Override
    public void startRestorePurchase() {
        // Restores always alert the user from this entry point.
        processPurchaseRestore("com.garsabex.macarthurstudybible.johns_notes", true);
    }

    @Override
    public void startPreviewMacArthurNotes(BibleReference reference) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            // The top back stack entry is popped before the notes are shown. A failed pop is
            // printed and the notes still open.
            fragmentManager.popBackStack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        showMacArthurNotesFragment(reference, null, null, 0);
    }

    @Override
    public void processPurchase(final String productId) {
        // Make sure we're not in the middle of some other purchase.
        if (mPendingPurchaseProductId != null) {
            return;
        }
        // The connection is started here, but this call still fails and the user has to retry once
        // it is ready.
        if (!isBillingClientReady()) {
            startBillingConnection();
            MessageHelper.showNeutralMessage(MainActivity.this, R.string.alert_iap_macarthur_notes_purchase_error);
            return;
        }
        // Cached details must exist and describe this exact product. If not, a query is started
        // and the user sees an error, so the purchase only proceeds on a later tap.
        if (mMacArthurNotesSkuDetails == null || !TextUtils.equals(mMacArthurNotesSkuDetails.getSku(), productId)) {
            queryMacArthurNotesSkuDetails();
            MessageHelper.showNeutralMessage(MainActivity.this, R.string.alert_iap_macarthur_notes_purchase_error);
            return;
        }
        // Set before launching so a second tap, or a restore, returns early while the flow is
        // open. After a successful launch the id stays set, and both purchase and restore keep
        // returning early until it is cleared.
        mPendingPurchaseProductId = productId;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(mMacArthurNotesSkuDetails)
                .build();
        BillingResult launchResult = mBillingClient.launchBillingFlow(this, flowParams);
        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Cleared before the restore call below, because processPurchaseRestore returns at
            // once while a product id is pending.
            mPendingPurchaseProductId = null;
            // The store already holds this product, so the purchase is recovered through a restore
            // with the user alerted instead of being reported as an error.
            if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                processPurchaseRestore(productId, true);
            } else if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                MessageHelper.showNeutralMessage(MainActivity.this, R.string.alert_iap_macarthur_notes_purchase_error);
            }
        }
    }

    @Override
    public void processPurchaseRestore(final String productId, final boolean alertUser) {
        // Make sure we're not in the middle of some other purchase.
        if (mPendingPurchaseProductId != null) {
            return;
        }
        if (!isBillingClientReady()) {
            startBillingConnection();
            if (alertUser) {
                MessageHelper.showNeutralMessage(MainActivity.this, R.string.alert_iap_macarthur_notes_restore_purchase_error);
            }
            return;
        }
        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // Asynchronous; the result arrives in the listener, not before this method returns.
        mBillingClient.queryPurchasesAsync(queryParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (alertUser) {
                        showPurchaseRestoreError();
                    }
                    return;
                }
                Purchase purchase = findPurchase(purchases, productId);
                // A missing purchase, or one not yet PURCHASED (for example still pending), clears
                // the stored entitlement before any alert.
                if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    updateMacArthurNotesPurchaseState(null);
                    if (alertUser) {
                        showPurchaseRestoreError();
                    }
                    return;
                }
                // The entitlement is stored first, then acknowledged, then posted, all from the
                // billing callback.
                updateMacArthurNotesPurchaseState(purchase);
                acknowledgePurchaseIfNeeded(purchase);
                postInAppPurchase(purchase.getOriginalJson(), alertUser);
            }
        });
    }

    @Override
    public void onShowStudyResource(StudyResource studyResource, String resourceUrl, int resourceType) {
        StudyResourceFragment fragment = StudyResourceFragment.newInstance(studyResource, resourceUrl, resourceType);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
        transaction.replace(R.id.main_master_layout, fragment, "STUDY_RESOURCE_DETAIL_FRAGMENT");
        transaction.addToBackStack("STUDY_RESOURCE_DETAIL_FRAGMENT");
        try {
            // commit throws after onSaveInstanceState. The fallback still applies the change, but
            // it may be lost if the activity is later restored.
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onInstallBibleVersionClicked(final BibleVersion bibleVersion) {
        MessageHelper.showYNMessage(this, "", getString(R.string.bible_version_download_required_desc), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The versions list is popped, including its own entry, so back from the action
                // screen skips the list. The lookup avoids a pop when the list is not present.
                if (getSupportFragmentManager().findFragmentByTag("BIBLE_VERSIONS_FRAGMENT") != null) {
                    getSupportFragmentManager().popBackStack("BIBLE_VERSIONS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                BibleActionFragment fragment = BibleActionFragment.newInstance(0, bibleVersion);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
                transaction.replace(R.id.main_master_layout, fragment, "BIBLE_ACTION_FRAGMENT");
                transaction.addToBackStack("BIBLE_ACTION_FRAGMENT");
                try {
                    transaction.commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    transaction.commitAllowingStateLoss();
                }
            }
        }, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onInstallBibleVersionLongClicked(final BibleVersion bibleVersion) {
        // The title is passed twice because the message formats it in two places.
        MessageHelper.showYNMessage(this, "", getString(R.string.bible_version_download_redo, bibleVersion.getTitle(), bibleVersion.getTitle()), getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getSupportFragmentManager().findFragmentByTag("BIBLE_VERSIONS_FRAGMENT") != null) {
                    getSupportFragmentManager().popBackStack("BIBLE_VERSIONS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                BibleActionFragment fragment = BibleActionFragment.newInstance(3, bibleVersion);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
                transaction.replace(R.id.main_master_layout, fragment, "BIBLE_ACTION_FRAGMENT");
                transaction.addToBackStack("BIBLE_ACTION_FRAGMENT");
                try {
                    transaction.commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    transaction.commitAllowingStateLoss();
                }
            }
        }, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onUpdateBibleVersionClicked(final BibleVersion bibleVersion) {
        MessageHelper.showYNMessage(this, "", getString(R.string.bible_version_update_required_desc), getString(R.string.bible_version_update_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getSupportFragmentManager().findFragmentByTag("BIBLE_VERSIONS_FRAGMENT") != null) {
                    getSupportFragmentManager().popBackStack("BIBLE_VERSIONS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                BibleActionFragment fragment = BibleActionFragment.newInstance(1, bibleVersion);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
                transaction.replace(R.id.main_master_layout, fragment, "BIBLE_ACTION_FRAGMENT");
                transaction.addToBackStack("BIBLE_ACTION_FRAGMENT");
                try {
                    transaction.commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    transaction.commitAllowingStateLoss();
                }
            }
        }, getString(R.string.bible_version_not_now_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining the update still opens the version, with the same action code used by
                // onSelectBibleVersionClicked.
                if (getSupportFragmentManager().findFragmentByTag("BIBLE_VERSIONS_FRAGMENT") != null) {
                    getSupportFragmentManager().popBackStack("BIBLE_VERSIONS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                BibleActionFragment fragment = BibleActionFragment.newInstance(2, bibleVersion);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
                transaction.replace(R.id.main_master_layout, fragment, "BIBLE_ACTION_FRAGMENT");
                transaction.addToBackStack("BIBLE_ACTION_FRAGMENT");
                try {
                    transaction.commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onSelectBibleVersionClicked(BibleVersion bibleVersion) {
        // A null version is ignored and nothing is shown.
        if (bibleVersion != null) {
            if (getSupportFragmentManager().findFragmentByTag("BIBLE_VERSIONS_FRAGMENT") != null) {
                getSupportFragmentManager().popBackStack("BIBLE_VERSIONS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            BibleActionFragment fragment = BibleActionFragment.newInstance(2, bibleVersion);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.anim_slide_enter_btt, R.anim.anim_slide_exit_btt, R.anim.anim_slide_enter_ttb, R.anim.anim_slide_exit_ttb);
            transaction.replace(R.id.main_master_layout, fragment, "BIBLE_ACTION_FRAGMENT");
            transaction.addToBackStack("BIBLE_ACTION_FRAGMENT");
            try {
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onLoadSuccessful(Devotional devotional) {
        // The progress dialog is removed before the devotional is shown. Any failure in the pop is
        // only printed.
        try {
            getSupportFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DailyDevotionalFragment fragment = DailyDevotionalFragment.newInstance(devotional);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl, R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
        // This replaces R.id.container, not R.id.main_master_layout as the other detail screens
        // do.
        transaction.replace(R.id.container, fragment, "DEVOTIONAL_FRAGMENT");
        transaction.addToBackStack("DEVOTIONAL_FRAGMENT");
        try {
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onLoadUnsuccessful(String Url) {
        try {
            getSupportFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Log event
        String description = getString(R.string.alert_devotional_error);
        // The failed URL is logged as the event action with a generic description. No server error
        // is parsed here.
        AnalyticsHelper.sendEvent("Main Menu Screen", Url, description, 1L);

        MessageHelper.showNeutralMessage(this, description);
    }

    @Override
    public void onVerseSummaryClicked(BibleRange range) {

    }

    @Override
    public void onSeeMoreListItemClicked(String listTitle) {

    }

    private enum ToolbarScrollState {
        OFF_SCREEN,
        ON_SCREEN
    }
}
