/*
 * Draws one corner marker of a crop frame: two white 10-pixel lines starting at the view's center,
 * one vertical and one horizontal, in the directions set by its Corner. The corner is chosen from
 * the view's corner attribute when it is inflated. getOffsetX and getOffsetY scale the view's size
 * by per-corner ratios and are read by the crop controller while it resizes the frame.
 */
package com.prireren.android_camera_module.cropcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.prireren.android_camera_module.R;

public class CornerView extends View {

    Corner corner;

    public CornerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public CornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public int getOffsetX() {
        // Every corner has an X ratio of 1.0, so this returns the full width, e.g. 40 for a
        // 40-pixel-wide view.
        return (int) (getWidth() * corner.offsetXRatio);
    }

    public int getOffsetY() {
        // Top corners use 2.0 and bottom corners 0.0, so a 40-pixel-high view gives 80 at the top
        // and 0 at the bottom.
        return (int) (getHeight() * corner.offsetYRatio);
    }

    enum Corner {

        /**
         * The first direction is the vertical arm and the second the horizontal one, both pointing
         * into the frame; TOP_LEFT draws down and right.
         */
        TOP_LEFT(Direction.DOWN, Direction.RIGHT, 1.0f, 2.0f),
        TOP_RIGHT(Direction.DOWN, Direction.LEFT, 1.0f, 2.0f),
        BOTTOM_LEFT(Direction.UP, Direction.RIGHT, 1.0f, 0.0f),
        BOTTOM_RIGHT(Direction.UP, Direction.LEFT, 1.0f, 0.0f);

        final Direction horizontalDirection;
        final Direction verticalDirection;

        final float offsetXRatio;
        final float offsetYRatio;

        Corner(Direction horizontalDirection, Direction verticalDirection, float offsetXRatio,
               float offsetYRatio) {
            this.horizontalDirection = horizontalDirection;
            this.verticalDirection = verticalDirection;
            this.offsetXRatio = offsetXRatio;
            this.offsetYRatio = offsetYRatio;
        }

        /**
         * Any index outside 0 to 3 throws.
         */
        public static Corner fromIndex(int index) {
            switch (index) {
                case 0:
                    return TOP_LEFT;

                case 1:
                    return TOP_RIGHT;

                case 2:
                    return BOTTOM_LEFT;

                case 3:
                    return BOTTOM_RIGHT;
            }

            throw new RuntimeException("Invalid corner " + index);
        }
    }

    enum Direction {

        UP(0, -1), DOWN(0, 1), LEFT(-1, 0), RIGHT(1, 0);

        final int dx;
        final int dy;

        Direction(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        final TypedArray array = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.CornerView, 0, 0);

        try {
            // -10 is used when the attribute is absent, so a CornerView without a corner attribute
            // throws from its constructor.
            corner = Corner.fromIndex(array.getInt(R.styleable.CornerView_corner, -10));
        } finally {
            // Recycling in finally releases the TypedArray even when fromIndex throws.
            array.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawArm(canvas, corner.horizontalDirection);
        drawArm(canvas, corner.verticalDirection);
    }

    /**
     * The arm is as long as the view is wide. For a 40×40 view drawing RIGHT, offsetX is -5 and
     * offsetY 0, so the line runs from (15, 20) to (55, 20); starting 5 pixels behind the center
     * lets the two arms fully overlap where they meet.
     */
    void drawArm(Canvas canvas, Direction direction) {
        final int armLength = getWidth();
        final float armOffset = 0.5f;

        // shift the start back by half of the 10px stroke
        final int offsetX =
                (int) (direction.dx * 10 * -armOffset);
        final int offsetY =
                (int) (direction.dy * 10 * -armOffset);

        final int x = offsetX + getWidth() / 2;
        final int y = offsetY + getHeight() / 2;

        final int x2 = x + direction.dx * armLength;
        final int y2 = y + direction.dy * armLength;

        final Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.white));
        paint.setStrokeWidth(10);
        canvas.drawLine(x, y, x2, y2, paint);
    }
}
