/*
 * Covers access to John's Notes under a billing client whose owned purchase each test sets through
 * BillingClient.addOwnedPurchaseForTest. The @Before clears it, so a test starts unpaid unless it
 * adds SKU. An unpaid user gets the preview offer, one preview of the current chapter's notes,
 * then the purchase ad, and restore finds nothing. A paid user's notes follow the reader's chapter
 * and handle verse and introduction links, and a purchase no longer owned is dropped at the next
 * start. fragment waits for a tagged fragment and its view, and notes are read as the HTML last
 * loaded into the notes WebView.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.fragments.MacArthurNotesFragment;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The study notes from the John's Notes button: the purchase check, the preview, restore and a paid user's notes. */
@RunWith(RobolectricTestRunner.class)
public class StudyNotesTest {

    /**
     * The product id the billing test hook reports as owned when a test adds it.
     */
    private static final String SKU = "com.garsabex.macarthurstudybible.johns_notes";
    /**
     * The base a relative href resolves against, so tap hands the client BASE + href as a real
     * link would.
     */
    private static final String BASE = "file:///data/data/com.garsabex.macarthurstudybible/files/";

    @Before
    public void unpaid() {
        // null leaves no owned purchase, so each test starts unpaid.
        BillingClient.addOwnedPurchaseForTest(null);
    }

    @Test
    public void unpaidUserGetsOnePreviewThenThePurchaseScreenAndBuyingEndsUnpaid() {
        MainActivity main = AppHost.skipToReader();
        assertFalse(main.findViewById(R.id.main_johns_notes).isSelected());

        AppHost.tap(main.findViewById(R.id.main_johns_notes));
        // The first tap shows the preview offer, which names the reader's current chapter, Genesis
        // 1.
        Fragment preview = fragment(main, "MACARTHUR_NOTES_IAP_PREVIEW_FRAGMENT");
        TextView offer = preview.getView().findViewById(R.id.macarthur_notes_iap_preview_description);
        assertTrue(offer.getText().toString().contains("Genesis 1"));
        AppHost.tap(preview.getView().findViewById(R.id.macarthur_notes_iap_preview_button));
        WebView web = notesWebView(main);
        assertTrue(AppHost.waitFor(() -> html(web).contains("The Bible opens with God"), 5000));
        // The back button sits in the notes header, so it is found from the WebView's root view.
        AppHost.tap(web.getRootView().findViewById(R.id.macarthur_notes_header_back_button));
        assertTrue(AppHost.waitFor(() -> find(main, "MACARTHUR_NOTES_FRAGMENT") == null, 5000));

        // A second tap shows the purchase ad instead of the preview: the preview is offered once.
        AppHost.tap(main.findViewById(R.id.main_johns_notes));
        Fragment ad = fragment(main, "MACARTHUR_NOTES_IAP_AD_FRAGMENT");
        AppHost.tap(ad.getView().findViewById(R.id.macarthur_notes_iap_purchase_button));
        AppHost.settle(500);
        // Buying under the test client raises no error dialog, yet leaves the user unpaid and
        // opens no notes.
        assertFalse(dialogShown(main.getString(R.string.alert_iap_macarthur_notes_purchase_error)));
        assertFalse(user().isPaidUser());
        assertNull(find(main, "MACARTHUR_NOTES_FRAGMENT"));
    }

    @Test
    public void restoreFindsNothingForAnUnpaidUser() {
        MainActivity main = AppHost.skipToReader();
        AppHost.tap(main.findViewById(R.id.main_johns_notes));
        Fragment preview = fragment(main, "MACARTHUR_NOTES_IAP_PREVIEW_FRAGMENT");

        AppHost.tap(preview.getView().findViewById(R.id.macarthur_notes_iap_restore_purchase_label));
        String notFound = main.getString(R.string.alert_iap_macarthur_notes_restore_purchase_error);
        assertTrue(AppHost.waitFor(() -> dialogShown(notFound), 5000));
        assertFalse(user().isPaidUser());
        // A failed restore stores no receipt.
        assertNull(SettingsHelper.getString("SETTINGS_IAP_RECEIPT_KEY", null));
    }

    @Test
    public void paidUserReadsTheChaptersNotesFollowingTheReaderWithVerseAndIntroductionLinks() {
        BillingClient.addOwnedPurchaseForTest(SKU);
        MainActivity main = AppHost.skipToReader();
        // Paid status is set asynchronously after start, from the owned purchase.
        assertTrue(AppHost.waitFor(() -> user().isPaidUser(), 5000));

        AppHost.tap(main.findViewById(R.id.main_johns_notes));
        WebView web = notesWebView(main);
        assertTrue(AppHost.waitFor(() -> html(web).contains("The Bible opens with God"), 5000));
        // Scrolling the reader to John 1 replaces the shown notes with John's.
        scrollReaderTo(main, "John", 1);
        assertTrue(AppHost.waitFor(() -> html(web).contains("The opening words recall"), 5000));

        // A verse link goes to the reader, and the snap-back returns to the notes.
        tap(web, "01001001");
        assertTrue(AppHost.waitFor(() -> find(main, "MACARTHUR_NOTES_FRAGMENT") == null
                && AppHost.readerText(main).startsWith("Genesis 1"), 5000));
        AppHost.tap(main.findViewById(R.id.main_snap_back_layout));
        // After the snap-back the notes fragment is shown anew, so its WebView is fetched again;
        // it must still hold John's notes.
        WebView back = notesWebView(main);
        assertTrue(AppHost.waitFor(() -> html(back).contains("The opening words recall"), 5000));

        // An introduction link with an anchor loads that introduction into the same notes view.
        tap(back, "john-introduction#author");
        assertTrue(AppHost.waitFor(() -> html(back).contains("the disciple whom Jesus loved"), 5000));
    }

    @Test
    public void aPurchaseNoLongerOwnedIsDroppedOnTheNextStart() {
        BillingClient.addOwnedPurchaseForTest(SKU);
        AppHost.skipToReader();
        assertTrue(AppHost.waitFor(() -> user().isPaidUser(), 5000));

        // The owned purchase is withdrawn before relaunch, so the start-up check must clear paid
        // status.
        BillingClient.addOwnedPurchaseForTest(null);
        Activity splash = AppHost.launch();
        AppHost.settle(2100);
        assertTrue(AppHost.next(splash) instanceof MainActivity);
        assertTrue(AppHost.waitFor(() -> !user().isPaidUser(), 5000));
    }

    @Test
    public void previewNotesNeitherOpenTheIntroductionNorFollowTheReader() {
        MainActivity main = AppHost.skipToReader();
        AppHost.tap(main.findViewById(R.id.main_johns_notes));
        AppHost.tap(fragment(main, "MACARTHUR_NOTES_IAP_PREVIEW_FRAGMENT").getView()
                .findViewById(R.id.macarthur_notes_iap_preview_button));
        WebView web = notesWebView(main);
        assertTrue(AppHost.waitFor(() -> html(web).contains("The Bible opens with God"), 5000));

        scrollReaderTo(main, "John", 1);
        AppHost.settle(1000);
        // Preview notes stay on Genesis while the reader moves to John.
        assertFalse(html(web).contains("The opening words recall"));

        // In the preview an introduction link opens the purchase ad, not a notes fragment.
        tap(web, "genesis-introduction");
        fragment(main, "MACARTHUR_NOTES_IAP_AD_FRAGMENT");
        assertNull(find(main, "MACARTHUR_NOTES_FRAGMENT"));
    }

    @Test
    public void verseDetailOffersTheNotesToAnUnpaidUser() {
        MainActivity main = AppHost.skipToReader();
        AppHost.pressVerse(main, "01001001", false);

        View detail = fragment(main, "VERSE_DETAIL_FRAGMENT").getView();
        // The verse detail's rows bind after it opens, so the notes row is waited for before the
        // tap.
        assertTrue(AppHost.waitFor(() -> detail.findViewById(R.id.list_item_get_macarthur_notes_sub_title) != null, 5000));
        AppHost.tap(detail.findViewById(R.id.list_item_get_macarthur_notes_sub_title));
        fragment(main, "MACARTHUR_NOTES_IAP_PREVIEW_FRAGMENT");
    }

    private static User user() {
        return AppState.getInstance(null).getCurrentUser();
    }

    private static Fragment find(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Fragment fragment(MainActivity main, String tag) {
        // The tag is the assertion message, so a timeout names the missing fragment; its view must
        // exist too, because callers use getView at once.
        assertTrue(tag, AppHost.waitFor(() -> find(main, tag) != null && find(main, tag).getView() != null, 5000));
        return find(main, tag);
    }

    /** Scrolls the reader's list to the chapter and lets the scroll settle, as a fling would. */
    private static void scrollReaderTo(MainActivity main, String book, int chapter) {
        RecyclerView list = main.findViewById(R.id.bible_reader_list);
        // The list position that the current Bible formatter gives for the chapter's reference.
        int index = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter())
                .getIndexFromBibleReference(new BibleReference(book, chapter));
        list.smoothScrollToPosition(index);
        AppHost.settle(1000);
    }

    private static WebView notesWebView(MainActivity main) {
        MacArthurNotesFragment notes = (MacArthurNotesFragment) fragment(main, "MACARTHUR_NOTES_FRAGMENT");
        return notes.getView().findViewById(R.id.macarthur_notes_web_view);
    }

    private static String html(WebView web) {
        // Before anything is loaded this returns "", so contains checks give false rather than
        // throw.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** What a tap on a link with the given href does: the WebView hands the resolved URL to its client. */
    private static void tap(WebView web, String href) {
        // The link must be in the page, so a tap on an href the page lacks fails.
        assertTrue(html(web).contains("href=\"" + href + "\""));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + href);
        AppHost.settle(300);
    }

    private static boolean dialogShown(String message) {
        // getShownDialogs also returns dialogs since dismissed, so only one still showing with the
        // exact message counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return true;
            }
        }
        return false;
    }
}
