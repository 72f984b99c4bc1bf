/*
 * Runs MainActivity on a FULL-level camera so that the Camera2 panel is used. It checks the
 * preview request, the button layout, torch switching, a capture through to the equation panel and
 * back, replacing the panel, and how answers without math and network failures are reported.
 * ShadowCaptureSession.REQUESTS records every capture request sent, so the tests read the camera's
 * state from it.
 */
package com.prireren.mathpixandroid;

import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prireren.android_camera_module.api.response.DetectionResult;
import com.prireren.mathpixandroid.ui.activity.MainActivity;
import com.prireren.mathpixandroid.ui.fragment.Camera2Fragment;
import com.prireren.stubs.ShadowCaptureSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class Camera2Test {

    private MainActivity activity;
    private Camera2Fragment fragment;

    @Before
    public void start() throws Exception {
        // REQUESTS is static and outlives each test, so it is emptied before the activity starts
        // sending requests.
        ShadowCaptureSession.REQUESTS.clear();
        activity = AppRun.startMain(INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        fragment = (Camera2Fragment) AppRun.cameraFragment(activity);
        // the controls come back two seconds after the preview starts
        AppRun.idleUntil(() -> activity.findViewById(R.id.ivCaptureButton).isEnabled());
    }

    private CaptureRequest lastRequest() {
        // The most recent request, which is the one the camera is running now; throws
        // IndexOutOfBoundsException if none was recorded.
        return ShadowCaptureSession.REQUESTS.get(ShadowCaptureSession.REQUESTS.size() - 1);
    }

    @Test
    public void previewRunsAndTheButtonsAreLaidOutAroundIt() {
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) lastRequest().get(CaptureRequest.CONTROL_AF_MODE));
        View root = fragment.getView();
        root.requestLayout(); // the buttons follow the preview at the next layout pass
        AppRun.idle();
        View preview = activity.findViewById(R.id.autofit_texture_view);
        View capture = activity.findViewById(R.id.ivCaptureButton);
        assertTrue(preview.getHeight() < root.getHeight());
        // The capture button sits half the space the preview leaves below it, minus half the
        // button's height: with a root of 1000, a preview of 800 and a 100-pixel button, the
        // margin is 200 / 2 − 50 = 50.
        assertEquals((root.getHeight() - preview.getHeight()) / 2 - capture.getHeight() / 2,
                ((RelativeLayout.LayoutParams) capture.getLayoutParams()).bottomMargin);
    }

    @Test
    public void flashlightSwitchesTheTorchAndItsIcon() {
        ImageView flashlight = (ImageView) activity.findViewById(R.id.btnFlashlight);
        AppRun.click(activity, R.id.btnFlashlight);
        // Each click flips between TORCH and OFF, and the icon's source resource follows.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) lastRequest().get(CaptureRequest.FLASH_MODE));
        assertEquals(R.drawable.flash_on, shadowOf(flashlight.getDrawable()).getCreatedFromResId());
        AppRun.click(activity, R.id.btnFlashlight);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) lastRequest().get(CaptureRequest.FLASH_MODE));
        assertEquals(R.drawable.flash_off, shadowOf(flashlight.getDrawable()).getCreatedFromResId());
    }

    /** Taps capture; the controller locks the focus and the camera puts its still picture into the ImageReader. */
    private DetectionResult capture() throws Exception {
        DetectionResult before = activity.getDetectionResult();
        AppRun.click(activity, R.id.ivCaptureButton);
        // Compares by reference: a new result object must arrive and the equation panel must be on
        // screen.
        AppRun.idleUntil(() -> activity.getDetectionResult() != before && AppRun.equationShown(activity));
        return activity.getDetectionResult();
    }

    @Test
    public void captureSendsTheCameraPictureToTheEquationPanelAndTheNextCaptureAgain() throws Exception {
        DetectionResult first = capture();
        boolean stillCaptured = false;
        for (CaptureRequest request : ShadowCaptureSession.REQUESTS) {
            // Any request that sets JPEG_ORIENTATION counts as the still capture.
            stillCaptured |= request.get(CaptureRequest.JPEG_ORIENTATION) != null;
        }
        assertTrue(stillCaptured);
        assertTrue(first.latex_list.get(0).matches("\\d+ \\\\times \\d+"));
        assertTrue(activity.findViewById(R.id.btnGoSolver).isEnabled());

        // Going back from the equation panel must restart the camera, which shows as the capture
        // button being enabled again.
        activity.onBackPressed();
        AppRun.idleUntil(() -> activity.findViewById(R.id.ivCaptureButton).isEnabled());
        assertFalse(AppRun.equationShown(activity));
        // The second capture must produce a new result object rather than reuse the first.
        assertNotSame(first, capture());
    }

    @Test
    public void showCameraAgainPutsItsNewPanelOnScreen() {
        activity.showCamera();
        AppRun.idle();
        assertNotSame(fragment, AppRun.cameraFragment(activity));
        activity.onBackPressed(); // asks the panel in front whether its menu is open
        // With its menu closed, the new panel lets back finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answersWithoutMathShowTheirMessageAndRestartTheCamera() throws Exception {
        // Each pair is a JSON body and the dialog text it should produce: the text of the error
        // field, or math_not_found for an empty object.
        String[][] answers = {{"{\"error\":\"unreadable picture\"}", "unreadable picture"},
                {"{}", activity.getString(R.string.math_not_found)}};
        for (String[] answer : answers) {
            int requests = ShadowCaptureSession.REQUESTS.size();
            // Called directly with a successful response, bypassing the network.
            fragment.onSuccess(Response.success(ResponseBody.create(MediaType.parse("application/json"), answer[0])));
            Thread.sleep(200); // the camera reopens on its own thread
            AppRun.idle();
            assertEquals(answer[1], AppRun.latestDialogMessage());
            // New capture requests after the answer show that the camera was restarted.
            assertTrue(ShadowCaptureSession.REQUESTS.size() > requests);
        }
        // Network failures map to fixed messages by exception type, and a timeout and a refused
        // connection give different texts.
        fragment.onError(new SocketTimeoutException());
        AppRun.idle();
        assertEquals("Connection time out", AppRun.latestDialogMessage());
        fragment.onError(new java.net.ConnectException("Connection refused"));
        AppRun.idle();
        assertEquals("Server request error", AppRun.latestDialogMessage());
    }
}
