/*
 * Follows the launch chain from StartActivity through SplashActivity to MainActivity by way of the
 * started intents, and checks the panels that each end point shows.
 */
package com.prireren.mathpixandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;

import com.prireren.mathpixandroid.ui.activity.MainActivity;
import com.prireren.mathpixandroid.ui.activity.PrireRenSinglePanelActivity;
import com.prireren.mathpixandroid.ui.activity.SplashActivity;
import com.prireren.mathpixandroid.ui.activity.StartActivity;
import com.prireren.mathpixandroid.ui.fragment.LegacyCameraFragment;
import com.prireren.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Takes the intent that from started, checks its target and that from is finishing, then
     * builds and sets up that activity from the same intent.
     */
    private static Activity follow(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void startLeadsToTheCameraPanelWithTheEquationPanelOffScreen() {
        // LEGACY hardware level, so MainActivity is expected to choose LegacyCameraFragment.
        Device.install(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, CameraCharacteristics.LENS_FACING_BACK, true);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = (MainActivity) follow(follow(start, SplashActivity.class), MainActivity.class);
        AppRun.idle();

        assertTrue(AppRun.cameraFragment(main) instanceof LegacyCameraFragment);
        // The equation panel starts shifted right by the full window width; the delta is 0, so the
        // match must be exact.
        assertEquals(main.getWindow().getDecorView().getWidth(),
                main.findViewById(R.id.fragment_container_equation).getTranslationX(), 0);
    }

    @Test
    public void singlePanelActivityShowsTheBaseLayout() {
        Activity activity = Robolectric.buildActivity(PrireRenSinglePanelActivity.class).setup().get();
        // Both panel containers must be present in the single-panel layout.
        assertNotNull(activity.findViewById(R.id.fragment_container_camera));
        assertNotNull(activity.findViewById(R.id.fragment_container_equation));
    }
}
