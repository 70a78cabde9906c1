/*
 * Runs the app start as a JUnit test launched from a plain main method. main sets two system
 * properties, hands Run to JUnitCore, prints any failure traces and exits with 0 or 1. Run.start
 * brings up the server, builds MainActivity through its full lifecycle and takes the
 * AccountLoginActivity it leads to. It then waits until the server has logged getServerInfo and
 * drains the main looper. Last, it prints the login screen's texts and the latest toast and draws
 * the screen to a PNG, with show and texts walking a window's view tree and picture rendering it
 * at a fixed size.
 */
package com.weldanor.potati.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldanor.potati.server.JsonServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the app as a device would: the JSON server stand-in of stubs/server on this machine, then MainActivity under
 * Robolectric. Prints each screen the start shows with its texts, the server calls and any toast, and writes a picture
 * of the last screen to target/screen.png. Run with: mvn -q test-compile exec:java
 */
public class Start {

    public static void main(String[] args) {
        // Both properties are set before runClasses so they are already in place when the test run
        // and the server come up.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("potati.server.log", "true");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed; System.exit ends the JVM even while
        // threads the run started are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics lets picture draw real pixels into the bitmap; under Robolectric's legacy
     * graphics mode the canvas does not render.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run extends AppTest {

        @Test
        public void start() throws Exception {
            System.out.println("JSON server stand-in on " + JsonServer.ensureStarted().baseUrl());
            show(Robolectric.buildActivity(MainActivity.class).setup().get());
            final AccountLoginActivity login = AppTest.next(AccountLoginActivity.class);
            // The login screen reads the server's time (ServerInfoRunnable) as it comes up.
            waitFor("the server time", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // This turns true once the server's call log holds the method name, which
                    // proves the request arrived but not that the app has handled the reply.
                    return JsonServer.ensureStarted().calls.contains("getServerInfo");
                }
            });
            // The pause gives the reply time to come back, and idling the main looper then runs
            // what the app posted to the UI thread, before the screen is printed.
            Thread.sleep(500);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            show(login);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            picture(login, new File("target/screen.png"));
        }

        private static void show(Activity screen) {
            System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            texts(screen.getWindow().getDecorView());
        }

        private static void texts(View view) {
            // A view that is not VISIBLE is skipped together with its whole subtree, so hidden
            // fields print nothing.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // Empty text falls back to the hint. A null hint becomes the string "null", which
                // the next check drops, as it would drop a text that literally reads null.
                String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
                if (!shown.equals("null")) {
                    System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
                }
            }
            if (view instanceof ViewGroup) {
                // The walk is depth first in child order; buttons and edit fields are TextViews
                // too, so their labels print.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        private static void picture(Activity screen, File file) throws Exception {
            View root = screen.getWindow().getDecorView();
            // The decor view is measured and laid out at exactly 480 by 800 before drawing, so it
            // fills the bitmap of the same size whatever size it had before.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // For target/screen.png this creates target if it is missing; the quality 100 passed
            // to compress is ignored for PNG, which is lossless.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("picture: " + file.getPath());
        }
    }
}
