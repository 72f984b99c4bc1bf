/*
 * Supplies shared helpers for app fragments: ButterKnife actions that block touches or make views
 * clickable, a no-op hook for view setup, modal OK dialogs, short toasts and debug-only logging.
 */
package com.prireren.mathpixandroid.ui.fragment;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.prireren.android_camera_module.info.BuildConfig;
import com.prireren.android_camera_module.info.TouchListeners;

public class BaseFragment extends Fragment {

  final static ButterKnife.Action<View> DISABLE_TOUCH_ACTION = new ButterKnife.Action<View>() {
    @Override
    public void apply(View view, int index) {
      view.setOnTouchListener(TouchListeners.blocking());
    }
  };

  final static ButterKnife.Action<View> ENABLE_CLICK_ACTION = new ButterKnife.Action<View>() {
    @Override
    public void apply(View view, int index) {
      view.setClickable(true);
    }
  };

  /**
   * Does nothing here, so a subclass that doesn't override it gets no view setup.
   */
  public void onInitViews(){}

  public void showMessage(String msg) {
    showDialog(msg, null);
  }

  public void showDialog(String msg, DialogInterface.OnClickListener listener) {
    // Returns silently when the fragment has no activity or context, since the builder needs a
    // context; the message is then dropped, not queued.
    if (getActivity() == null) {
      return;
    }
    if (getContext() == null) {
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    // Not cancelable, so only the OK button closes it; a null listener, as showMessage passes,
    // just dismisses the dialog.
    builder.setCancelable(false)
            .setMessage(msg)
            .setPositiveButton("OK", listener);

    builder.show();
  }

  public void showToast(String msg){
    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
  }

  public void logDebug(String msg) {
    // The flag comes from the camera module's BuildConfig, so that module's build type decides
    // whether these logs appear.
    if (BuildConfig.DEBUG) {
      Log.i(getClass().getSimpleName(), msg);
    }
  }
}
