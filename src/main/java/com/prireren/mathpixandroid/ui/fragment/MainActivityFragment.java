package com.prireren.mathpixandroid.ui.fragment;

import android.content.Context;

import com.prireren.android_camera_module.listener.FragmentListener;

public class MainActivityFragment extends BaseFragment {

    public FragmentListener listener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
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
