/*
 * Builds touch listeners; the one here lets a view swallow every touch it receives.
 */
package com.prireren.android_camera_module.info;

import android.view.MotionEvent;
import android.view.View;

public class TouchListeners {

    /**
     * Touches stop at the view: they never reach views behind it, while its own click still works.
     */
    public static View.OnTouchListener blocking() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs the view's own touch handling first, which is what keeps its click working.
                v.onTouchEvent(event);
                return true;
            }
        };
    }
}
