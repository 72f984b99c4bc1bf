/*
 * Exposes the hosting context as a DetectionListener while attached, but only when the context
 * implements it; otherwise, and after detach, listener stays null, so callers must check it.
 */
package com.prireren.mathpixandroid.ui.fragment;

import android.content.Context;

import com.prireren.android_camera_module.listener.DetectionListener;

public class MainActivityFragment extends BaseFragment {

    public DetectionListener listener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DetectionListener) {
            listener = (DetectionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onInitViews() {

    }
}
