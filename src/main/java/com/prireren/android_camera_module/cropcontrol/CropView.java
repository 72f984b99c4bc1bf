/*
 * A RelativeLayout that only holds child views; setWillNotDraw(true) skips drawing its own
 * content.
 */
package com.prireren.android_camera_module.cropcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CropView extends RelativeLayout {

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(true);
    }
}
