/*
 * Binds a Camera2Fragment to views in its inflated layout and sends taps on seven of them to the
 * fragment's handler methods. The constructor looks up each view by id, casts it to the field's
 * type and stores it in the target. Each clickable view gets a listener that calls the matching
 * target method. The clickable views are also kept in this object so that unbind can remove their
 * listeners. unbind clears every field it set, then drops the target, so a second call throws
 * IllegalStateException.
 */
package com.prireren.mathpixandroid.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prireren.android_camera_module.camera.AutoFitTextureView;
import com.prireren.mathpixandroid.R;

public class Camera2Fragment_ViewBinding<T extends Camera2Fragment> implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; null means the bindings are already cleared.
     */
    protected T target;

    /**
     * Views that carry click listeners, kept here because unbind nulls the target's own fields and
     * still needs these views to remove the listeners.
     */
    private View viewGoSolver;
    private View viewCaptureButton;
    private View viewFlashlight;
    private View viewMenu;
    private View viewContactus;
    private View viewRateus;
    private View viewCancelHideSheet;

    public Camera2Fragment_ViewBinding(final T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent from source or the view is not of the
        // given class, so construction fails at once rather than leaving a null field.
        target.rlCropControlContainer = Utils.findRequiredViewAsType(source, R.id.rlCropControlContainer, "field 'rlCropControlContainer'", RelativeLayout.class);
        View view;
        // The description names both the field and the method, so if the id is missing the error
        // says what depended on it.
        view = Utils.findRequiredView(source, R.id.btnGoSolver, "field 'btnGoSolver' and method 'onGoSolverClicked'");
        target.btnGoSolver = Utils.castView(view, R.id.btnGoSolver, "field 'btnGoSolver'", ImageView.class);
        viewGoSolver = view;
        // The debouncing listener passes a tap to doClick, and quick repeated taps are not all
        // forwarded; the anonymous class captures the final target, which is why target is
        // declared final.
        viewGoSolver.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onGoSolverClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.ivCaptureButton, "field 'ivCaptureButton' and method 'onTakePhotoButtonClicked'");
        target.ivCaptureButton = Utils.castView(view, R.id.ivCaptureButton, "field 'ivCaptureButton'", ImageView.class);
        viewCaptureButton = view;
        viewCaptureButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTakePhotoButtonClicked();
            }
        });
        // The layout id btnFlashlight fills the field ivFlashlight; the description string uses
        // the field name so lookup errors name the field that failed.
        view = Utils.findRequiredView(source, R.id.btnFlashlight, "field 'ivFlashlight' and method 'onFlashlightClicked'");
        target.ivFlashlight = Utils.castView(view, R.id.btnFlashlight, "field 'ivFlashlight'", ImageView.class);
        viewFlashlight = view;
        viewFlashlight.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFlashlightClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnMenu, "field 'ivMenu' and method 'onMenuClicked'");
        target.ivMenu = Utils.castView(view, R.id.btnMenu, "field 'ivMenu'", ImageView.class);
        viewMenu = view;
        viewMenu.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMenuClicked();
            }
        });
        // These four views take no click handler, so a single typed lookup is enough and no view
        // is kept for unbind.
        target.mCropStatusTextView = Utils.findRequiredViewAsType(source, R.id.crop_status_text_view, "field 'mCropStatusTextView'", TextView.class);
        target.mCropControl = Utils.findRequiredViewAsType(source, R.id.crop_control, "field 'mCropControl'", RelativeLayout.class);
        target.ivBlink = Utils.findRequiredViewAsType(source, R.id.ivBlink, "field 'ivBlink'", ImageView.class);
        target.mCameraSnapshot = Utils.findRequiredViewAsType(source, R.id.camera_snapshot, "field 'mCameraSnapshot'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.llContactus, "field 'llContactus' and method 'onContactusClicked'");
        target.llContactus = Utils.castView(view, R.id.llContactus, "field 'llContactus'", LinearLayout.class);
        viewContactus = view;
        viewContactus.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onContactusClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.llRateus, "field 'llRateus' and method 'onRateusClicked'");
        target.llRateus = Utils.castView(view, R.id.llRateus, "field 'llRateus'", LinearLayout.class);
        viewRateus = view;
        viewRateus.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRateusClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.llCancelHideSheet, "field 'llCancelHideSheet' and method 'onCancelHideSheetClicked'");
        target.llCancelHideSheet = Utils.castView(view, R.id.llCancelHideSheet, "field 'llCancelHideSheet'", LinearLayout.class);
        viewCancelHideSheet = view;
        viewCancelHideSheet.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelHideSheetClicked();
            }
        });
        target.rlBottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'rlBottomSheet'", RelativeLayout.class);
        target.autoFitTextureView = Utils.findRequiredViewAsType(source, R.id.autofit_texture_view, "field 'autoFitTextureView'", AutoFitTextureView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Guards against a second unbind, since every field below would already be null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.rlCropControlContainer = null;
        // Removing each listener before nulling the field stops the view from holding the fragment
        // through the captured target and stops later taps reaching a cleared fragment.
        viewGoSolver.setOnClickListener(null);
        target.btnGoSolver = null;
        viewCaptureButton.setOnClickListener(null);
        target.ivCaptureButton = null;
        viewFlashlight.setOnClickListener(null);
        target.ivFlashlight = null;
        viewMenu.setOnClickListener(null);
        target.ivMenu = null;
        target.mCropStatusTextView = null;
        target.mCropControl = null;
        target.ivBlink = null;
        target.mCameraSnapshot = null;
        viewContactus.setOnClickListener(null);
        target.llContactus = null;
        viewRateus.setOnClickListener(null);
        target.llRateus = null;
        viewCancelHideSheet.setOnClickListener(null);
        target.llCancelHideSheet = null;
        target.rlBottomSheet = null;
        target.autoFitTextureView = null;

        // Clearing the reference last makes any later unbind call hit the guard above.
        this.target = null;
    }
}
