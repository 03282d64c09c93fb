/*
 * Runs a single loop until the deadline: every 200 ms it runs the services the app asked for,
 * idles the main looper once, and prints the screen text only when it differs from the last print.
 * After the deadline it draws the window's decor view into a bitmap, writes it as PNG and closes
 * the activity.
 */
package com.briretix.hr.worktimemobilelan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start under Robolectric (not part of the test run; see the README): MainActivity
 * from the manifest, permissions granted, its main looper kept running for -Dseconds=N while the
 * network threads talk to the server. Prints the visible text of the screen whenever it changes
 * and saves a screenshot to target/screen.png at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The seconds system property defaults to 10, so the loop runs until now plus 10000 ms;
        // with -Dseconds=30 it runs 30000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        // Starts empty so the first non-empty screen text always prints.
        String shown = "";
        while (System.currentTimeMillis() < end) {
            TestSupport.runStartedServices();
            // A condition that holds at once makes waitFor idle the main looper exactly once and
            // return, which lets posted network callbacks run.
            TestSupport.waitFor(() -> true);
            String text = TestSupport.screenText(activity);
            if (!text.equals(shown)) {
                shown = text;
                System.out.println("=== screen ===\n" + text);
            }
            Thread.sleep(200);
        }
        View decor = activity.getWindow().getDecorView();
        // NATIVE graphics mode lets the decor view really draw into the ARGB_8888 bitmap sized to
        // the window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        // The activity is closed only after the screenshot, so the view tree is still attached
        // when it is drawn.
        controller.pause().stop().destroy();
    }
}
