package com.garsabex.macarthurstudybible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.biblereader.service.BookParserService;
import com.garsabex.macarthurstudybible.biblereader.service.BookPickerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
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
