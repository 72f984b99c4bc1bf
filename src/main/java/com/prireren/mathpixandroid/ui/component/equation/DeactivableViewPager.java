/*
 * Makes ViewPager's touch handling depend on isEnabled().
 */
package com.prireren.mathpixandroid.ui.component.equation;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes while it is disabled; pages can still be set from code.
 */
public class DeactivableViewPager extends ViewPager {

    public DeactivableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, super is never reached, and returning false leaves the touch to the child
        // views instead of starting a drag.
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled refuses the gesture, so no page is dragged.
        return isEnabled() && super.onTouchEvent(event);
    }
}
