/*
 * Measures itself to the largest size that fits the parent's measure specs while keeping the ratio
 * given to setAspectRatio, and uses the full spec size while no ratio is set. setAspectRatio
 * stores the ratio and requests a new layout, which runs onMeasure again.
 */
package com.prireren.android_camera_module.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that can be given an aspect ratio. It measures itself to that ratio so the camera
 * preview is not stretched.
 */
public class AutoFitTextureView extends TextureView {

    /**
     * Zero in either field means no ratio, and the spec sizes are used unchanged.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the aspect ratio of this view. Only the ratio of the arguments matters, so
     * (4, 3) and (640, 480) give the same result.
     *
     * @param width  relative horizontal size
     * @param height relative vertical size
     */
    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
