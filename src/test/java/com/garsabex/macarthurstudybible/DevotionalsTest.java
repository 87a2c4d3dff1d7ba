/*
 * Drives the app from the reader into the drawer's devotionals list, opens the first devotional's
 * items, reads one, shares it and goes back. It then checks that only the opened item's marker
 * changed. The helpers read rows by child index and tell markers apart by the drawable resource
 * each was created from.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The devotionals list from the drawer: the four devotionals, one's items with read markers, an item and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class DevotionalsTest {

    @Test
    public void listsDevotionalsOpensAnItemMarksItReadAndSharesIt() {
        MainActivity main = AppHost.skipToReader();
        AppHost.openDrawerItem(main, R.id.main_menu_devotional);
        RecyclerView devotionals = main.findViewById(R.id.recycler_view);
        // Joining the four titles with bars gives one assertion whose failure message shows the
        // whole order at once.
        assertEquals("Drawing Near|Daily Bible|Strength for Today|Daily Readings",
                rowText(devotionals, 0) + "|" + rowText(devotionals, 1) + "|" + rowText(devotionals, 2) + "|" + rowText(devotionals, 3));

        AppHost.tap(devotionals.getChildAt(0));
        // The items list is looked up again on each poll because it exists only after the tap has
        // replaced the screen.
        assertTrue(AppHost.waitFor(() -> items(main) != null && items(main).getChildCount() == 2, 10000));
        RecyclerView items = items(main);
        assertEquals("Grace in Small Letters", rowText(items, 0));
        assertEquals(R.drawable.devotional_unread, marker(items, 0));

        AppHost.tap(items.getChildAt(0));
        TextView title = main.findViewById(R.id.devotional_title_text_view);
        assertEquals("Grace in Small Letters", title.getText().toString());
        TextView body = main.findViewById(R.id.devotional_description_text_view);
        assertTrue(body.getText().toString().startsWith("Paul wrote a short letter to one man"));

        AppHost.tap(main.findViewById(R.id.main_header_share_button));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared address is the devotional's own page, drawing-near, and is not built from the
        // item's title.
        assertEquals("http://www.devotionals.example/resources/devotionals/drawing-near", send.getStringExtra(Intent.EXTRA_TEXT));

        main.getOnBackPressedDispatcher().onBackPressed();
        // After going back the items list is built anew, so the wait polls for a fresh list whose
        // first row now carries the read drawable.
        assertTrue(AppHost.waitFor(() -> items(main) != null && items(main).getChildCount() == 2
                && marker(items(main), 0) == R.drawable.devotional_read, 10000));
        // The second item was never opened, so its marker stays unread.
        assertEquals(R.drawable.devotional_unread, marker(items(main), 1));
    }

    private static RecyclerView items(MainActivity main) {
        return main.findViewById(R.id.devotion_recycler);
    }

    private static String rowText(RecyclerView list, int row) {
        // getChildAt counts laid-out children from the top, so row matches the adapter position
        // only while the list is unscrolled.
        View view = list.getChildAt(row);
        // The two lists use different row layouts, so the title view id depends on which list is
        // asked.
        TextView text = view.findViewById(list.getId() == R.id.devotion_recycler ? R.id.devotional_read_title : R.id.title_text_view);
        return text.getText().toString();
    }

    private static int marker(RecyclerView list, int row) {
        ImageView marker = list.getChildAt(row).findViewById(R.id.devotional_read_indicator);
        // The drawable's shadow records the resource id it was created from, so markers are
        // compared by resource and not by pixels.
        return shadowOf(marker.getDrawable()).getCreatedFromResId();
    }
}
