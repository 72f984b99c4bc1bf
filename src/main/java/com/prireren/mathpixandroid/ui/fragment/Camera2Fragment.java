/*
 * Runs a camera screen that shows a live preview and lets the user frame a region with a draggable
 * crop control. It photographs that region, uploads it for recognition, and passes the parsed
 * result to a listener. A presenter drives the camera and calls back into this fragment through
 * the view contract. A capture runs from the capture button to the presenter's takePicture, then
 * to onImageAvailable, which starts an ImageUploadTask loader. Its processImage reaches the
 * cropping code through the static instance field, uploads the bitmap, and the response arrives in
 * onSuccess or onError. State shared across these callbacks includes instance, capturing,
 * snapshotState and retryCount.
 */
package com.prireren.mathpixandroid.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.prireren.android_camera_module.camera.AutoFitTextureView;
import com.prireren.android_camera_module.camera.CameraContract;
import com.prireren.android_camera_module.camera.CameraController;
import com.prireren.android_camera_module.cropcontrol.CropController;
import com.prireren.android_camera_module.info.Analytics;
import com.prireren.android_camera_module.info.Base64Utils;
import com.prireren.android_camera_module.info.ClickUtils;
import com.prireren.android_camera_module.info.DeviceInfo;
import com.prireren.android_camera_module.info.ImageCropper;
import com.prireren.android_camera_module.info.IntentHelper;
import com.prireren.android_camera_module.info.PermissionHelper;
import com.prireren.android_camera_module.solver.Modes;
import com.prireren.mathpixandroid.R;
import com.prireren.mathpixandroid.api.ApiServiceFactory;
import com.prireren.mathpixandroid.credentials.AppCredentials;
import com.prireren.mathpixandroid.loader.AsyncDataLoader;
import com.prireren.mathpixandroid.loader.LoaderCallback;
import com.prireren.mathpixandroid.loader.LoaderHelper;
import com.prireren.mathpixandroid.ui.activity.MainActivity;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Plays three roles at once: the presenter's camera view, the receiver of the camera permission
 * result, and the loader callback that gets the upload response.
 */
public class Camera2Fragment extends MainActivityFragment implements ActivityCompat.OnRequestPermissionsResultCallback, CameraContract.CameraView, LoaderCallback<Response<ResponseBody>> {

    @BindView(R.id.autofit_texture_view)
    AutoFitTextureView autoFitTextureView;
    @BindView(R.id.ivCaptureButton)
    ImageView ivCaptureButton;

    /**
     * Set in onCreate to the most recently created fragment; the static ImageUploadTask has no
     * outer reference and uses it to call cropBitmapFromImage.
     */
    private static Camera2Fragment instance;
    @BindView(R.id.btnMenu)
    ImageView ivMenu;
    @BindView(R.id.bottom_sheet)
    RelativeLayout rlBottomSheet;
    @BindView(R.id.llCancelHideSheet)
    LinearLayout llCancelHideSheet;
    @BindView(R.id.llRateus)
    LinearLayout llRateus;
    @BindView(R.id.llContactus)
    LinearLayout llContactus;
    @BindView(R.id.btnFlashlight)
    ImageView ivFlashlight;
    @BindView(R.id.rlCropControlContainer)
    RelativeLayout rlCropControlContainer;
    @BindView(R.id.crop_control)
    RelativeLayout mCropControl;
    @BindView(R.id.camera_snapshot)
    ImageView mCameraSnapshot;
    @BindView(R.id.crop_status_text_view)
    TextView mCropStatusTextView;
    @BindView(R.id.ivBlink)
    ImageView ivBlink;
    @BindView(R.id.btnGoSolver)
    ImageView btnGoSolver;
    /**
     * Injected through accept and must be in place before onViewCreated, which hands it the
     * texture view.
     */
    private CameraContract.CameraPresenter presenter;
    private BottomSheetBehavior bottomSheet;
    private int solverMode = Modes.SolverKind.Solver.getValue();
    private CropController cropController;
    /**
     * How many extra layout passes onCameraStarted will wait while the texture view still has zero
     * height; it is only decremented, never reset, so at most five retries happen over the
     * fragment's life.
     */
    int retryCount = 5;
    /**
     * Stops resumeCamera from posting onResume again until onPause clears it.
     */
    private boolean capturing = false;
    private int blinkColor;
    private MediaPlayer shutterSound;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int BACKGROUND_LOADER_ID = 0;
    /**
     * Drives showSnapshot: 1 means the next blink end reveals the snapshot and switches to 0; at 0
     * a blink end hides the overlay; onInitViews restores 1.
     */
    private int snapshotState = 1;
    /**
     * The inflated root view; its height is the reference for button placement and for mapping the
     * screen's vertical center into the captured bitmap.
     */
    private CoordinatorLayout rootLayout;


    @Override
    public void accept(CameraContract.CameraPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void requestCameraPermission() {
        // When the platform says a rationale is due, the explanation dialog is shown first, and
        // its OK button issues the actual request.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            new Camera2Fragment.ConfirmationDialog().show(getChildFragmentManager(), "dialog");
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void setFlashlightVisibility(int visibility) {
        ivFlashlight.setVisibility(visibility);
    }

    @Override
    public void showFlashOn() {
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
    public void onCameraStarted() {
        // Reads the full display size rather than this view's size; only the larger of the two
        // dimensions is later passed on.
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        final int screenHeight = dm.heightPixels;
        final int screenWidth = dm.widthPixels;


        btnGoSolver.setVisibility(View.VISIBLE);
        ivCaptureButton.setVisibility(View.VISIBLE);

        // The listener removes itself before doing anything, so each registration fires once. If
        // the texture view is still unmeasured, onCameraStarted runs again and registers a fresh
        // listener. Once retryCount hits zero, layout proceeds even with a zero height.
        autoFitTextureView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        autoFitTextureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (autoFitTextureView.getHeight() == 0 && retryCount > 0) {
                            retryCount--;
                            onCameraStarted();
                        } else {
                            int h = screenWidth > screenHeight ? screenWidth : screenHeight;
                            layoutButtons(h);
                        }
                    }
                });
    }

    /**
     * Places the two bottom buttons and caps the crop control's height by comparing the texture
     * view's height with the root's height. There are three cases: the preview is shorter, taller
     * or equal.
     */
    private void layoutButtons(int h) {
        int rootHeight = rootLayout.getHeight();
        if (autoFitTextureView.getHeight() < rootHeight) {
            // Centers the button in half of the strip the preview leaves free; e.g. root 1920,
            // texture 1440, button 200 gives (1920-1440)/2 - 100 = 140.
            int solverBottomMargin = (rootHeight - autoFitTextureView.getHeight()) / 2 - btnGoSolver.getHeight() / 2;
            RelativeLayout.LayoutParams solverLayoutParams = (RelativeLayout.LayoutParams) btnGoSolver.getLayoutParams();
            solverLayoutParams.bottomMargin = solverBottomMargin;

            btnGoSolver.setLayoutParams(solverLayoutParams);

            int captureBottomMargin = (rootHeight - autoFitTextureView.getHeight()) / 2 - ivCaptureButton.getHeight() / 2;
            RelativeLayout.LayoutParams captureLayoutParams = (RelativeLayout.LayoutParams) ivCaptureButton.getLayoutParams();
            captureLayoutParams.bottomMargin = captureBottomMargin;

            ivCaptureButton.setLayoutParams(captureLayoutParams);

            int rootCenterY = rootHeight / 2;
            // Twice the distance from the screen's center to the preview's bottom edge; e.g.
            // texture 1440, root 1920 gives (1440-960)*2 = 960.
            int maxCropHeight = (autoFitTextureView.getHeight() - rootCenterY) * 2;

            cropController.setMaxHeight(maxCropHeight);


        } else if (autoFitTextureView.getHeight() > rootHeight) {
            // When the preview overflows the root, each button's top margin is derived from its
            // current bottom margin, and the crop height is capped 120 pixels below the root
            // height.
            RelativeLayout.LayoutParams solverLayoutParams = (RelativeLayout.LayoutParams) btnGoSolver.getLayoutParams();
            solverLayoutParams.topMargin = rootHeight - solverLayoutParams.bottomMargin;
            RelativeLayout.LayoutParams captureLayoutParams = (RelativeLayout.LayoutParams) ivCaptureButton.getLayoutParams();
            captureLayoutParams.topMargin = rootHeight - captureLayoutParams.bottomMargin;
            cropController.setMaxHeight(rootHeight - 120);

        } else {
            cropController.setMaxHeight(rootHeight - 120);
        }


        btnGoSolver.setVisibility(View.VISIBLE);
        ivCaptureButton.setVisibility(View.VISIBLE);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                // An empty result array (a cancelled request) also counts as a denial and shows
                // the error dialog.
                if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    CameraController.ErrorDialog.newInstance(getString(R.string.camera_permission_needed))
                            .show(getChildFragmentManager(), "dialog");
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void closeMenu() {
        hideSheet();
    }

    @Override
    public boolean isMenuOpen() {
        // The sheet only moves between HIDDEN and COLLAPSED here, so COLLAPSED is its visible,
        // open state.
        return bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    }

    @Override
    public void resumeCamera() {
        // The flag is set before posting, so repeated calls before the next onPause post onResume
        // only once.
        if (getActivity() != null && !capturing) {

            capturing = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onResume();
                }
            });
        }
    }

    @Override
    public void pauseCamera() {
        // Runs the lifecycle onPause directly, which closes the camera, stops its thread and
        // clears capturing.
        onPause();

    }

    /**
     * Decodes the first image plane as an encoded picture and turns it upright. It posts the
     * snapshot to the UI, then scales the on-screen crop control into bitmap pixels and cuts out
     * that rectangle. The rectangle is centered horizontally and on the screen's vertical center.
     * It returns a bitmap reduced by 1.5, or null when the preview height is zero or cropping
     * fails.
     */
    private Bitmap cropBitmapFromImage(Image image) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // A landscape-shaped decode is rotated 90 degrees so its axes match the portrait preview
        // used in the ratios below.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            bitmap = Base64Utils.rotateBitmap(bitmap, 90);
        }
        final Bitmap finalBitmap = bitmap;
        // View changes are posted to the UI thread because this method is called from the upload
        // task's processImage.
        instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout.LayoutParams) mCameraSnapshot.getLayoutParams()).height = autoFitTextureView.getHeight();
                showSnapshot(finalBitmap);
            }
        });

        float previewHeight = presenter.getPreviewHeight();
        float previewWidth = presenter.getPreviewWidth();

        // A zero preview height would divide by zero in the ratios below; the null return is
        // turned into an IOException by processImage.
        if (previewHeight == 0) {
            return null;
        }

        // the screen's vertical center mapped into bitmap coordinates
        double offsetY = (double) bitmap.getHeight() / previewHeight;
        // Example: bitmap height 4000, preview height 2000, root height 1800 give offsetY 2.0 and
        // fovOffsetY floor(2.0 * 900) = 1800; the half-height uses integer division.
        int fovOffsetY = (int) Math.floor(offsetY * (rootLayout.getHeight() / 2));

        int margin = (int) getResources().getDimension(R.dimen.crop_corner_width);
        int fovCropWidth = mCropControl.getWidth() - margin;                            // crop control size without the corner margin
        int fovCropHeight = mCropControl.getHeight() - margin;

        int beginX = bitmap.getWidth() / 2;                                                // horizontal center of the bitmap
        int beginY = fovOffsetY;

        // Scales the crop control size by bitmap-to-preview ratios; e.g. control 600 wide with a
        // 40 margin gives 560, and with bitmap 3000 and preview 1500 that becomes 1120.
        int outputWidth = (int) Math.floor(fovCropWidth * bitmap.getWidth() / previewWidth);
        int outputHeight = (int) Math.floor(fovCropHeight * bitmap.getHeight() / previewHeight);

        String info = DeviceInfo.getInfo();
        Bitmap croppedBitmap;
        try {
            // The origin is the center point minus half the output size. An
            // IllegalArgumentException from the cropper is logged as an analytics event with the
            // sizes involved, then the capture view is reset, a toast is shown and null is
            // returned.
            croppedBitmap = ImageCropper.cropBitmap(bitmap, beginX - outputWidth / 2, beginY - outputHeight / 2, outputWidth,
                    outputHeight, getActivity());
        } catch (IllegalArgumentException e) {
            Answers.getInstance().logCustom(new CustomEvent
                    (   "Crop crash2.1.1" + info +
                            "bmorig.h" + "=" + bitmap.getHeight() +
                            ",bmorig.w=" + bitmap.getWidth() +
                            "" + previewHeight + "" +
                            previewWidth + "" +
                            beginY + "" +
                            (beginY - outputHeight / 2) + "" +
                            (beginY - outputHeight / 2 + outputHeight) + "" +
                            rootLayout.getHeight()));

            resetCaptureView();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(getString(R.string.to_big_image));
                }
            });
            return null;
        }
        // Shrinks by 1.5 before upload; e.g. 1120 by 840 becomes round(746.67) = 747 by 560.
        Bitmap smallerBitmap = Bitmap.createScaledBitmap(croppedBitmap, (int) Math.round(outputWidth / 1.5), (int) Math.round(outputHeight / 1.5), false);
        // Resets the buffer's position and limit after its bytes were copied out.
        buffer.clear();


        return smallerBitmap;
    }

    /**
     * Plays the blink animation twice (one repeat) and keeps its last frame. At the start it plays
     * the shutter sound and dims the crop container. At the end it reveals the snapshot when
     * snapshotState is 1, or hides the blink overlay when it is already 0.
     */
    private void showSnapshot(final Bitmap bitmap) {
        if (getContext() != null) {

            ivBlink.setVisibility(View.VISIBLE);
            Animation snapshotBlinkAnim = AnimationUtils.loadAnimation(getContext(), R.anim.camera_blink);
            snapshotBlinkAnim.setFillAfter(true);
            snapshotBlinkAnim.setRepeatCount(1);
            snapshotBlinkAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    shutterSound.start();
                    rlCropControlContainer.setBackgroundColor(blinkColor);

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (snapshotState == 1) {
                        snapshotState = 0;
                        mCameraSnapshot.setVisibility(View.VISIBLE);
                        mCameraSnapshot.setImageBitmap(bitmap);
                        mCropStatusTextView.setText(R.string.processing_image);
                    } else if (snapshotState == 0) {
                        ivBlink.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            ivBlink.startAnimation(snapshotBlinkAnim);


        }
    }

    /**
     * Without permissions it asks for them. If the menu is open, a tap only closes it and takes no
     * photo. Otherwise controls are disabled before takePicture, so no second capture can start
     * until they are enabled again.
     */
    @OnClick
    void onTakePhotoButtonClicked() {
        if (!PermissionHelper.hasPermissions(getActivity())) {
            PermissionHelper.requestPermissions(getActivity());
        } else if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            Analytics.getInstance(getContext()).logEvent(Analytics.EventType.TakeImageWithButton);
            Analytics.getInstance(getContext()).logParam(Analytics.ParamType.NumPhotos);
            mCropStatusTextView.setText(R.string.taking_picture);
            disableControls();

            presenter.takePicture();

        }
    }

    /**
     * Sends null rather than a new result; this button is enabled only after a successful response
     * or when the activity already holds a result (see onInitViews).
     */
    @OnClick
    void onGoSolverClicked() {
        hideSheet();
        sendDetectionResult(null);
    }

    @OnClick
    void onFlashlightClicked() {
        hideSheet();
        presenter.toggleFlash();
    }

    @OnClick
    void onMenuClicked() {
        toggleSheet();
    }

    private void toggleSheet() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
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
     * Acts only when the sheet is open, so every control can call it without first checking the
     * sheet's state.
     */
    private void hideSheet() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @OnClick
    void onCancelHideSheetClicked() {
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Publishes this fragment for ImageUploadTask before any view or loader exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    /**
     * Binds views, sets per-button click delays and builds the crop controller. It starts with the
     * menu hidden and capture controls disabled. restartCamera's timer enables them again later.
     * The root of the layout must be a CoordinatorLayout for the cast to hold.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera_2, container, false);
        ButterKnife.bind(this, v);
        ButterKnife.apply(ivCaptureButton, ENABLE_CLICK_ACTION);
        ButterKnife.apply(ivCaptureButton, DISABLE_TOUCH_ACTION);
        ButterKnife.apply(btnGoSolver, ENABLE_CLICK_ACTION);
        ButterKnife.apply(btnGoSolver, DISABLE_TOUCH_ACTION);
        ButterKnife.apply(ivFlashlight, ENABLE_CLICK_ACTION);
        ButterKnife.apply(ivFlashlight, DISABLE_TOUCH_ACTION);
        ButterKnife.apply(ivMenu, ENABLE_CLICK_ACTION);
        ButterKnife.apply(ivMenu, DISABLE_TOUCH_ACTION);

        ClickUtils.setClickDelay(1000, ivFlashlight);
        ClickUtils.setClickDelay(2000, ivCaptureButton);
        ClickUtils.setClickDelay(500, btnGoSolver);
        ClickUtils.setClickDelay(500, ivMenu);

        setupCropControl(v);
        bottomSheet = BottomSheetBehavior.from(rlBottomSheet);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        disableControls();
        rootLayout = (CoordinatorLayout) v;
        btnGoSolver.setEnabled(false);
        return v;
    }

    /**
     * Unlike enableControls this runs on the caller's thread; every caller shown here is already
     * on the UI thread.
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

    public void enableControls() {
        if (getActivity() != null) {
            // Posted to the UI thread because restartCamera calls this from a Timer thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivCaptureButton.setClickable(true);
                    ivFlashlight.setClickable(true);
                    mCropControl.setClickable(true);
                    ivFlashlight.setEnabled(true);
                    ivCaptureButton.setEnabled(true);
                    mCropControl.setEnabled(true);
                }
            });
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Needs presenter to have been set through accept already.
        presenter.setTextureView(autoFitTextureView);
    }

    /**
     * Restores the idle views, then re-enables controls 2000 milliseconds later on a new Timer's
     * thread, giving the preview time to restart.
     */
    public void restartCamera() {
        onInitViews();
        disableControls();
        TimerTask enableControlsTask = new TimerTask() {
            @Override
            public void run() {
                enableControls();
            }
        };

        new Timer().schedule(enableControlsTask, 2000);
    }


    /**
     * Every resume restarts the capture view, which restarts the preview.
     */
    @Override
    public void onResume() {
        super.onResume();
        resetCaptureView();
    }

    @Override
    public void createPreviewSession() {
        presenter.startPreview();
    }

    @Override
    public void resetCaptureView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restartCamera();
                    presenter.startPreview();
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Clearing the flag first lets the next resumeCamera post onResume again; the camera is
        // closed before its thread is stopped.
        capturing = false;
        presenter.closeCamera();
        presenter.stopCameraThread();
        super.onPause();
    }

    private void sendDetectionResult(final DetectionResult result) {
        // Drops the result while detached; listener comes from the base class.
        if (listener != null && getActivity() != null) {
            listener.onDetectionResult(result);
        }
    }

    /**
     * Closes the camera, then resetCaptureView posts a preview restart. The message is shown in a
     * dialog whose retry button reinitializes the views. Controls are enabled right away as well
     * as by restartCamera's timer.
     */
    private void showErrorMessage(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presenter.closeCamera();
                resetCaptureView();
                if (getContext() != null) {
                    showDialog(message, retryClickListener);
                }
                enableControls();
            }
        });
    }


    DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            onInitViews();

        }
    };

    /**
     * OK asks again through the parent fragment, so the answer reaches the parent's
     * onRequestPermissionsResult. Cancel closes the hosting activity.
     */
    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Fragment parentFragment = getParentFragment();
            return new AlertDialog.Builder(getContext())
                    .setMessage(R.string.camera_permission_needed)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            parentFragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Activity activity = parentFragment.getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            })
                    .create();
        }
    }

    /**
     * Touching a crop corner switches the status text to the release prompt and closes the menu;
     * releasing does nothing here.
     */
    public void setupCropControl(final View rootView) {
        mCropStatusTextView.setText(R.string.start_dragging_crop);
        cropController = new CropController(mCropControl, new CropController.CropListener() {
            @Override
            public void onCornerDown() {
                mCropStatusTextView.setText(R.string.release_to_take_photo);
                hideSheet();
            }

            @Override
            public void onCornerUp() {
            }
        });
    }

    /**
     * Returns the screen to its idle state: the default crop size, no snapshot, focus unlocked,
     * overlays hidden and a transparent background. The solver button is enabled only if the host
     * activity already holds a detection result. snapshotState is reset to 1 for the next capture.
     */
    @Override
    public void onInitViews() {
        if (mCameraSnapshot != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        mCropStatusTextView.setText(R.string.start_dragging_crop);
                        ViewGroup.LayoutParams rlRect = mCropControl.getLayoutParams();
                        rlRect.width = (int) getResources().getDimension(R.dimen.crop_control_width);
                        rlRect.height = (int) getResources().getDimension(R.dimen.crop_control_height);
                        mCropControl.setLayoutParams(rlRect);
                        mCameraSnapshot.setImageBitmap(null);
                        presenter.unlockFocus();
                        ivBlink.setVisibility(View.GONE);
                        mCameraSnapshot.setVisibility(View.GONE);
                        // Assumes the host is a MainActivity; any other host makes this cast
                        // throw.
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity.getDetectionResult() == null) {
                            btnGoSolver.setEnabled(false);
                        } else {
                            btnGoSolver.setEnabled(true);
                        }
                        rlCropControlContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        snapshotState = 1;
                    }
                }
            });
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Builds a fresh service for each captured image. The task takes the image from the reader
        // in its constructor, before the loader starts.
        PrirerenAPIv3Service prirerenAPIService = ApiServiceFactory.createService(PrirerenAPIv3Service.class,
                AppCredentials.getInstance());

        ImageUploadTask imageUploadTask = new ImageUploadTask(getActivity(), prirerenAPIService, reader);
        LoaderHelper.startLoader(getLoaderManager(), BACKGROUND_LOADER_ID,
                imageUploadTask, this);
    }

    @Override
    public void showCameraStatus(String status) {
        super.showToast(status);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        blinkColor = getResources().getColor(R.color.transparent_black_70_percents);
        shutterSound = MediaPlayer.create(getContext(), R.raw.camera_shutter_click);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        shutterSound.release();
    }

    /**
     * A timeout gets its own message; any other failure prints its stack trace and gets a generic
     * one. Both destroy the loader with the fixed id.
     */
    @Override
    public void onError(Exception exception) {
        if (exception instanceof SocketTimeoutException) {
            showErrorMessage("Connection time out");
        } else {
            exception.printStackTrace();
            showErrorMessage("Server request error");
        }
        getLoaderManager().destroyLoader(BACKGROUND_LOADER_ID);
    }

    @Override
    public void onSuccess(Response<ResponseBody> response) {
        String jsonString = null;
        try {
            // Reading the body can fail with an IOException, which is handed to onError instead of
            // parsing.
            jsonString = response.body().string();
        } catch (IOException e) {
            onError(e);
            return;
        }

        if (jsonString != null && !jsonString.isEmpty()) {
            Gson gson = new Gson();
            DetectionResult result = gson.fromJson(jsonString, DetectionResult.class);
            // A non-empty latex_list counts as success. Otherwise a server error text is shown if
            // present, or else the math-not-found message.
            if (result != null && result.latex_list != null && result.latex_list.size() > 0) {
                btnGoSolver.setEnabled(true);
                sendDetectionResult(result);
            } else if (result != null && result.error != null && !result.error.isEmpty()) {
                showErrorMessage(result.error);
            } else {
                showErrorMessage(getString(R.string.math_not_found));
            }
            getLoaderManager().destroyLoader(BACKGROUND_LOADER_ID);
        } else {
            showErrorMessage(getString(R.string.math_not_found));
        }
    }

    /**
     * Static, so it keeps no reference to the fragment; it reaches the cropping code only through
     * the static instance.
     */
    static class ImageUploadTask extends AsyncDataLoader {
        private Image image;
        private ImageReader imageReader;

        @Override
        public Object loadData(Object service) throws IOException {
            return processImage((PrirerenAPIv3Service) service);
        }

        public ImageUploadTask(Context context, PrirerenAPIv3Service service, ImageReader imageReader) {
            super(context, service);
            this.imageReader = imageReader;
            // Takes the next frame at construction time; a null reader leaves image null.
            image = this.imageReader != null ? this.imageReader.acquireNextImage() : null;
        }

        public Response<ResponseBody> processImage(PrirerenAPIv3Service service) throws IOException {

            // Raises the priority of whichever thread runs processImage for the rest of its work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            Bitmap croppedBitmap = instance.cropBitmapFromImage(image);

            if (croppedBitmap == null) {
                // Turns a failed crop into an exception out of loadData.
                throw new IOException("Prireren crop image failure");
            }
            // Logs the size as if not shrunk; e.g. 747 by 560 logs "w=1120.5840.0, but was / 1.5".
            Answers.getInstance().logCustom(new CustomEvent("Cropped image orig res: w=" +
                    croppedBitmap.getWidth() * 1.5 + "" + croppedBitmap.getHeight() * 1.5 + ", but was / 1.5"));

            // The image is no longer needed once decoded and cropped, so it and its reader are
            // closed before the upload.
            image.close();
            imageReader.close();

            // Runs the request synchronously and blocks this thread until the response or an
            // IOException arrives.
            return service.processSingleImage(new SingleProcessRequest(croppedBitmap)).execute();
        }
    }

}
