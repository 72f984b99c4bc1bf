package com.prireren.mathpixandroid;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;
import android.widget.FrameLayout;

import com.prireren.mathpixandroid.ui.activity.MainActivity;
import com.prireren.mathpixandroid.ui.fragment.LegacyCameraFragment;
import com.prireren.android_camera_module.camera.support.CameraPreview;
import com.prireren.stubs.ShadowYuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LegacyCaptureTest {

    @Test
    public void captureReachesEquationPanel() throws Exception {
        MainActivity activity = AppRun.startMain(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, true).get();
        LegacyCameraFragment fragment = (LegacyCameraFragment) AppRun.cameraFragment(activity);
        FrameLayout preview = (FrameLayout) activity.findViewById(R.id.camera_preview);
        Field f = LegacyCameraFragment.class.getDeclaredField("camera"); f.setAccessible(true);
        Camera camera = (Camera) f.get(fragment);
        Camera.Size size = camera.getParameters().getPreviewSize();
        System.out.println("preview " + size.width + "x" + size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) frame[i] = (byte) ((i % size.width) * 255 / size.width);
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        activity.findViewById(R.id.ivCaptureButton).performClick();
        fragment.onPreviewFrame(frame, camera);
        View equation = activity.findViewById(R.id.fragment_container_equation);
        AppRun.idleUntil(() -> equation.getTranslationX() == 0);
        System.out.println("result " + activity.getDetectionResult().toParcelableString());
    }
}
