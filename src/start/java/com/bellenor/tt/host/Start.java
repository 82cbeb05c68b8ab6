/*
 * The start: the Android host's part under Robolectric. It launches the manifest's LAUNCHER activity with the app's
 * own Application, follows the activities the app itself starts (as the system would), prints the visible texts of
 * the screen on top and saves a PNG of it.
 */
package com.bellenor.tt.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * NATIVE graphics mode makes draw render real pixels for the PNG. PAUSED looper mode runs
 * main-looper work only when the code idles it, which is why each launch is followed by settle().
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {
    /**
     * Bounds the chain of followed launches, so activities that keep starting one another stop
     * after five launches and the last one launched is shown.
     */
    private static final int MAX_HOPS = 5;

    /**
     * Runs this class as a single JUnit test through Robolectric from a plain main method, then
     * turns the outcome into the process exit code.
     */
    public static void main(String[] args) throws Exception {
        RunNotifier notifier = new RunNotifier();
        // A one-element array lets the anonymous listener record the failure, since a captured
        // local must be effectively final.
        final boolean[] failed = {false};
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure) {
                failed[0] = true;
                System.out.println("START FAILED: " + failure.getMessage());
                failure.getException().printStackTrace(System.out);
            }
        });
        // Blocks until the test has run; any failure reaches the listener above through the
        // notifier.
        new RobolectricTestRunner(Start.class).run(notifier);
        // Exits with 1 if the listener saw a failure, otherwise with 0.
        System.exit(failed[0] ? 1 : 0);
    }

    @Test
    public void start() throws Exception {
        // The Application instance Robolectric created for the manifest, so its class name shows
        // whether the app's own Application is in use.
        android.content.Context context = ApplicationProvider.getApplicationContext();
        System.out.println("Application: " + context.getClass().getName());
        // setPackage limits the query to this package's activities, so only the app's own
        // MAIN/LAUNCHER entries match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (infos.isEmpty())
            throw new IllegalStateException("no LAUNCHER activity in the manifest");
        // If several activities match, the first one wins; the intent becomes explicit so its
        // component names the class to load.
        intent.setClassName(context, infos.get(0).activityInfo.name);

        Activity activity = null;
        // The loop ends when no activity with a component was started or after MAX_HOPS launches.
        // The first pass always runs because the intent starts non-null, so activity is never null
        // after the loop.
        for (int hop = 0; intent != null && hop < MAX_HOPS; hop++) {
            System.out.println("Launching " + intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Passing the intent makes it the activity's getIntent(); create() runs onCreate only.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            activity = controller.get();
            // An activity that finishes inside onCreate, such as one that only forwards to
            // another, is not taken further through start, resume and visibility.
            if (!activity.isFinishing())
                controller.start().postCreate(null).resume().visible();
            // Lets posted and delayed work run, so any activity started from callbacks or
            // background threads has been recorded before the check below.
            settle();
            // Takes the next intent recorded as started by this activity; null means nothing was
            // started and ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent without a component cannot be resolved to a class by name, so the chain
            // stops at the current screen.
            if (intent != null && intent.getComponent() == null)
                intent = null;
        }

        // The decor view covers the whole window, so both the text dump and the screenshot include
        // every part of the screen.
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        // Width and height are raised to at least 1 because createBitmap rejects a zero size,
        // which a view that was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path can be set with the start.screenshot system property.
        String out = System.getProperty("start.screenshot", "target/start-screen.png");
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out);
    }

    /**
     * Each of the 20 rounds runs 100 ms of main-looper time and then sleeps 100 ms of real time so
     * other threads can post. That gives about two seconds in all, and one more looper second then
     * runs remaining delayed work.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * Walks the view tree depth first, parent before children. Hidden views and their whole
     * subtrees are skipped, and blank texts are dropped. Each text is trimmed with its newlines
     * turned into spaces, so it prints as one indented line; buttons and edit fields print too,
     * being TextViews.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                System.out.println("  " + text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
