/*
 * Launches the app twice from its launcher and saves one PNG per screen it reaches. Each screen's
 * Activity comes from AppHost.next on the one before it, so the steps must run in this order. The
 * second launch depends on state the first run left behind when it tapped the skip button on the
 * login screen.
 */
package com.garsabex.macarthurstudybible;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command of the README: runs the app from its launcher under Robolectric, as a new
 * user, and writes a PNG of each screen it reaches under target/screens/. Not a test; run it with
 * {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        File screens = new File("target/screens");

        Activity splash = AppHost.launch();
        // The screenshot is taken before settling, so it captures the splash rather than whatever
        // replaces it.
        AppHost.screenshot(splash, new File(screens, "1-splash.png"));
        AppHost.settle(2100);

        Activity startup = AppHost.next(splash);
        AppHost.screenshot(startup, new File(screens, "2-login.png"));

        // Skipping here is what lets the later launch bypass the login screen.
        AppHost.tap(startup.findViewById(R.id.login_skip_for_now));
        AppHost.settle(500);
        Activity main = AppHost.next(startup);
        AppHost.settle(3000);
        // The 3000 ms settle comes before the screenshot, so the reader is captured after that
        // time rather than at its first frame.
        AppHost.screenshot(main, new File(screens, "3-reader.png"));

        // A later launch goes straight to the reader.
        Activity splashAgain = AppHost.launch();
        // The launch repeats the same splash delay as the first run before asking for the next
        // Activity.
        AppHost.settle(2100);
        Activity mainAgain = AppHost.next(splashAgain);
        AppHost.settle(3000);
        AppHost.screenshot(mainAgain, new File(screens, "4-reader-later-launch.png"));
    }
}
