package com.garsabex.macarthurstudybible;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garsabex.macarthurstudybible.adapters.BibleVersionListAdapter;
import com.garsabex.macarthurstudybible.adapters.VerseSummaryListAdapter;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.fragments.BibleResourcesFragment;
import com.garsabex.macarthurstudybible.fragments.MainMenuFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceFragment;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements
        MainMenuFragment.MainMenuCallback,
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

    private static final String TAG = "MainActivity";

    private RESTRequester.RESTRequestTask mPostArchiveIAPTask;
    private BillingClient mBillingClient;
    private SkuDetails mMacArthurNotesSkuDetails;
    private String mMacArthurNotesPrice;
    private String mPendingPurchaseProductId;

    private RESTRequester.RESTRequestCompletionListener mSyncUserPassageCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        @Override
        public void onRequestCompleted(RESTResult result, Bundle bundle) {
            if (!result.isSuccessful()) {
                WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                String requestErrorMessage = error != null ? error.getError() : getString(R.string.alert_general_error_message);

                String url = (bundle != null) ? bundle.getString("EXTRA_URL_STRING", "") : "";
                AnalyticsHelper.sendEvent("App Toolbar", url, requestErrorMessage, 1L);
            }

            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("BIBLE_READER_FRAGMENT");
            if (fragment != null && fragment instanceof BibleReaderFragment) {
                BibleReaderFragment bibleReaderFragment = (BibleReaderFragment) fragment;
                bibleReaderFragment.notifyDataSetChanged();
            }
        }
    };

    private RESTRequester.RESTRequestCompletionListener mPostReceiptCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        @Override
        public void onRequestCompleted(RESTResult result, Bundle bundle) {
            mPostArchiveIAPTask = null;
            iapPromptAccountCreation();
        }
    };

    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchaseMatchesProduct(purchase, "com.garsabex.macarthurstudybible.johns_notes")) {
                        mPendingPurchaseProductId = null;
                        updateMacArthurNotesPurchaseState(purchase);
                        acknowledgePurchaseIfNeeded(purchase);
                        postInAppPurchase(purchase.getOriginalJson(), true);
                        return;
                    }
                }

                mPendingPurchaseProductId = null;
                MessageHelper.showNeutralMessage(MainActivity.this, R.string.alert_iap_macarthur_notes_purchase_error);
            }
            else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                mPendingPurchaseProductId = null;
            }
            else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                mPendingPurchaseProductId = null;
                processPurchaseRestore("com.garsabex.macarthurstudybible.johns_notes", true);
            }
            else {
                mPendingPurchaseProductId = null;
                MessageHelper.showNeutralMessage(MainActivity.this, R.string.alert_iap_macarthur_notes_purchase_error);
            }
        }
    };

    private boolean isBillingClientReady() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    private void startBillingConnection() {
        if (isBillingClientReady()) {
            onBillingClientReady();
            return;
        }

        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(this)
                    .setListener(mPurchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Toast.makeText(MainActivity.this, "Unable to connect to Google Play Billing", Toast.LENGTH_LONG).show();
                    return;
                }

                onBillingClientReady();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Google Play Billing service disconnected.");
            }
        });
    }

    private void onBillingClientReady() {
        queryMacArthurNotesSkuDetails();
        refreshMacArthurNotesPurchaseState();

        User currentUser = AppState.getInstance(this).getCurrentUser();
        if (currentUser != null && currentUser.isLoggedIn() && !currentUser.isIAPReceiptSent()) {
            processPurchaseRestore("com.garsabex.macarthurstudybible.johns_notes", false);
        }
    }

    private void queryMacArthurNotesSkuDetails() {
        if (!isBillingClientReady()) {
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add("com.garsabex.macarthurstudybible.johns_notes");

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType("inapp")
                .setSkusList(skuList)
                .build();

        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    return;
                }

                Iterator<SkuDetails> iterator = skuDetailsList.iterator();
                while (iterator.hasNext()) {
                    SkuDetails skuDetails = iterator.next();
                    if (TextUtils.equals("com.garsabex.macarthurstudybible.johns_notes", skuDetails.getSku())) {
                        mMacArthurNotesSkuDetails = skuDetails;
                        mMacArthurNotesPrice = skuDetails.getPrice();
                        break;
                    }
                }
            }
        });
    }

    private void refreshMacArthurNotesPurchaseState() {
        if (!isBillingClientReady()) {
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                Purchase macArthurNotesPurchase = findPurchase(purchaseList, "com.garsabex.macarthurstudybible.johns_notes");
                updateMacArthurNotesPurchaseState(macArthurNotesPurchase);

                if (macArthurNotesPurchase != null) {
                    acknowledgePurchaseIfNeeded(macArthurNotesPurchase);
                }
            }
        });
    }

    private Purchase findPurchase(List<Purchase> purchases, String productId) {
        if (purchases == null) {
            return null;
        }

        for (Purchase purchase : purchases) {
            if (purchaseMatchesProduct(purchase, productId)) {
                return purchase;
            }
        }

        return null;
    }

    private boolean purchaseMatchesProduct(Purchase purchase, String productId) {
        if (purchase == null || TextUtils.isEmpty(productId)) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            return TextUtils.equals(productId, json.optString("productId"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Fall back to a plain text search when the receipt isn't valid JSON
            return purchase.getOriginalJson() != null && purchase.getOriginalJson().contains(productId);
        }
    }

    private void updateMacArthurNotesPurchaseState(Purchase purchase) {
        boolean isPurchased = purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;

        AppState appState = AppState.getInstance(this);
        User currentUser = appState.getCurrentUser();
        if (currentUser != null) {
            currentUser.setGooglePaidUser(isPurchased);
            appState.saveCurrentUserSettings(currentUser);
            invalidateOptionsMenu();
        }

        SettingsHelper.setString("SETTINGS_IAP_RECEIPT_KEY", isPurchased && purchase != null ? purchase.getOriginalJson() : null);
    }

    private void acknowledgePurchaseIfNeeded(Purchase purchase) {
        if (!isBillingClientReady() || purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
            return;
        }

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Unable to acknowledge purchase: " + billingResult.getDebugMessage());
                }
            }
        });
    }

}
