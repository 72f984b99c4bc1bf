package com.prireren.mathpixandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.prireren.mathpixandroid.ui.activity.MainActivity;
import com.prireren.stubs.Device;
import com.prireren.stubs.RecognitionServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app as the host would: a device with one camera, the recognition stand-in, the main looper. */
class AppRun {

    static final RecognitionServer SERVER = startServer();

    private static RecognitionServer startServer() {
        try {
            RecognitionServer server = RecognitionServer.start(0);
            System.setProperty("api.base.url", server.baseUrl());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static ActivityController<MainActivity> startMain(int level, boolean grantCamera) {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Device.install(level, CameraCharacteristics.LENS_FACING_BACK, grantCamera);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Device.showSurfaces(controller.get().getWindow().getDecorView());
        try {
            Thread.sleep(300); // a Camera2 camera opens on its own thread
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the main looper and background work run until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        if (!condition.getAsBoolean()) { android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog(); System.out.println("DIALOG " + d + " " + (d == null ? "" : ((android.widget.TextView) d.findViewById(android.R.id.message)).getText())); }
        assertTrue("condition not met in time", condition.getAsBoolean());
        idle();
    }

    static Fragment cameraFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera);
    }
}
