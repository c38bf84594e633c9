/*
 * Launches MainActivity once under Robolectric on a fixed 411×891 dp xxhdpi screen with native
 * graphics. It then opens each tab by its label, lets it run for 2.5 s, prints its texts and draws
 * the window into a PNG named after the tab id.
 */
package ru.pellenor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.pellenor.app.core.navigation.AppRoute;

/**
 * The start command (README): launches MainActivity under Robolectric against the stand-in API,
 * prints each tab's texts and saves a PNG of each under target/screens. It asserts nothing, and
 * its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        System.out.println("Stand-in API: " + TestApi.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        File folder = new File("target/screens");
        folder.mkdirs();
        // Labels are picked by Tab ordinal, so their order must match AppRoute.Tab.
        String[] labels = {"ЛЕНТА", "ГОНКИ", "ЗАПИСЬ", "САЙТ", "АККАУНТ"};
        for (AppRoute.Tab tab : AppRoute.Tab.values()) {
            TestApi.click(root, labels[tab.ordinal()]);
            // Idling and sleeping for 2.5 s gives background loads time to post their results
            // before the screen is read.
            long end = System.currentTimeMillis() + 2500;
            while (System.currentTimeMillis() < end) {
                TestApi.idle();
                Thread.sleep(20);
            }
            System.out.println("== " + tab.id + "\n" + TestApi.screen(root));
            // The bitmap takes the decor view's measured size, so the fixed qualifiers set the PNG
            // dimensions.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(folder, tab.id + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("Screens saved in " + folder.getAbsolutePath());
    }
}
