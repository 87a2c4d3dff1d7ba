/*
 * Inflates every layout the app itself defines under AppTheme and reports all the layouts that
 * threw, not just the first one. R.layout also holds library layouts, so a field is kept only when
 * a matching XML file exists under src/main/res/layout, relative to the working directory.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the app (those of src/main/res/layout in R.layout) inflates under the app theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyAppLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) {
                continue;
            }
            try {
                // The FrameLayout parent gives the root its layout params without attaching it.
                inflater.inflate(field.getInt(null), new FrameLayout(context), false);
                inflated++;
            } catch (RuntimeException e) {
                failures.add(field.getName() + ": " + e);
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
        // Guards against the file filter matching nothing, as it would from another working
        // directory, which would leave no failures and let the test pass.
        assertTrue(inflated >= 50);
    }
}
