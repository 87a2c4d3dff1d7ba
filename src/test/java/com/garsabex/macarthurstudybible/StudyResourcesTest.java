/*
 * Drives the study resources screens as a user would, with a purchase stub set before each test to
 * decide whether the drawer's resources item is enabled. The paid test walks from the category
 * list to the resource list and then to the detail page, looking up each fragment by tag once its
 * view exists. Links in the detail WebView are "tapped" by passing the href, made absolute with
 * BASE, to the WebView's client, after first checking that the loaded HTML contains that href. An
 * image link must open the full-screen viewer at the file's own size, and a verse link must open
 * the reader with a snap-back to the same page.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garsabex.macarthurstudybible.models.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The study resources library from the drawer: closed to an unpaid user; a paid user's categories, pages, links and images. */
@RunWith(RobolectricTestRunner.class)
public class StudyResourcesTest {

    /**
     * tap adds this prefix to a relative href, building the absolute URL a WebView would hand its
     * client for that link.
     */
    private static final String BASE = "file:///data/data/com.garsabex.macarthurstudybible/files/";

    @Before
    public void unpaid() {
        // Every test starts from a null purchase, so a test that needs a paid user must add its
        // purchase before skipToReader starts the app.
        BillingClient.addOwnedPurchaseForTest(null);
    }

    @Test
    public void drawerStudyResourcesItemIsDisabledForAnUnpaidUser() {
        MainActivity main = AppHost.skipToReader();
        // Opening the drawer comes first, because the resources item is checked inside it.
        AppHost.tap(main.findViewById(R.id.main_header_menu_button));
        assertFalse(main.findViewById(R.id.main_menu_resources).isEnabled());
    }

    @Test
    public void paidUserBrowsesTheCategoriesToAMapFollowsItsLinksAndOpensItsImage() {
        BillingClient.addOwnedPurchaseForTest("com.garsabex.macarthurstudybible.johns_notes");
        MainActivity main = AppHost.skipToReader();
        // Paid status is not set at once after launch, so the test polls for up to five seconds
        // before it expects the drawer item to be enabled.
        assertTrue(AppHost.waitFor(() -> AppState.getInstance(null).getCurrentUser().isPaidUser(), 5000));
        assertTrue(main.findViewById(R.id.main_menu_resources).isEnabled());
        AppHost.openDrawerItem(main, R.id.main_menu_resources);

        tapRow(fragment(main, "STUDY_RESOURCE_CATEGORY_LIST_FRAGMENT"), "Articles");
        // The test only needs the article to be listed: row throws AssertionError when no attached
        // row has this title.
        row(fragment(main, "STUDY_RESOURCE_LIST_FRAGMENT"), "How to Use the Study Notes");
        // Back returns to the category list; the pause lets the fragment change finish before the
        // next lookup by tag.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppHost.settle(500);
        tapRow(fragment(main, "STUDY_RESOURCE_CATEGORY_LIST_FRAGMENT"), "Maps");
        tapRow(fragment(main, "STUDY_RESOURCE_LIST_FRAGMENT"), "Galilee in the Time of Jesus");
        WebView web = fragment(main, "STUDY_RESOURCE_DETAIL_FRAGMENT").getView().findViewById(R.id.macarthur_notes_web_view);
        assertTrue(html(web).contains("Cana, Nazareth and Capernaum"));

        // The image, copied from the assets to the app's files at start-up, is shown full screen.
        tap(web, "images/big/map-galilee.png");
        Activity viewer = AppHost.next(main);
        assertTrue(viewer instanceof ImageFullscreenActivity);
        SubsamplingScaleImageView image = viewer.findViewById(R.id.image_view);
        assertTrue(AppHost.waitFor(image::isReady, 5000));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode fills only outWidth and outHeight and allocates
        // no bitmap.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(main.getFilesDir(), "images/big/map-galilee.png").getPath(), bounds);
        // The sizes are compared as "WxH" strings, so a failure prints both; equality shows the
        // viewer loaded the same file the app copied to its files directory.
        assertEquals(bounds.outWidth + "x" + bounds.outHeight, image.getSWidth() + "x" + image.getSHeight());
        AppHost.tap(viewer.findViewById(R.id.close_image_view));
        // The close button must finish the viewer; the later taps go back to the same detail
        // WebView.
        assertTrue(viewer.isFinishing());

        // A resource link switches the page; a verse link goes to the reader with a snap-back.
        tap(web, "john-introduction#setting");
        assertTrue(html(web).contains("Much of the action takes place in Galilee"));
        // This href is an eight-digit verse reference for John 1:1, which is why the reader's text
        // must then start with "John 1".
        tap(web, "43001001");
        assertTrue(AppHost.waitFor(() -> AppHost.readerText(main).startsWith("John 1"), 5000));
        AppHost.tap(main.findViewById(R.id.main_snap_back_layout));
        // The WebView is fetched again rather than reusing web, and after the snap-back it must
        // still hold the setting section, not the map page.
        WebView back = fragment(main, "STUDY_RESOURCE_DETAIL_FRAGMENT").getView().findViewById(R.id.macarthur_notes_web_view);
        assertTrue(html(back).contains("Much of the action takes place in Galilee"));
    }

    private static Fragment fragment(MainActivity main, String tag) {
        // The wait covers both the fragment and its view, because callers call getView() straight
        // away; the tag doubles as the failure message.
        assertTrue(tag, AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null, 5000));
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A finger's tap on the row with the given title, as drawn on screen. */
    private static void tapRow(Fragment list, String title) {
        // The first pause lets the list bind its rows; the second lets the fragment change that
        // the tap starts complete.
        AppHost.settle(300);
        AppHost.tap(row(list, title));
        AppHost.settle(500);
    }

    private static View row(Fragment list, String title) {
        // Only rows attached as children are searched, so a title scrolled out of view counts as
        // missing.
        ViewGroup rows = list.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.title_text_view);
            if (text != null && title.contentEquals(text.getText())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String html(WebView web) {
        // Robolectric records the last loadDataWithBaseURL call; before any page loads this
        // returns an empty string, so contains checks fail instead of throwing.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** What a tap on a link with the given href does: the WebView hands the resolved URL to its client. */
    private static void tap(WebView web, String href) {
        // The href must appear verbatim and double-quoted in the page, so tapping a link the page
        // lacks fails here.
        assertTrue(html(web).contains("href=\"" + href + "\""));
        // Calling the client's shouldOverrideUrlLoading directly runs the app's own link handling
        // without any real WebView navigation.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + href);
        AppHost.settle(300);
    }
}
