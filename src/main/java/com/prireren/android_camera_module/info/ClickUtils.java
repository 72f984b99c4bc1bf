/*
 * Debounces taps on a view with a touch listener. It stores the time of the last accepted
 * ACTION_UP, turns one that comes too early into ACTION_CANCEL, and then forwards the event to the
 * view.
 */
package com.prireren.android_camera_module.info;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public class ClickUtils {

    /**
     * A tap within delay milliseconds of the last click is cancelled; any other tap still clicks.
     * Touches stop at the view.
     */
    public static void setClickDelay(final long delay, View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            // Starting at -delay lets the first tap pass, since uptime is never negative.
            long lastClick = -delay;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    long now = SystemClock.uptimeMillis();
                    // Example with delay 500: after a click at 1000 ms, a tap at 1300 is cancelled
                    // and leaves lastClick at 1000, so a tap at 1600 clicks.
                    if (now - lastClick < delay) {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    } else {
                        lastClick = now;
                    }
                }
                v.onTouchEvent(event);
                return true;
            }
        });
    }
}
