/*
 * Checks both launch paths. The first launch goes from the splash to StartupActivity with its
 * login button, and "skip for now" leads to MainActivity. The second launch goes from the splash
 * straight to MainActivity, whose reader shows the opening of Genesis. settle(2100) gives the
 * splash 2.1 s before the next started activity is read.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start from the launcher: a new user reaches the login screen, a user who skipped it the reader. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserGoesToLoginAndAfterSkipTheNextLaunchShowsTheChapter() {
        Activity splash = AppHost.launch();
        AppHost.settle(2100);
        Activity startup = AppHost.next(splash);
        assertTrue(startup instanceof StartupActivity);
        assertNotNull(startup.findViewById(R.id.login_button));

        AppHost.tap(startup.findViewById(R.id.login_skip_for_now));
        AppHost.settle(500);
        assertTrue(AppHost.next(startup) instanceof MainActivity);

        // The skip from the first launch is kept, so this launch bypasses StartupActivity.
        Activity splashAgain = AppHost.launch();
        AppHost.settle(2100);
        Activity main = AppHost.next(splashAgain);
        assertTrue(main instanceof MainActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.readerText(main).contains("In the beginning"), 10000));
    }
}
