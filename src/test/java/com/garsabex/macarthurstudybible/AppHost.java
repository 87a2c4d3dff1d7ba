package com.garsabex.macarthurstudybible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.biblereader.service.BookParserService;
import com.garsabex.macarthurstudybible.biblereader.service.BookPickerService;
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
        android.app.Service service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Starts the launcher activity as the launcher would. */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        return start(intent);
    }

    /** From the launcher as a new user: login screen, "Skip for now", then the reader (MainActivity). */
    public static MainActivity skipToReader() {
        Activity splash = launch();
        settle(2100);
        Activity startup = next(splash);
        startup.findViewById(R.id.login_skip_for_now).performClick();
        settle(500);
        MainActivity main = (MainActivity) next(startup);
        waitFor(() -> readerText(main).length() > 0, 10000);
        return main;
    }

    /** Creates, starts and resumes the activity that the intent names, then lets it settle. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
            // The services read the selected Bible, which the launcher activity stores before any
            // activity binds them.
            registerServices();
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
        return intent == null ? null : start(intent);
    }

    /** Runs the main looper for the given time, letting background tasks finish on the way. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the app's background tasks have been idle for half a second. */
    public static boolean waitForBackgroundTasks(long timeoutMillis) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long[] idleSince = {0};
        return waitFor(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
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
        startup.findViewById(R.id.login_button).performClick();
        waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null, 20000);
        MainActivity main = (MainActivity) next(startup);
        waitFor(() -> AppState.getInstance(main).getCurrentUser().getCoreAccessToken() != null, 20000);
        return main;
    }

    /** Registers a new account on the local server, as another device would; returns its email. */
    public static String newAccount(String password) throws IOException {
        String email = "u" + System.nanoTime() + "@test.example";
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
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView chapter = list.getChildAt(i).findViewById(R.id.list_item_bible_chapter_text_view);
            if (chapter != null) {
                text.append(chapter.getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** The first view of the given class in the tree under root, depth first; null when none. */
    public static <T extends View> T find(View root, Class<T> type) {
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

    /** Draws the activity's window into a PNG file (needs the native graphics mode). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
