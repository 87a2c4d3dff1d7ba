/*
 * Everything runs on the test thread, and the main looper moves forward only when these helpers
 * call idle or idleFor. That is why each interaction ends with settle and each wait polls the
 * looper in short steps. Started activities do not run on their own: next takes the queued intent
 * from the shadow and builds that activity through start, which first registers the bound services
 * again. Gestures are real MotionEvent sequences sent to the root view with looper time passing
 * between them, so views react as they would to a finger. Account helpers talk to the server over
 * HTTP directly.
 */
package com.garsabex.macarthurstudybible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.biblereader.service.BookParserService;
import com.garsabex.macarthurstudybible.biblereader.service.BookPickerService;
import com.garsabex.macarthurstudybible.biblereader.text.BibleTextSpan;
import com.garsabex.macarthurstudybible.models.AppState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, shared by the start (AppStart) and the
 * tests: it registers the app's bound services where bindService needs them, starts the activities
 * the app asks for, lets the main looper and the background tasks run, and draws screens into PNGs.
 * It creates nothing that the app itself creates.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Android creates a bound service on bindService; Robolectric needs it registered. Call again
     * after the selected Bible changes, as Android would create the services anew on the next bind.
     */
    public static void registerServices() {
        Application app = RuntimeEnvironment.getApplication();
        register(app, BookPickerService.class);
        register(app, BookParserService.class);
    }

    private static void register(Application app, Class<? extends android.app.Service> serviceClass) {
        // setupService builds the service and runs its create step once. The binder from onBind is
        // what the shadow hands back to later bindService calls that match the intent.
        android.app.Service service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Android creates the bound reader services anew on the next bind after the selected Bible changes. */
    private static final SharedPreferences.OnSharedPreferenceChangeListener REBIND = (preferences, key) -> {
        // Only the selected-Bible key re-registers the services, so other preference writes leave
        // the existing binders in place.
        if ("SETTINGS_SELECTED_BIBLE_KEY".equals(key)) {
            registerServices();
        }
    };

    /** Starts the launcher activity as the launcher would. */
    public static Activity launch() {
        // SharedPreferences holds change listeners weakly, so keeping the listener in a static
        // field stops it from being collected. Registering the same instance on every launch adds
        // it only once.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.garsabex.macarthur.PREFERENCES", 0)
                .registerOnSharedPreferenceChangeListener(REBIND);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        return start(intent);
    }

    /** From the launcher as a new user: login screen, "Skip for now", then the reader (MainActivity). */
    public static MainActivity skipToReader() {
        Activity splash = launch();
        // Gives the splash activity time to start the login activity.
        settle(2100);
        Activity startup = next(splash);
        tap(startup.findViewById(R.id.login_skip_for_now));
        settle(500);
        MainActivity main = (MainActivity) next(startup);
        // The result is ignored, so the reader is returned after 10 seconds even if no chapter
        // text has appeared.
        waitFor(() -> readerText(main).length() > 0, 10000);
        return main;
    }

    /** Creates, starts and resumes the activity that the intent names, then lets it settle. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // Only explicit intents work here, because getComponent must name a class.
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
            // The services read the selected Bible, which the launcher activity stores before any
            // activity binds them.
            registerServices();
            // Runs the full lifecycle up to visible, so the views are measured and laid out and
            // taps can find their positions.
            controller.create().start().postCreate(null).resume().visible();
            settle(300);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the next activity that the given one started; null when it started none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent is taken off the queue, so each call moves on to the following start and
        // builds a new activity instance.
        return intent == null ? null : start(intent);
    }

    /** Runs the main looper for the given time, letting background tasks finish on the way. */
    public static void settle(long millis) {
        // Each round advances the looper's clock by 50 ms and sleeps 5 ms of real time, so
        // background threads can progress and post their results. For example, settle(300) runs
        // six rounds and then runs whatever is still due.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is in real time, while each poll also advances the looper's clock by 20 ms,
        // so delayed posts keep firing during the wait.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the app's background tasks have been idle for half a second. */
    public static boolean waitForBackgroundTasks(long timeoutMillis) {
        // Only the shared AsyncTask pool is watched, and work on other executors is not waited
        // for.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A one-element array, because the lambda cannot assign a local variable.
        long[] idleSince = {0};
        return waitFor(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            // Goes back to 0 whenever the pool is busy, and otherwise keeps the time of the first
            // idle poll. For example, idle from 1000 ms makes the check pass at 1500, but a task
            // at 1200 resets the count.
            idleSince[0] = !idle ? 0 : idleSince[0] == 0 ? System.currentTimeMillis() : idleSince[0];
            return idle && System.currentTimeMillis() - idleSince[0] >= 500;
        }, timeoutMillis);
    }

    /** From the launcher: login screen, sign in, then the reader once the sync holds the core session. */
    public static MainActivity signIn(String email, String password) {
        Activity splash = launch();
        settle(2100);
        Activity startup = next(splash);
        ((TextView) startup.findViewById(R.id.login_email_edit_text)).setText(email);
        ((TextView) startup.findViewById(R.id.login_password_edit_text)).setText(password);
        tap(startup.findViewById(R.id.login_button));
        waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null, 20000);
        MainActivity main = (MainActivity) next(startup);
        // The reader starts before the token arrives, so this waits up to 20 seconds for it and
        // ignores the result.
        waitFor(() -> AppState.getInstance(main).getCurrentUser().getCoreAccessToken() != null, 20000);
        return main;
    }

    /** Registers a new account on the local server, as another device would; returns its email. */
    public static String newAccount(String password) throws IOException {
        String email = "u" + System.nanoTime() + "@test.example";
        // The email and password go into the JSON unescaped, so they must not hold quotes or
        // backslashes.
        server("POST", "https://app.service.example/api/Account/Register", null, "{\"Email\":\"" + email + "\",\"Password\":\""
                + password + "\",\"ConfirmPassword\":\"" + password + "\",\"FirstName\":\"Ann\",\"LastName\":\"Lee\"}");
        return email;
    }

    /** One request to the local server (bearer token optional); returns the body, failing on an error code. */
    public static String server(String method, String url, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the response code sends the request. Any status of 300 or above, redirects
        // included, becomes an IOException that carries the method, URL and code.
        if (connection.getResponseCode() >= 300) {
            throw new IOException(method + " " + url + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The text of the reader's chapter rows that are laid out now. */
    public static String readerText(Activity activity) {
        StringBuilder text = new StringBuilder();
        ViewGroup list = activity.findViewById(R.id.bible_reader_list);
        // A missing list gives empty text instead of failing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Rows without the chapter text view are skipped.
            TextView chapter = list.getChildAt(i).findViewById(R.id.list_item_bible_chapter_text_view);
            if (chapter != null) {
                text.append(chapter.getText()).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * A finger's tap, or long press, on the start of a verse in the reader. The reader is first
     * dragged, as a finger would, until the verse is in the middle of the screen or goes no further.
     */
    public static void pressVerse(Activity activity, String crosswayReference, boolean longPress) {
        RecyclerView list = activity.findViewById(R.id.bible_reader_list);
        float height = list.getHeight();
        int scrolled = -1;
        // Tries at most 40 rounds of looking for the verse and dragging, then fails with an
        // AssertionError.
        for (int i = 0; i < 40; i++) {
            TextView chapter = chapterWith(activity, crosswayReference);
            // While the verse is not laid out, the default drag moves the content up by 40% of the
            // list height, toward later rows.
            float dy = -0.4f * height;
            if (chapter != null) {
                Layout layout = chapter.getLayout();
                // The offset of 2 places the touch a little way into the verse instead of on its
                // first edge.
                int offset = verseStart(chapter, crosswayReference) + 2;
                int line = layout.getLineForOffset(offset);
                float x = layout.getPrimaryHorizontal(offset) + chapter.getTotalPaddingLeft() + 1;
                float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + chapter.getTotalPaddingTop();
                // Adds the row's top, the text view's top within its parent and the line's middle
                // to get y in the list's coordinates.
                float yInList = ((View) chapter.getParent()).getTop() + chapter.getTop() + y;
                // Presses when the line sits between 30% and 60% of the list height, or when the
                // last drag left the scroll offset unchanged, meaning the list goes no further.
                // For example, with a height of 1000, a yInList of 450 is pressed.
                if (yInList > 0.3f * height && yInList < 0.6f * height || list.computeVerticalScrollOffset() == scrolled) {
                    // A tap takes 60 ms with no rest, while a long press does not move and rests
                    // 700 ms before lifting.
                    touch(chapter, x, y, 0, 0, longPress ? 0 : 60, longPress ? 700 : 0);
                    return;
                }
                // Aims to bring the line to 45% of the height, clamped to 40% either way. For
                // example, with a height of 1000 and a yInList of 1200, 450 − 1200 = −750 is
                // clamped to −400.
                dy = Math.max(-0.4f * height, Math.min(0.4f * height, 0.45f * height - yInList));
            }
            scrolled = list.computeVerticalScrollOffset();
            // Upward drags start at 80% of the height so the finger has room to move, and every
            // drag rests 150 ms before lifting.
            touch(list, list.getWidth() / 2f, dy < 0 ? 0.8f * height : 0.35f * height, 0, dy, 400, 150);
        }
        throw new AssertionError("verse not reached: " + crosswayReference);
    }

    /** The reader's chapter text view that holds the verse; null when none laid out holds it. */
    public static TextView chapterWith(Activity activity, String crosswayReference) {
        ViewGroup list = activity.findViewById(R.id.bible_reader_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView chapter = list.getChildAt(i).findViewById(R.id.list_item_bible_chapter_text_view);
            if (chapter != null && verseStart(chapter, crosswayReference) >= 0) {
                return chapter;
            }
        }
        return null;
    }

    /** Where the verse starts in the chapter's text; -1 when the chapter does not hold it. */
    public static int verseStart(TextView chapter, String crosswayReference) {
        // Expects the chapter text to be Spanned. The first span with an equal reference wins.
        Spanned text = (Spanned) chapter.getText();
        for (BibleTextSpan span : text.getSpans(0, text.length(), BibleTextSpan.class)) {
            if (crosswayReference.equals(span.getCrosswayReference())) {
                return text.getSpanStart(span);
            }
        }
        return -1;
    }

    /** The first view of the given class in the tree under root, depth first; null when none. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked before its children.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger's tap on the middle of the view, sent through its window. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A view that sticks out above or below the window is scrolled into place first, and touch
        // reads its position again afterward.
        if (at[1] < 0 || at[1] + view.getHeight() > view.getRootView().getHeight()) {
            scrollTo(view);
        }
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 0, 0, 60, 0);
    }

    /** A finger's pull down from the top of the list, as to refresh it. */
    public static void pull(View list) {
        // Starts 10% of the way down and drags 60% of the height downward, resting before lifting.
        touch(list, list.getWidth() / 2f, list.getHeight() * 0.1f, 0, list.getHeight() * 0.6f, 600, 150);
    }

    /** The header's "Menu", then a finger's tap on the drawer item. */
    public static void openDrawerItem(Activity main, int itemId) {
        tap(main.findViewById(R.id.main_header_menu_button));
        tap(main.findViewById(itemId));
        settle(1000);
    }

    /** A finger's long press on the middle of the view, sent through its window. */
    public static void longPress(View view) {
        // The finger stays put and rests 700 ms, longer than the platform's default long-press
        // timeout of 500 ms.
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 0, 0, 0, 700);
    }

    /** Drags the view's scrolling parent, as a finger would, until the view is in the middle of the window. */
    public static void scrollTo(View view) {
        View scroller = view;
        // Walks up the parents to the first one that can scroll in either direction, and returns
        // without dragging if none can.
        do {
            if (!(scroller.getParent() instanceof View)) {
                return;
            }
            scroller = (View) scroller.getParent();
        } while (!scroller.canScrollVertically(1) && !scroller.canScrollVertically(-1));
        int height = view.getRootView().getHeight();
        for (int i = 0; i < 10; i++) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // Positive when the view's middle is above the window's middle, which makes the drag
            // go downward.
            float dy = height / 2f - (at[1] + view.getHeight() / 2f);
            // Within a quarter of the window height of the middle counts as reached. There are at
            // most 10 drags, each clamped to a third of the height.
            if (Math.abs(dy) < height / 4f) {
                return;
            }
            dy = Math.max(-height / 3f, Math.min(height / 3f, dy));
            touch(scroller, scroller.getWidth() / 2f, scroller.getHeight() / 2f, 0, dy, 400, 150);
        }
    }

    /**
     * A finger put on the view at (x, y) in the view's own coordinates, moved by (dx, dy) over the
     * given time, rested for restMillis and lifted. The events go through the view's window, so they
     * land on whatever is drawn on top at that point, with the clock running between them.
     */
    public static void touch(View view, float x, float y, float dx, float dy, long millis, long restMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        float startX = at[0] + x;
        float startY = at[1] + y;
        long down = SystemClock.uptimeMillis();
        // Every event shares the same down time, and each later event takes the looper's current
        // uptime.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, startX, startY, 0));
        for (int step = 1; step <= 10; step++) {
            // Movement time is split into tenths by integer division. For example, 400 ms gives
            // ten 40 ms steps and 60 ms gives 6 ms steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 10));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    startX + dx * step / 10, startY + dy * step / 10, 0));
        }
        // The rest keeps the finger down at the end point, and the extra move event marks the time
        // that passed before the lift.
        if (restMillis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(restMillis));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, startX + dx, startY + dy, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, startX + dx, startY + dy, 0));
        // Every gesture ends with 300 ms of settling, so the views can react before the caller
        // checks them.
        settle(300);
    }

    /** Draws the activity's window into a PNG file (needs the native graphics mode). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Falls back to 480 by 800 when the decor view has not been laid out.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file must have a parent directory path, which is created when missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it, and the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
