/*
 * Binds the legacy camera fragment's view fields to views in an inflated layout and sends taps on
 * eight of those views to the fragment's handler methods. The constructor looks up each required
 * view by id and casts it to the declared widget type. It then stores the view on the target, and
 * for clickable views it also keeps a private reference and installs a debouncing click listener.
 * unbind undoes all of this: it removes every listener through the kept references, nulls the
 * target's fields, then drops the target so that a second call throws. The binding must be built
 * once the layout exists and unbound before those views are thrown away.
 */
package com.prireren.mathpixandroid.ui.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prireren.mathpixandroid.R;

/**
 * Generic over the fragment type, so a subclass of LegacyCameraFragment can be passed as the
 * target and its fields are set directly.
 */
public class LegacyCameraFragment_ViewBinding<T extends LegacyCameraFragment> implements Unbinder {
  /**
   * Non-null from construction until unbind, and unbind uses null here as its "already cleared"
   * marker.
   */
  protected T target;

  /**
   * Clickable views are also held here, apart from the target's fields, so unbind can still reach
   * each view to remove its listener.
   */
  private View viewBtnGoSolver;

  private View viewCropControl;

  private View viewBtnFlashlight;

  private View viewBtnMenu;

  private View viewLlContactus;

  private View viewLlRateus;

  private View viewLlCancelHideSheet;

  private View viewIvCaptureButton;

  public LegacyCameraFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description string names the field and the handler, so the exception raised when the id
    // is missing from the layout or has the wrong type points at what failed.
    view = Utils.findRequiredView(source, R.id.btnGoSolver, "field 'btnGoSolver' and method 'onGoSolverClicked'");
    target.btnGoSolver = Utils.castView(view, R.id.btnGoSolver, "field 'btnGoSolver'", ImageView.class);
    viewBtnGoSolver = view;
    // A debouncing listener drops a repeat click that arrives before the first one has been
    // handled, so a quick double tap calls onGoSolverClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGoSolverClicked();
      }
    });
    // Views without a click handler use the one-step lookup-and-cast and keep no private
    // reference, because unbind only has to null the target's field for them.
    target.mCropStatusTextView = Utils.findRequiredViewAsType(source, R.id.crop_status_text_view, "field 'mCropStatusTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.crop_control, "field 'mCropControl' and method 'onTapCropView'");
    target.mCropControl = Utils.castView(view, R.id.crop_control, "field 'mCropControl'", RelativeLayout.class);
    viewCropControl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTapCropView();
      }
    });
    target.mCameraPreview = Utils.findRequiredViewAsType(source, R.id.camera_preview, "field 'mCameraPreview'", FrameLayout.class);
    target.mCameraSnapshot = Utils.findRequiredViewAsType(source, R.id.camera_snapshot, "field 'mCameraSnapshot'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btnFlashlight, "field 'ivFlashlight' and method 'onFlashlightClicked'");
    target.ivFlashlight = Utils.castView(view, R.id.btnFlashlight, "field 'ivFlashlight'", ImageView.class);
    viewBtnFlashlight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFlashlightClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnMenu, "field 'ivMenu' and method 'onMenuClicked'");
    target.ivMenu = Utils.castView(view, R.id.btnMenu, "field 'ivMenu'", ImageView.class);
    viewBtnMenu = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMenuClicked();
      }
    });
    target.ivBlink = Utils.findRequiredViewAsType(source, R.id.ivBlink, "field 'ivBlink'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.llContactus, "field 'llContactus' and method 'onContactusClicked'");
    target.llContactus = Utils.castView(view, R.id.llContactus, "field 'llContactus'", LinearLayout.class);
    viewLlContactus = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onContactusClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.llRateus, "field 'llRateus' and method 'onRateusClicked'");
    target.llRateus = Utils.castView(view, R.id.llRateus, "field 'llRateus'", LinearLayout.class);
    viewLlRateus = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRateusClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.llCancelHideSheet, "field 'llCancelHideSheet' and method 'onCancelHideSheetClicked'");
    target.llCancelHideSheet = Utils.castView(view, R.id.llCancelHideSheet, "field 'llCancelHideSheet'", LinearLayout.class);
    viewLlCancelHideSheet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelHideSheetClicked();
      }
    });
    // The bottom sheet container has no listener of its own; taps inside it reach the fragment
    // through the llContactus, llRateus and llCancelHideSheet bindings above.
    target.rlBottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'rlBottomSheet'", RelativeLayout.class);
    // The capture button follows the same pattern: it is cast to ImageView, kept for unbind, and
    // routed to onTakePhotoButtonClicked.
    view = Utils.findRequiredView(source, R.id.ivCaptureButton, "field 'ivCaptureButton' and method 'onTakePhotoButtonClicked'");
    target.ivCaptureButton = Utils.castView(view, R.id.ivCaptureButton, "field 'ivCaptureButton'", ImageView.class);
    viewIvCaptureButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTakePhotoButtonClicked();
      }
    });
    // Every id looked up here is required, so a layout missing any one of them fails while the
    // constructor runs, before any handler can fire.
    target.rlCropControlContainer = Utils.findRequiredViewAsType(source, R.id.rlCropControlContainer, "field 'rlCropControlContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    // Copied to a local so the whole teardown works on one reference while the field is cleared at
    // the end.
    T target = this.target;
    // Calling unbind twice is an error, not a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Listeners are removed before the fields are nulled, so a late click cannot reach a handler
    // on a fragment whose views are already gone.
    viewBtnGoSolver.setOnClickListener(null);
    target.btnGoSolver = null;
    viewCropControl.setOnClickListener(null);
    target.mCropStatusTextView = null;
    target.mCropControl = null;
    target.mCameraPreview = null;
    target.mCameraSnapshot = null;
    viewBtnFlashlight.setOnClickListener(null);
    target.ivFlashlight = null;
    viewBtnMenu.setOnClickListener(null);
    target.ivMenu = null;
    target.ivBlink = null;
    viewLlContactus.setOnClickListener(null);
    target.llContactus = null;
    viewLlRateus.setOnClickListener(null);
    target.llRateus = null;
    viewLlCancelHideSheet.setOnClickListener(null);
    target.llCancelHideSheet = null;
    target.rlBottomSheet = null;
    viewIvCaptureButton.setOnClickListener(null);
    target.ivCaptureButton = null;
    target.rlCropControlContainer = null;

    // Clearing the target last lets this binding be garbage collected apart from the fragment and
    // arms the double-unbind check.
    this.target = null;
  }
}
