/*
 * Makes a RelativeLayout resizable by dragging the CornerViews among its direct children. The
 * constructor gives each such corner a touch listener. Down and up events are passed to the
 * CropListener, and move events set the layout's width and height from the pointer's distance to
 * the layout's on-screen center, with minimums taken from the crop_corner_width dimension and an
 * optional height cap. setMaxHeight can be called at any time and is read on the next move.
 */
package com.prireren.android_camera_module.cropcontrol;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prireren.android_camera_module.R;

public class CropController {

    final RelativeLayout layout;
    final CropListener listener;
    /**
     * 0 or less leaves the height uncapped.
     */
    private int maxHeight;


    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public CropController(RelativeLayout layout,
                          CropListener listener) {
        this.layout = layout;
        this.listener = listener;

        attachListeners();
    }

    private void attachListeners() {
        // Only direct children are scanned, once, at construction; corners added later get no
        // listener.
        for (int i = 0; i < layout.getChildCount(); i++) {
            final View child = layout.getChildAt(i);

            if (child instanceof CornerView) {
                child.setOnTouchListener(createTouchListener());
            }
        }
    }

    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                final CornerView corner = (CornerView) view;
                // Raw coordinates are relative to the screen, matching the screen-based center
                // from getCenter.
                final Point pointerPosition = new Point((int) event.getRawX(), (int) event.getRawY());
                final Point center = getCenter();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        listener.onCornerDown();
                        break;

                    case MotionEvent.ACTION_UP:
                        listener.onCornerUp();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        final int offsetX = corner.getOffsetX();
                        final int offsetY = corner.getOffsetY();

                        // the new size is twice the pointer's distance from the layout's center
                        final int dX = Math.abs(pointerPosition.x - center.x) * 2;

                        final int dY = Math.abs(pointerPosition.y - center.y) * 2;

                        final int cropSize =
                                (int) layout.getResources().getDimension(R.dimen.crop_corner_width);

                        // Width is at least 1.1 and height at least 2.1 times the corner size
                        // before offsets are added. With a corner size of 40, a bottom corner 40
                        // wide, and the pointer 30 right of and 100 below the center: width is
                        // max(44, 60) = 60, height max(84, 200) = 200, giving a 100×200 layout.
                        final double borderWidth = cropSize * 1.1d;
                        int width = (int) Math.max(borderWidth, dX);
                        int height = (int) Math.max(cropSize * 2.1d, dY) + offsetY;

                        // The cap applies to the height before the corner's Y offset, so the final
                        // height can exceed maxHeight by that offset.
                        if (maxHeight > 0 && height > maxHeight + offsetY) {
                            height = maxHeight + offsetY;
                        }

                        resize(offsetX + width, height);
                        break;
                }

                // Returning true for every event keeps the rest of the gesture, moves and the
                // final up, coming to this listener.
                return true;
            }
        };
    }

    /** The layout's center on screen, where the pointer's raw position is measured. */
    private Point getCenter() {
        final int[] onScreen = new int[2];
        layout.getLocationOnScreen(onScreen);
        final int centerX = onScreen[0] + layout.getWidth() / 2;
        final int centerY = onScreen[1] + layout.getHeight() / 2;

        return new Point(centerX, centerY);
    }

    /**
     * Changes the existing layout params in place; setLayoutParams then makes the layout measure
     * and lay out again.
     */
    private void resize(int width, int height) {
        final ViewGroup.LayoutParams paramsCropLayout = layout.getLayoutParams();

        paramsCropLayout.width = width;
        paramsCropLayout.height = height;

        layout.setLayoutParams(paramsCropLayout);
    }

    public interface CropListener {
        void onCornerDown();

        void onCornerUp();
    }
}
