/*
 * Starts StubServer, launches MainActivity under Robolectric with native graphics, and waits until
 * the screen's texts stop changing. It then prints every visible text and draws the window into an
 * ARGB_8888 bitmap the size of the decor view. Dialogs still showing are printed and drawn on the
 * same canvas, centred over the activity. The PNG goes to the start.screenshot system property, or
 * target/screenshot.png when it is unset.
 */
package com.renvoro.moxibustion;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the stand-in server, then App and MainActivity under Robolectric; prints the
 * texts on the first screen and saves target/screenshot.png. Run by name only (not a test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Runs once before launch below, as startServer's own note requires.
     */
    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.launch();
        View root = TestSupport.root(activity);
        // Polls roughly every 40 ms and returns after 25 unchanged polls in a row, or after 15
        // seconds, so width and height below come from a laid-out, loaded screen.
        TestSupport.settle(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        System.out.println("=== texts on screen ===");
        print(root, canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("--- dialog ---");
                View decor = dialog.getWindow().getDecorView();
                canvas.save();
                // Centres the dialog over the root: a 1080x1920 root and an 800x400 dialog shift
                // the canvas by (140, 760), and save/restore keeps that shift from reaching the
                // next dialog.
                canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
                print(decor, canvas);
                canvas.restore();
            }
        }
        File file = new File(System.getProperty("start.screenshot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Printed texts skip empty ones and any subtree that is not VISIBLE; the view is then drawn
     * over what the canvas already holds.
     */
    private static void print(View window, Canvas canvas) {
        for (String text : TestSupport.texts(window)) {
            System.out.println(text);
        }
        window.draw(canvas);
    }
}
