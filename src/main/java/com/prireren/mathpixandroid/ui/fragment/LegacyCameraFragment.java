/*
 * Runs a still-capture flow on the legacy android.hardware.Camera API: onResume opens the camera
 * and attaches a CameraPreview, and onPause disables the controls and releases the camera. The
 * capture button only raises captureRequested. The next onPreviewFrame snapshots the camera
 * parameters and, on a background thread, starts loader id 0 with a ProcessImageRequest. That
 * request reaches the fragment through the static instance to turn the frame into a cropped,
 * halved bitmap, then posts it to the recognition service. onSuccess and onError then either hand
 * a DetectionResult to the listener or report the error and restart the camera, while a bottom
 * sheet menu and a torch toggle share the same views.
 */
package com.prireren.mathpixandroid.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.prireren.android_camera_module.api.PrirerenAPIv3Service;
import com.prireren.android_camera_module.api.request.SingleProcessRequest;
import com.prireren.android_camera_module.api.response.DetectionResult;
import com.prireren.android_camera_module.camera.CameraContract;
import com.prireren.android_camera_module.camera.CameraController;
import com.prireren.android_camera_module.camera.support.CameraPreview;
import com.prireren.android_camera_module.camera.support.CameraUtils;
import com.prireren.android_camera_module.cropcontrol.CropController;
import com.prireren.android_camera_module.info.Analytics;
import com.prireren.android_camera_module.info.Base64Utils;
import com.prireren.android_camera_module.info.CameraSizeUtils;
import com.prireren.android_camera_module.info.ClickUtils;
import com.prireren.android_camera_module.info.DeviceInfo;
import com.prireren.android_camera_module.info.ImageCropper;
import com.prireren.android_camera_module.info.IntentHelper;
import com.prireren.mathpixandroid.R;
import com.prireren.mathpixandroid.api.ApiServiceFactory;
import com.prireren.mathpixandroid.credentials.AppCredentials;
import com.prireren.mathpixandroid.loader.AsyncDataLoader;
import com.prireren.mathpixandroid.loader.LoaderCallback;
import com.prireren.mathpixandroid.loader.LoaderHelper;
import com.prireren.mathpixandroid.ui.activity.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Implements four callback roles: preview frames from the camera, permission results, the
 * CameraView calls of the camera contract, and loader results typed as a raw Retrofit response.
 */
public class LegacyCameraFragment extends MainActivityFragment implements Camera.PreviewCallback,
        ActivityCompat.OnRequestPermissionsResultCallback, CameraContract.CameraView,
        LoaderCallback<Response<ResponseBody>> {

    /**
     * Static so that the static ProcessImageRequest can reach cropBitmap; it holds the last
     * fragment whose onCreate ran, not necessarily the one that queued the request.
     */
    private static LegacyCameraFragment instance;
    /**
     * Null before the first successful open and after releaseCamera; onTakePhotoButtonClicked
     * takes this as the sign that no camera is ready.
     */
    private Camera camera;
    /**
     * Parameters of the camera that sent the frame being cropped, kept because the camera may be
     * released while the frame is processed.
     */
    private Camera.Parameters frameParameters;
    /**
     * Rebuilt on each fresh open in openCamera2; releaseCamera detaches its surface callback
     * before releasing the camera.
     */
    private CameraPreview cameraPreview;
    /**
     * Read once in onAttach and applied to the crop container when the blink animation starts;
     * resetCaptureView sets the container back to transparent.
     */
    private int overlayColor;

    @BindView(R.id.camera_preview)
    FrameLayout mCameraPreview;
    @BindView(R.id.camera_snapshot)
    ImageView mCameraSnapshot;
    @BindView(R.id.crop_control)
    RelativeLayout mCropControl;
    @BindView(R.id.rlCropControlContainer)
    RelativeLayout rlCropControlContainer;
    @BindView(R.id.btnGoSolver)
    ImageView btnGoSolver;
    @BindView(R.id.crop_status_text_view)
    TextView mCropStatusTextView;
    @BindView(R.id.ivCaptureButton)
    ImageView ivCaptureButton;
    @BindView(R.id.ivBlink)
    ImageView ivBlink;
    @BindView(R.id.btnMenu)
    ImageView ivMenu;
    @BindView(R.id.btnFlashlight)
    ImageView ivFlashlight;
    @BindView(R.id.bottom_sheet)
    RelativeLayout rlBottomSheet;
    @BindView(R.id.llCancelHideSheet)
    LinearLayout llCancelHideSheet;
    @BindView(R.id.llContactus)
    LinearLayout llContactus;
    @BindView(R.id.llRateus)
    LinearLayout llRateus;

    /**
     * Only two states are ever set, HIDDEN and COLLAPSED, and the code treats COLLAPSED as "menu
     * open".
     */
    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Created in onAttach and released in onDetach, so each attach gets a fresh player; it plays
     * when the blink animation starts.
     */
    private MediaPlayer shutterPlayer;
    /**
     * Held only for its listener, which changes the status text when a crop corner is pressed.
     */
    private CropController cropController;
    /**
     * Set only when an existing camera's preview is restarted in openCamera2; read only by the
     * diagnostic in onTakePhotoButtonClicked.
     */
    private long cameraStartTime = 0;
    /**
     * stopCount counts completed releases and resumeCount counts onResume calls with a context; both
     * only feed the diagnostic in onTakePhotoButtonClicked.
     */
    private int stopCount = 0;
    private int resumeCount = 0;
    // 1: waiting for the snapshot, 0: snapshot shown
    int snapshotState = 1;
    /**
     * Tracks the torch state that toggleFlash last set; releaseCamera resets it to false, so the
     * first toggle after a reopen turns the torch on.
     */
    boolean flashOn = false;
    // Flag to indicate whether next frame should be the capture at the moment
    boolean captureRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        overlayColor = getResources().getColor(R.color.transparent_black_70_percents);
        shutterPlayer = MediaPlayer.create(getContext(), R.raw.camera_shutter_click);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with MediaPlayer.create in onAttach.
        shutterPlayer.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_legacy, container, false);
        // Binding must come first, because setupCropControl, disableControls and the sheet lookup
        // below all use bound view fields.
        ButterKnife.bind(this, rootView);
        ButterKnife.apply(btnGoSolver, ENABLE_CLICK_ACTION);
        ButterKnife.apply(btnGoSolver, DISABLE_TOUCH_ACTION);
        ButterKnife.apply(ivFlashlight, ENABLE_CLICK_ACTION);
        ButterKnife.apply(ivFlashlight, DISABLE_TOUCH_ACTION);
        ButterKnife.apply(ivMenu, ENABLE_CLICK_ACTION);
        ButterKnife.apply(ivMenu, DISABLE_TOUCH_ACTION);

        // Limiting click events
        ClickUtils.setClickDelay(1000, ivFlashlight);
        // The capture button gets the longest delay of the four views, which spaces out successive
        // capture requests.
        ClickUtils.setClickDelay(2000, ivCaptureButton);
        ClickUtils.setClickDelay(500, btnGoSolver);
        ClickUtils.setClickDelay(500, ivMenu);

        setupCropControl(rootView);
        // Controls start disabled and are enabled only by openCamera2 once a camera is running, or
        // by showErrorAndRestart.
        disableControls();

        bottomSheetBehavior = BottomSheetBehavior.from(rlBottomSheet);
        // Starting hidden means isMenuOpen reports false until the menu button collapses the sheet
        // into view.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            resumeCount++;
            // openCamera2 needs a context for its permission check, which is why it is called only
            // inside this guard.
            openCamera2();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Controls are disabled before the camera is released, so taps between pause and the next
        // openCamera2 do nothing.
        disableControls();
        releaseCamera();
    }


    @OnClick
    void onTapCropView() {
        if (cameraPreview != null) {
            try {
                // While the menu is showing, a tap on the crop area closes it instead of
                // refocusing.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                else
                    cameraPreview.autoFocusOnce();
            } catch (Exception e) {
                // Autofocus failures are printed and otherwise ignored, so a tap never ends the
                // capture flow.
                e.printStackTrace();
            }
        }
    }

    @OnClick
    void onTakePhotoButtonClicked() {
        // With no camera, a diagnostic event is logged instead of capturing. It carries the
        // seconds since cameraStartTime, the release and resume counts, and device details. If the
        // preview was never restarted, cameraStartTime is still 0, so the seconds value counts
        // from the epoch. showCameraStatus is empty here, so the status call has no visible
        // effect.
        if (camera == null && getContext() != null) {
            showCameraStatus(getString(R.string.itializing_camera));
            String errorMessage = "legacy mCmr == null,"
                    + "sssnTm=" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - cameraStartTime)
                    + ",nStpCldCntr=" + stopCount + ",rsmCntr=" + resumeCount + ","
                    + DeviceInfo.getDeviceModel() + "," + DeviceInfo.getOsVersion() + "," + DeviceInfo.getCameraHardwareInfo(getActivity());
            Answers.getInstance().logCustom(new CustomEvent(errorMessage));
        } else
            takePicture();
    }

    /**
     * Takes no picture itself: it only sets captureRequested so onPreviewFrame grabs the next
     * frame. The controls stay disabled until enableControls runs again, in openCamera2 or
     * showErrorAndRestart.
     */
    void takePicture() {
        hideSheet();
        mCropStatusTextView.setText(R.string.taking_picture);
        btnGoSolver.setEnabled(false);
        disableControls();
        Analytics.getInstance(getContext()).logEvent(Analytics.EventType.TakeImageWithButton);
        Analytics.getInstance(getContext()).logParam(Analytics.ParamType.NumPhotos);
        mCropStatusTextView.setText(R.string.taking_picture);
        // Set after the UI updates; onPreviewFrame clears it on the first frame it sees, so each
        // request yields exactly one frame.
        captureRequested = true;
        btnGoSolver.setEnabled(false);
    }

    /**
     * Both clickable and enabled are cleared, so the views neither react to taps nor show as
     * active.
     */
    @Override
    public void disableControls() {
        ivCaptureButton.setClickable(false);
        ivFlashlight.setClickable(false);
        mCropControl.setClickable(false);

        ivFlashlight.setEnabled(false);
        ivCaptureButton.setEnabled(false);
        mCropControl.setEnabled(false);
    }

    /**
     * The exact mirror of disableControls, applied to the same three views.
     */
    public void enableControls() {
        ivCaptureButton.setClickable(true);
        ivFlashlight.setClickable(true);
        mCropControl.setClickable(true);

        ivFlashlight.setEnabled(true);
        ivCaptureButton.setEnabled(true);
        mCropControl.setEnabled(true);
    }

    @OnClick
    void onGoSolverClicked() {
        // Forwards null rather than a result, and only when MainActivity already holds a detection
        // result; otherwise the click only hides the sheet.
        hideSheet();
        if (getActivity() != null && ((MainActivity) getActivity()).getDetectionResult() != null) {
            if (listener != null)
                listener.onDetectionResult(null);
        }
    }

    @Override
    public void setFlashlightVisibility(int visibility) {
        ivFlashlight.setVisibility(visibility);
    }

    /**
     * Empty: the legacy path renders through CameraPreview and does not build a preview session.
     */
    @Override
    public void createPreviewSession() {
    }

    @Override
    public boolean isMenuOpen() {
        // The menu sheet is open while it is collapsed; hidden is its closed state.
        return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    }

    /**
     * A result reaches the listener only while the fragment has an activity. Without a listener,
     * the status call below has no effect because showCameraStatus is empty.
     */
    private void handleDetection(DetectionResult result) {
        if (listener != null && getActivity() != null)
            listener.onDetectionResult(result);
        else if (getActivity() != null)
            showCameraStatus(getString(R.string.itializing_camera));
    }

    /**
     * The rootView argument is not read; the controller wraps the already bound crop view.
     */
    public void setupCropControl(View rootView) {
        mCropStatusTextView.setText(R.string.start_dragging_crop);
        cropController = new CropController(mCropControl, new CropController.CropListener() {
            @Override
            public void onCornerDown() {
                // Corner release (onCornerUp) does nothing here; capture still starts only from
                // the capture button.
                mCropStatusTextView.setText(R.string.release_to_take_photo);
            }

            @Override
            public void onCornerUp() {
            }
        });
    }

    @Override
    public void onCameraStarted() {
    }

    @Override
    public void resetCaptureView() {
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one. The 500 ms delay leaves time for the blink animation. The getContext() check skips
        // the reset if the fragment lost its context in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    mCropStatusTextView.setText(R.string.start_dragging_crop);
                    ViewGroup.LayoutParams params = mCropControl.getLayoutParams();
                    // Restores the crop box to its default dimensions, undoing any resize done by
                    // dragging its corners.
                    params.width = (int) getResources().getDimension(R.dimen.crop_control_width);
                    params.height = (int) getResources().getDimension(R.dimen.crop_control_height);
                    mCropControl.setLayoutParams(params);
                    mCameraSnapshot.setImageBitmap(null);
                    ivBlink.setVisibility(View.GONE);
                    mCameraSnapshot.setVisibility(View.GONE);
                    // Only clickable is restored here, not enabled; enableControls in the callers
                    // sets both.
                    ivCaptureButton.setClickable(true);
                    mCropControl.setClickable(true);
                    // The solver button stays usable only if the activity still holds an earlier
                    // detection result.
                    if (getActivity() != null && ((MainActivity) getActivity()).getDetectionResult() != null)
                        btnGoSolver.setEnabled(true);
                    else
                        btnGoSolver.setEnabled(false);
                    rlCropControlContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    // Back to 1 so the next blink animation end shows the new snapshot.
                    snapshotState = 1;
                }
            }
        }, 500);
    }

    /**
     * Empty: frames arrive through onPreviewFrame, not an ImageReader.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
    }

    @Override
    public void showCameraStatus(String status) {
    }

    @Override
    public void requestCameraPermission() {
        // The rationale dialog comes from Camera2Fragment. Otherwise request code 1 is used, which
        // onRequestPermissionsResult matches.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
            new Camera2Fragment.ConfirmationDialog().show(getChildFragmentManager(), "dialog");
        else
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void resumeCamera() {
        if (getActivity() != null) {
            // Posted to the UI thread because callers may run on other threads and onResume touches
            // views.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Calls the lifecycle method directly, which also runs the superclass onResume
                    // and reopens the camera.
                    onResume();
                }
            });
        }
    }

    @Override
    public void pauseCamera() {
        // Calls onPause directly, so the superclass onPause runs too and the camera is released.
        onPause();
    }

    @Override
    public void accept(CameraContract.CameraPresenter presenter) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Case 1 is the code used by requestCameraPermission; any other code goes to the
        // superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 1
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Shown when the grant is denied or the request is cancelled; nothing here
                    // reopens the camera after a grant.
                    CameraController.ErrorDialog
                            .newInstance(getString(R.string.camera_permission_needed))
                            .show(getChildFragmentManager(), "dialog");
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void showFlashOn() {
        // Posted to the UI thread because the caller may be on another thread; skipped when the
        // fragment is detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivFlashlight.setImageResource(R.drawable.flash_on);
                }
            });
        }
    }

    @Override
    public void showFlashOff() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivFlashlight.setImageResource(R.drawable.flash_off);
                }
            });
        }
    }

    @Override
    public void closeMenu() {
        hideSheet();
    }

    /**
     * Called from cropBitmap on the loader's background thread, so all view work is posted to the
     * UI thread. setFillAfter keeps the last frame, and a repeat count of 1 plays the blink twice
     * before onAnimationEnd.
     */
    private void showBlinkAnimation(final Bitmap bitmap) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivBlink.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.camera_blink);
                animation.setFillAfter(true);
                animation.setRepeatCount(1);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Shutter sound and dim overlay start together with the blink.
                        shutterPlayer.start();
                        rlCropControlContainer.setBackgroundColor(overlayColor);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The first end after a reset shows the snapshot and sets the state to 0.
                        // An end while the state is already 0 hides the blink view instead;
                        // resetCaptureView is what returns the state to 1.
                        if (snapshotState == 1) {
                            snapshotState = 0;
                            mCameraSnapshot.setVisibility(View.VISIBLE);
                            mCameraSnapshot.setImageBitmap(bitmap);
                            mCropStatusTextView
                                    .setText(R.string.processing_image);
                        } else if (snapshotState == 0) {
                            ivBlink.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                ivBlink.startAnimation(animation);
            }
        });
    }

    @OnClick
    void onFlashlightClicked() {
        hideSheet();
        toggleFlash();
    }

    /**
     * Acts only on devices that report a camera flash. It switches between torch and off through
     * the camera parameters, restarts the preview after each change, and flips flashOn to match.
     */
    private void toggleFlash() {
        if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            if (!flashOn) {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                camera.startPreview();
                flashOn = true;
            } else {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                camera.startPreview();
                flashOn = false;
            }
        }
    }

    @OnClick
    void onMenuClicked() {
        toggleSheet();
    }

    /**
     * Flips between the only two states used: collapsed (shown) and hidden.
     */
    private void toggleSheet() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @OnClick
    void onContactusClicked() {
        IntentHelper.openContactUs(getContext());
    }

    @OnClick
    void onRateusClicked() {
        hideSheet();
        IntentHelper.openRateUs(getContext());
    }

    /**
     * Only acts when the sheet is showing, so calling it while hidden changes nothing.
     */
    private void hideSheet() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @OnClick
    void onCancelHideSheetClicked() {
        // Hides unconditionally, unlike hideSheet.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Does nothing without getActivity(). Otherwise it resets the view, reports the message, restarts the
     * preview or reopens the camera, and re-enables the controls.
     */
    private void showErrorAndRestart(String errorMessage) {
        if (getActivity() != null) {
            resetCaptureView();
            showMessage(errorMessage);
            openCamera2();
            enableControls();
        }
    }

    /**
     * The permission is checked first; without it, only requestCameraPermission runs.
     */
    private void openCamera2() {
        // Needs a non-null context; onResume and showErrorAndRestart check for one before calling.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            mCameraSnapshot.setImageBitmap(null);
            resetCaptureView();

            // An existing camera is reused by restarting its preview. If startPreview throws,
            // control falls through and a new camera is opened over it.
            if (camera != null) {
                try {
                    camera.startPreview();
                    enableControls();
                    // The only place cameraStartTime is set, so it marks restarts of a kept
                    // camera, not fresh opens.
                    cameraStartTime = System.currentTimeMillis();
                    return;
                } catch (Exception ex) {
                }
            }

            try {
                camera = CameraSizeUtils.openCamera();
                // When no camera can be opened, control passes to MainActivity.showCamera.
                if (camera == null) {
                    ((MainActivity) getActivity()).showCamera();
                } else {
                    int cameraId = CameraUtils.findBackCamera(getActivity());
                    cameraPreview = new CameraPreview(getContext(), camera, cameraId);
                    // Any previous preview view is removed so only one surface is attached to the
                    // container.
                    mCameraPreview.removeAllViews();
                    mCameraPreview.addView(cameraPreview);
                    // Registers this fragment for per-frame callbacks, which is how
                    // captureRequested is ever served.
                    camera.setPreviewCallback(this);
                    enableControls();
                }
            } catch (Exception ex) {
                // On failure the controls stay disabled, since enableControls is skipped.
                ex.printStackTrace();
            }
        }
    }

    /**
     * The order matters: frames are stopped first so none arrive during release, and the preview
     * view's surface callback is detached before the camera goes away.
     */
    private void releaseCamera() {
        flashOn = false;

        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                cameraPreview.getHolder().removeCallback(cameraPreview);
                camera.release();
                // Counted only when the release completes without throwing.
                stopCount++;
                // Cleared so openCamera2 opens a new camera instead of restarting a released one.
                camera = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onError(Exception ex) {
        // Timeouts get their own message; every other error is printed and reported generically.
        if (ex instanceof SocketTimeoutException) {
            showErrorAndRestart("Connection time out");
        } else {
            ex.printStackTrace();
            showErrorAndRestart("Server request error");
        }
        // Frees loader id 0 so the next capture can start a fresh request under the same id.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onSuccess(Response<ResponseBody> data) {
        ResponseBody apiResponse = data.body();

        String jsonString = null;
        if (apiResponse != null) {
            try {
                // The body can be read only once, so it is copied into a string here.
                jsonString = apiResponse.string();
            } catch (IOException e) {
                // A read failure goes to onError, which also restarts the camera and destroys the
                // loader.
                onError(e);
                return;
            }
        }

        // An empty body is reported as "math not found"; a failed read is a request error.
        if (jsonString == null || jsonString.isEmpty()) {
            showErrorAndRestart(getString(R.string.math_not_found));
        } else {
            Gson gson = new Gson();
            DetectionResult result = gson.fromJson(jsonString, DetectionResult.class);

            // Success needs a non-empty latex_list. Otherwise the server's error text is shown if
            // present, else the generic not-found message.
            if (result == null || result.latex_list == null || result.latex_list.size() <= 0) {
                if (result != null && result.error != null && !result.error.isEmpty())
                    showErrorAndRestart(result.error);
                else
                    showErrorAndRestart(getString(R.string.math_not_found));
            } else {
                // The solver button is enabled before the result is handed on.
                btnGoSolver.setEnabled(true);
                handleDetection(result);
            }
            getLoaderManager().destroyLoader(0);
        }
    }

    /**
     * Runs on the loader thread and uses frameParameters, the copy taken when the frame arrived.
     * The frame is compressed to JPEG at quality 90 and decoded, turned to portrait, and shown in
     * the blink. It is then cropped around the frame center to the crop box's proportion of the
     * fragment view, and halved in both sides.
     */
    private Bitmap cropBitmap(byte[] frameData) {
        Bitmap img = null;
        ByteArrayOutputStream stream;
        byte[] byteArray;

        Camera.Parameters parameters = frameParameters;
        stream = new ByteArrayOutputStream();
        YuvImage image = new YuvImage(frameData, parameters.getPreviewFormat(), parameters.getPreviewSize().width, parameters.getPreviewSize().height, null);
        image.compressToJpeg(new Rect(0, 0, parameters.getPreviewSize().width, parameters.getPreviewSize().height), 90, stream);

        byteArray = stream.toByteArray();
        img = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        try {
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Landscape frames are turned 90 degrees to portrait; square or portrait frames are kept
        // as they are.
        if (img.getWidth() > img.getHeight())
            img = Base64Utils.rotateBitmap(img, 90);

        showBlinkAnimation(img);

        // Map the crop control's area from view coordinates onto the preview frame
        Rect rect = new Rect(mCropControl.getLeft(), mCropControl.getTop(), mCropControl.getRight(), mCropControl.getBottom());
        // The halved corner width is subtracted from both crop sides, so the corner handles are
        // not counted in the crop area.
        int w = (int) getResources().getDimension(R.dimen.crop_corner_width_halved);
        int previewWidth = getView().getWidth();
        int previewHeight = getView().getHeight();
        int rw = rect.width() - w;
        int rh = rect.height() - w;

        // Only the crop box's size is used; the crop is always centered on the frame center,
        // wherever the box sits.
        int cameraCenterX = img.getWidth() / 2;
        int cameraCenterY = img.getHeight() / 2;

        // Example: a 1280x720 frame rotates to 720x1280. With a 600x300 box, w=30 and a 1080x1920
        // view, rw=570 and rh=270, so targetWidth=570*720/1080=380 and
        // targetHeight=270*1280/1920=180. Then x=360-190=170 and y=640-90=550.
        int targetWidth = rw * img.getWidth() / previewWidth;
        int targetHeight = rh * img.getHeight() / previewHeight;

        int x = cameraCenterX - targetWidth / 2;
        int y = cameraCenterY - targetHeight / 2;

        final String osVersion = DeviceInfo.getOsVersion();
        Answers.getInstance().logCustom(new CustomEvent("Cropping image on " + osVersion + " orig: h=" + img.getHeight() + ", to targetHeight= " + targetHeight));

        Bitmap croppedBitmap = ImageCropper.cropBitmap(img, x, y, targetWidth, targetHeight, getActivity());
        // The division is integer division, so Math.round changes nothing: 380x180 becomes 190x90,
        // and an odd side such as 181 becomes 90.
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, Math.round(targetWidth / 2), Math.round(targetHeight / 2), false);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCropStatusTextView.setText(R.string.processing_image);
                Answers.getInstance().logCustom(new CustomEvent("Cropped, orig res (Legacy Camera): w=" + scaledBitmap.getWidth() * 1.5 + ", h=" + scaledBitmap.getHeight() * 1.5 + ", but was reduced by `/1.5`"));
            }
        });
        return scaledBitmap;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Called for every preview frame, but does work only once per capture request.
        if (captureRequested) {
            captureRequested = false;
            // Parameters are read here on the callback thread, while the camera is still open;
            // cropBitmap reads this copy later.
            frameParameters = camera.getParameters();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Raises the priority of the shared AsyncTask worker thread for the request
                    // setup.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    PrirerenAPIv3Service apiService = ApiServiceFactory.createService(PrirerenAPIv3Service.class, AppCredentials.getInstance());
                    ProcessImageRequest request = new ProcessImageRequest(getActivity(), apiService, data);
                    // Loader id 0 is the same id that onSuccess and onError destroy, and the
                    // results come back to this fragment.
                    LoaderHelper.startLoader(getLoaderManager(), 0, request, LegacyCameraFragment.this);
                }
            });
        }
    }

    /**
     * Static, so it holds no fragment reference of its own and reaches the cropping code through
     * the static instance.
     */
    static class ProcessImageRequest extends AsyncDataLoader {
        /**
         * The raw preview bytes as delivered to onPreviewFrame, decoded later with
         * frameParameters.
         */
        byte[] imageData;

        @Override
        public Object loadData(Object apiService) throws IOException {
            // The service arrives as an Object from the base loader and is cast back to the API
            // type.
            return processImage((PrirerenAPIv3Service)apiService);
        }

        public ProcessImageRequest(Context context, PrirerenAPIv3Service apiService, byte[] imageData) {
            super(context, apiService);
            this.imageData = imageData;
        }

        public Response<ResponseBody> processImage(PrirerenAPIv3Service service) throws IOException {
            // Uses whichever fragment ran onCreate last, together with that fragment's
            // frameParameters.
            Bitmap bitmap = instance.cropBitmap(this.imageData);
            if (bitmap == null)
                throw new IOException("Acme crop image failure");
            Answers.getInstance().logCustom(new CustomEvent("Cropped image orig res: w=" + bitmap.getWidth() * 1.5 + ", h=" + bitmap.getHeight() * 1.5 + ", but was / 1.5"));
            SingleProcessRequest singleProcessRequest = new SingleProcessRequest(bitmap);
            // Executes the call synchronously on the loader's thread and returns the raw response,
            // which onSuccess parses.
            return service.processSingleImage(singleProcessRequest).execute();
        }
    }
}
