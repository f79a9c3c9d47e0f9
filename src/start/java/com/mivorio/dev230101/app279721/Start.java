/*
 * Launches the app's launcher activity on Robolectric from a plain main method, by running itself
 * as a JUnit class with one test, then reports what the screen shows. The track number from the
 * command line and the screenshot path reach the test only through system properties, since JUnit
 * builds the test and calls run() itself. Inside run() the order matters: the Device comes first,
 * then the activity is set up and everything it queued is settled, then an optional row is tapped
 * and settled again, and only then is the screen read and drawn.
 */
package com.mivorio.dev230101.app279721;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a user does: Audio30767 through its launcher intent, on Robolectric as the
 * device, with its services run by Device. It may tap a track first (its number, from 1), then
 * prints what the screen shows and saves a screenshot (target/screen.png, or -Dstart.screenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // Set before JUnitCore starts, so the Robolectric runner sees it when it loads the test
        // class.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) {
            System.setProperty("start.track", args[0]);
        }
        // Runs run() under the Robolectric runner named on the class; failures come back in the
        // result instead of as exceptions.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 when the test passed and 1 when it failed or threw.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Built before the activity: its constructor clears the app's static state and registers
        // the binders that the screen's bindService calls need.
        Device device = new Device();
        // The manifest's launcher intent, the same one a tap on the home screen sends.
        Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        Audio30767 activity = Robolectric.buildActivity(Audio30767.class, launch).setup().get();
        // Lets the services the activity started and its AsyncTasks run, so the list is filled
        // before it is read.
        device.settle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        String track = System.getProperty("start.track");
        if (track != null) {
            // Tracks count from 1 and adapter positions from 0, so an argument of 3 taps position
            // 2. A row that is not laid out has no view holder, and a non-number fails in
            // parseInt.
            list.findViewHolderForAdapterPosition(Integer.parseInt(track) - 1).itemView.performClick();
            device.settle();
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // Walks the attached child views, which are the laid-out rows, numbering them from 1.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + texts(list.getChildAt(i)).trim());
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        // With native graphics mode, drawing the decor view into a bitmap of its own size renders
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String path = System.getProperty("start.screenshot", "target/screen.png");
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }

    /**
     * Concatenates the text of every TextView under the view, depth first, each followed by one
     * space: a row holding a title and a duration gives "title duration ", which the caller trims.
     * Views that are neither TextView nor ViewGroup add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
