/*
 * Shared helpers for the app-level tests. Loading the class starts RecognitionServer and publishes
 * its URL. startMain installs a camera device, drives MainActivity through setup and waits for the
 * camera to open. The remaining helpers step the main looper, poll for a condition, tap views, and
 * read back dialogs, logs, panel positions and texts. The static lifecycle field holds only the
 * activity from the latest startMain.
 */
package com.prireren.mathpixandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prireren.mathpixandroid.ui.activity.MainActivity;
import com.prireren.stubs.Device;
import com.prireren.stubs.RecognitionServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app as the host would: a device with one camera, the recognition stand-in, the main looper. */
class AppRun {

    /**
     * Created in the static initializer, so the server starts the first time a test touches
     * AppRun.
     */
    static final RecognitionServer SERVER = startServer();

    private static RecognitionServer startServer() {
        try {
            RecognitionServer server = RecognitionServer.start(0);
            // Set before anything reads it; tests call SERVER.baseUrl() only to make this class
            // load.
            System.setProperty("api.base.url", server.baseUrl());
            return server;
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    static MainActivity startMain(int level) throws InterruptedException {
        // A back-facing camera, with the camera permission granted.
        return startMain(level, CameraCharacteristics.LENS_FACING_BACK, true);
    }

    /** The running MainActivity's lifecycle, as the host drives it. */
    static ActivityController<MainActivity> lifecycle;

    static MainActivity startMain(int level, int lensFacing, boolean grantCamera) throws InterruptedException {
        Device.install(level, lensFacing, grantCamera);
        // setup() takes the activity through create, start and resume, and makes it visible.
        lifecycle = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = lifecycle.get();
        idle();
        Device.showSurfaces(activity.getWindow().getDecorView());
        Thread.sleep(300); // a Camera2 camera opens on its own thread
        idle();
        return activity;
    }

    static void idle() {
        // Runs every main-looper task due within the next second of looper time, delayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the main looper and background work run until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of an idle plus a 25 ms sleep: about 5 s of real time for background
        // threads and 200 s of looper time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
        // One more idle after the condition holds runs whatever the change itself posted.
        idle();
    }

    static Fragment cameraFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera);
    }

    static boolean equationShown(MainActivity activity) {
        // A translation of 0 means the equation panel is on screen; any other value means it has
        // been moved aside.
        return activity.findViewById(R.id.fragment_container_equation).getTranslationX() == 0;
    }

    static int sheetState(MainActivity activity) {
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState();
    }

    static void click(MainActivity activity, int id) {
        tap(activity.findViewById(id));
        idle();
    }

    /** A finger's tap on the view's centre, sent through its window: whatever lies over the view must let it through. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a 50 by 40 view at (100, 200) is tapped at (125, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events carry the same down time and event time, so the press has zero length.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }

    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown; otherwise the text of the dialog's
        // android.R.id.message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** What Analytics reported through the Answers stand-in, which logs it under "Answers". */
    static List<String> reported() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            events.add(item.msg);
        }
        return events;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
