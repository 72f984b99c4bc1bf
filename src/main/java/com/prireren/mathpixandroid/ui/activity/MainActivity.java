/*
 * Shows a camera panel with an equation panel layered over it in a second container. The camera
 * fragment type is chosen from the back camera's Camera2 hardware level. When a detection result
 * arrives, it goes to EquationFragment and that panel slides in from the right. Back or
 * hideEquation slides the panel off by the screen width and resumes the camera. inCamera records
 * which panel is in front and decides what back does.
 */
package com.prireren.mathpixandroid.ui.activity;

import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3;
import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.prireren.android_camera_module.api.response.DetectionResult;
import com.prireren.android_camera_module.camera.CameraController;
import com.prireren.android_camera_module.camera.CameraContract;
import com.prireren.android_camera_module.camera.support.CameraUtils;
import com.prireren.android_camera_module.listener.DetectionListener;
import com.prireren.android_camera_module.info.PermissionHelper;
import com.prireren.mathpixandroid.R;
import com.prireren.mathpixandroid.ui.fragment.Camera2Fragment;
import com.prireren.mathpixandroid.ui.fragment.EquationFragment;
import com.prireren.mathpixandroid.ui.fragment.LegacyCameraFragment;

public class MainActivity extends BaseFragmentActivity implements DetectionListener {

    String tag = MainActivity.class.getSimpleName();
    private CameraContract.CameraView cameraFragment;
    private EquationFragment equationFragment;
    /**
     * True while the equation panel is off screen. onBackPressed reads it to choose between the
     * camera menu, finishing, or hiding the panel.
     */
    private boolean inCamera = true;
    /**
     * Slide duration in milliseconds for both showing and hiding the equation panel.
     */
    final int animationDuration = 500;
    private View cameraContainer, equationContainer;
    private String cameraId;
    /**
     * Stays -1 until the back camera's hardware level is read. In the switch's default branch, -1
     * means no level was found.
     */
    private int cameraApiLevel = -1;
    /**
     * Last non-null detection result. A null result never overwrites it, so it can outlive later
     * empty detections.
     */
    private DetectionResult detectionResult;


    static {

        // Runs once when the class loads, before any instance is created, so vector resources can
        // be used through the compat library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The panels are built anew on every create, so the fragments saved with an earlier
        // instance are not restored beside them.
        super.onCreate(null);

        // The camera panel is set up first. initEquationView then adds the equation panel, which
        // is pushed off screen.
        initCameraView();
        initEquationView();

    }


    void initCameraView() {

        cameraContainer = findViewById(R.id.fragment_container_camera);
        setupCameraFragment();

    }


    /** Set up initial camera view based on camera API level */
    private void setupCameraFragment() {


        int backCameraId = CameraUtils.findBackCamera(this);
        // No back camera: findBackCamera has told the user and finished the activity.
        if (backCameraId == -1) return;

        // Used only in the log messages below.
        cameraId = "" + backCameraId;
        cameraApiLevel = CameraUtils.getHardwareLevel(backCameraId, this);


        // FULL, LIMITED and LEVEL_3 all end in useCamera2Fragment, so each gets a Camera2Fragment
        // with a controller. LEGACY and any other value get a LegacyCameraFragment with no
        // controller attached here.
        switch (cameraApiLevel) {


            case INFO_SUPPORTED_HARDWARE_LEVEL_3: {

                cameraFragment = new Camera2Fragment();
                Log.d(tag, "Camera " + cameraId + " has 3rd level Camera2 support");

                useCamera2Fragment();
                break;
            }


            case INFO_SUPPORTED_HARDWARE_LEVEL_FULL: {

                Log.d(tag, "Camera " + cameraId + " has FULL Camera2 support");
                useCamera2Fragment();
                break;
            }


            case INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY: {

                Log.d(tag, "Camera " + cameraId + " has LEGACY Camera2 support");
                cameraFragment = new LegacyCameraFragment();
                break;
            }


            case INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
            {

                useCamera2Fragment();
                break;
            }


            default: {
                // This test only changes the log message; both paths use the legacy fragment.
                if(cameraApiLevel == -1) {

                    Log.d(tag, "Camera " + cameraId + " Camera2 API support Level not found!");

                } else {

                    Log.d(tag, "Camera " + cameraId + " has unknown Camera2 support?!");
                }


                cameraFragment = new LegacyCameraFragment();
                break;
            }

        }


        // The early return keeps cameraFragment non-null here. The cast relies on both fragment
        // types being Fragment subclasses.
        replaceFragment((Fragment) cameraFragment, R.id.fragment_container_camera);

    }


    /** Creates a Camera2 fragment and attaches a controller to it. */
    private void useCamera2Fragment() {

        cameraFragment = new Camera2Fragment();
        // The controller receives this activity and the fragment. accept then hands the controller
        // to the fragment, so each holds the other.
        CameraController presenter = new CameraController(this, cameraFragment);

        cameraFragment.accept(presenter);


    }


    void initEquationView() {

        equationContainer = findViewById(R.id.fragment_container_equation);
        // Created with no result. Data arrives later through setDetectionResult in
        // onDetectionResult.
        equationFragment = EquationFragment.newInstance(null);
        // Called with false so the panel jumps off screen with zero duration instead of sliding.
        hideEquation(false);

        replaceFragment(equationFragment, R.id.fragment_container_equation);

    }


    /**
     * The activity's own request is not answered here; onResume checks the permissions again on
     * the next resume. A camera fragment's request is handed on to that fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }


    @Override
    public void onBackPressed() {

        // On the camera, the first back press closes an open menu and a later one finishes. With
        // the equation panel showing, back slides it away instead.
        if (inCamera) {

            if (cameraFragment.isMenuOpen()) {

                cameraFragment.closeMenu();

            } else {

                finish();
            }

        } else {

            hideEquation(true);
        }

    }


    /**
     * Returns null until a non-null result has arrived.
     */
    public DetectionResult getDetectionResult() {

        return detectionResult;

    }


    @Override
    public void onDetectionResult(DetectionResult result) {

        // The preview session is restarted before the equation panel appears.
        cameraFragment.createPreviewSession();


        if (result != null ) {

            this.detectionResult = result;

        }

        // Set even if no result has ever been stored, so back will then hide the panel rather than
        // finish.
        inCamera = false;

        // Passes on the stored result, which may be an earlier one when this call's result is
        // null. Before any result, the panel slides in without data.
        if (detectionResult != null) {

            equationFragment.setDetectionResult(detectionResult);
        }

        // After 100 ms, translationX 0 moves the panel back to its laid-out position over the
        // camera.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                equationContainer.animate().translationX(0).setDuration(animationDuration).start();
            }
        }, 100);

    }


    public void hideEquation(boolean hide) {

        // The camera is closed only when the user hides the panel (hide true) and getActivity() is
        // non-null. The initial call passes false and skips this.
        if (hide && (((Fragment) cameraFragment)).getActivity() != null)
            cameraFragment.resumeCamera();


        // Set right away, before the delayed animation, so a back press during the slide already
        // follows the camera path.
        inCamera = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The current screen width in pixels sets the hide offset. For example, a width of
                // 1080 moves the panel 1080 px right, just past the edge.
                final DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int newWidth = metrics.widthPixels;

                Log.e(tag, "hideEquation");
                // With hide false, the duration is 0 and the panel jumps. With hide true, it
                // slides over animationDuration (500 ms).
                equationContainer.animate().translationX(newWidth).setDuration(hide ? animationDuration : 0).start();
            }

        }, 100);

    }


    @Override
    protected void onResume() {

        super.onResume();
        // Checked on every resume, so missing permissions are requested again each time the
        // activity returns to the foreground.
        if (!PermissionHelper.hasPermissions(this)) {

            PermissionHelper.requestPermissions(this);

        }

    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
        inCamera = false;
    }


    /**
     * Always builds a Camera2Fragment with a controller, whatever the hardware level. It then
     * replaces the current camera fragment, adding another back-stack entry.
     */
    public void showCamera() {

        useCamera2Fragment();
        replaceFragment((Fragment) cameraFragment, R.id.fragment_container_camera);

    }
}
