/*
 * Runs MainActivity with a legacy-level camera and drives LegacyCameraFragment through
 * ShadowPreviewCamera, whose camera the tests inspect for its preview, flash and focus state.
 * capture() taps the button, pushes one preview frame and waits until a different detection result
 * is on screen. Server answers and errors are fed straight to the fragment's onSuccess and
 * onError. The remaining tests cover the flashlight, dragging and tapping the crop area, and the
 * menu sheet with its rate and contact entries.
 */
package com.prireren.mathpixandroid;

import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prireren.android_camera_module.api.response.DetectionResult;
import com.prireren.mathpixandroid.ui.activity.MainActivity;
import com.prireren.mathpixandroid.ui.fragment.LegacyCameraFragment;
import com.prireren.stubs.ShadowPreviewCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class LegacyCameraTest {

    private MainActivity activity;
    private LegacyCameraFragment fragment;
    private Camera camera;

    @Before
    public void start() throws Exception {
        activity = AppRun.startMain(INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        fragment = (LegacyCameraFragment) AppRun.cameraFragment(activity);
        camera = ShadowPreviewCamera.camera();
    }

    /** Taps capture; the camera sends its next preview frame. */
    private DetectionResult capture() throws Exception {
        // The earlier result is compared by reference (!=), so the wait ends only when a new
        // object arrives, even if it holds equal content.
        DetectionResult before = activity.getDetectionResult();
        assertTrue(activity.findViewById(R.id.ivCaptureButton).isEnabled());
        AppRun.click(activity, R.id.ivCaptureButton);
        ShadowPreviewCamera.sendFrame();
        AppRun.idleUntil(() -> activity.getDetectionResult() != before && AppRun.equationShown(activity));
        return activity.getDetectionResult();
    }

    @Test
    public void captureShowsTheAnswerAndTheNextCaptureUploadsAgain() throws Exception {
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // The preview size checked here is what the camera was set to by the time the screen
        // started.
        assertEquals(320 + "x" + 240, previewSize.width + "x" + previewSize.height);
        // The go-solver button stays disabled until a first answer exists.
        assertFalse(activity.findViewById(R.id.btnGoSolver).isEnabled());

        DetectionResult first = capture();
        assertTrue(AppRun.reported().contains("TakeImageWithButton"));
        // The event reported right after "TakeImageWithButton" is taken as the photo count, e.g.
        // "NumPhotos=1".
        String photos = AppRun.reported().get(AppRun.reported().indexOf("TakeImageWithButton") + 1);
        // These patterns accept answers such as "12 \times 7" for the LaTeX and "12*7" for the
        // wolfram text.
        assertTrue(first.latex_list.get(0).matches("\\d+ \\\\times \\d+"));
        assertTrue(first.wolfram.matches("\\d+\\*\\d+"));
        assertTrue(activity.findViewById(R.id.btnGoSolver).isEnabled());

        activity.onBackPressed();
        AppRun.idle();
        assertFalse(AppRun.equationShown(activity));
        assertNotSame(first, capture());
        // The count is parsed from that event; after the second capture the count plus one must be
        // reported, e.g. NumPhotos=1 and then NumPhotos=2.
        int count = Integer.parseInt(photos.substring("NumPhotos=".length()));
        assertTrue(AppRun.reported().contains("NumPhotos=" + (count + 1)));
    }

    @Test
    public void pauseWhileAFrameIsProcessedStillGivesItsAnswer() throws Exception {
        AppRun.click(activity, R.id.ivCaptureButton);
        ShadowPreviewCamera.sendFrame();
        AppRun.lifecycle.pause(); // releases the camera that sent the frame
        AppRun.idleUntil(() -> activity.getDetectionResult() != null && AppRun.equationShown(activity));
    }

    @Test
    public void goSolverShowsTheLastAnswerAgain() throws Exception {
        DetectionResult result = capture();
        activity.onBackPressed();
        AppRun.idle();
        AppRun.click(activity, R.id.btnGoSolver);
        assertTrue(AppRun.equationShown(activity));
        // The answer shown again is the same result that the last capture gave.
        assertEquals(result, activity.getDetectionResult());
    }

    @Test
    public void answersWithoutMathShowTheirMessageAndRestartTheCamera() throws Exception {
        // Pairs of a response body and the dialog message it should give; an empty JSON object
        // shows the math_not_found string.
        String[][] answers = {{"{\"error\":\"unreadable picture\"}", "unreadable picture"},
                {"{}", activity.getString(R.string.math_not_found)}};
        for (String[] answer : answers) {
            // The response is passed to onSuccess directly, so no network is involved.
            fragment.onSuccess(Response.success(ResponseBody.create(MediaType.parse("application/json"), answer[0])));
            AppRun.idle();
            assertEquals(answer[1], AppRun.latestDialogMessage());
            assertTrue(activity.findViewById(R.id.ivCaptureButton).isEnabled());
            assertFalse(AppRun.equationShown(activity));
        }
        fragment.onError(new SocketTimeoutException());
        AppRun.idle();
        // A timeout and another connect failure give different messages, and after all of them the
        // camera preview must be running again.
        assertEquals("Connection time out", AppRun.latestDialogMessage());
        fragment.onError(new ConnectException("Connection refused"));
        AppRun.idle();
        assertEquals("Server request error", AppRun.latestDialogMessage());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void flashlightSwitchesTheTorch() {
        AppRun.click(activity, R.id.btnFlashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        AppRun.click(activity, R.id.btnFlashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void draggingACornerResizesTheCropArea() {
        ViewGroup crop = (ViewGroup) activity.findViewById(R.id.crop_control);
        // Child index 3 is the handle this test drags; the touch starts at the crop area's right
        // and bottom edges.
        View corner = crop.getChildAt(3);
        int width = crop.getLayoutParams().width;
        long now = SystemClock.uptimeMillis();
        corner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, crop.getRight(), crop.getBottom(), 0));
        assertEquals(activity.getString(R.string.release_to_take_photo), AppRun.text(activity.getWindow().getDecorView(), R.id.crop_status_text_view));
        corner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, crop.getRight() + 20, crop.getBottom(), 0));
        // The expected width is the start width plus twice the 20 px move plus the handle's width,
        // e.g. 200 + 40 + 30 = 270.
        assertEquals(width + 40 + corner.getWidth(), crop.getLayoutParams().width);
    }

    @Test
    public void tapOnTheCropAreaFocusesOrClosesTheMenu() {
        AppRun.click(activity, R.id.btnMenu);
        // While the menu sheet is open, the first tap on the crop area only hides the sheet and
        // does not request focus; the next tap does.
        AppRun.click(activity, R.id.crop_control);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, AppRun.sheetState(activity));
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        AppRun.click(activity, R.id.crop_control);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void menuSheetOpensClosesAndStartsRateAndContact() {
        AppRun.click(activity, R.id.btnMenu);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, AppRun.sheetState(activity));
        AppRun.click(activity, R.id.llCancelHideSheet);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, AppRun.sheetState(activity));

        AppRun.click(activity, R.id.btnMenu);
        AppRun.click(activity, R.id.llRateus);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, AppRun.sheetState(activity));
        Intent rate = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.prireren.mathpixandroid", rate.getDataString());

        AppRun.click(activity, R.id.btnMenu);
        AppRun.click(activity, R.id.llContactus);
        Intent contact = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, contact.getAction());
        assertEquals("mailto", contact.getData().getScheme());
    }

    @Test
    public void backKeyClosesTheMenuThenTheApp() {
        AppRun.click(activity, R.id.btnMenu);
        // The first back press hides the sheet and leaves the activity running; only the second
        // finishes it.
        activity.onBackPressed();
        AppRun.idle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, AppRun.sheetState(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
