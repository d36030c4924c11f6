/*
 * Renders the start screen under Robolectric against the stub server and saves it as a picture.
 * StartActivity is set up the way the launcher opens it, and the code waits until the sign-in
 * block is visible. It then prints every visible text and draws the window into a PNG file. The
 * drawing uses Robolectric's native graphics mode and a fixed phone-sized screen.
 */
package com.lanvaria.vznakomstve;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanvaria.vznakomstve.activity.StartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the stub server, then StartActivity as the launcher opens it; prints the
 * screen's visible texts and writes a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartScreen {

    /**
     * Starts the stub server and resets the app's static state before the activity is built.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume. The try-with-resources closes the controller when
        // the method leaves.
        try (ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup()) {
            View root = controller.get().getWindow().getDecorView();
            // The sign-in block becomes visible only once start-up has finished, so the texts and
            // the picture below show the settled screen rather than a loading state.
            StubServerRule.until("the screen to settle", () -> root.findViewById(R.id.loginData).getVisibility() == View.VISIBLE);
            System.out.println("Visible texts:");
            for (String text : StubServerRule.visibleTexts(root)) {
                System.out.println("  " + text);
            }
            // The bitmap takes the decor view's laid-out size, which setup has already measured.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // FileOutputStream throws FileNotFoundException if the target directory does not
            // exist, which fails the test.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start.png");
        }
    }
}
