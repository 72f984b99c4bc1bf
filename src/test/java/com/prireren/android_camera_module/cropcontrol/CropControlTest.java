/*
 * Tests the crop frame's corner handles and CropController. It checks each corner's offsets at a
 * fixed size, the rejection of a missing or out-of-range corner index, and how dragging the
 * top-left corner resizes the crop layout around its centre, with and without a height cap. Views
 * are measured and laid out by hand, so their sizes are exact without waiting for a layout pass.
 */
package com.prireren.android_camera_module.cropcontrol;

import static org.junit.Assert.*;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.prireren.android_camera_module.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropControlTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a corner view with the corner attribute set to index; null leaves the attribute out.
     */
    private CornerView corner(String index) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (index != null) attrs.addAttribute(R.attr.corner, index);
        return new CornerView(activity, attrs.build());
    }

    /**
     * Measures the view at exactly w by h and places it at (left, top), so its width and height
     * are fixed at once.
     */
    private static void layOut(View v, int left, int top, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(left, top, left + w, top + h);
    }

    @Test
    public void cornerOffsetsFollowCornerRatiosAndInvalidCornersThrow() {
        for (int i = 0; i < 4; i++) {
            CornerView v = corner(String.valueOf(i));
            layOut(v, 0, 0, 40, 30);
            assertEquals("x of corner " + i, 40, v.getOffsetX());
            // At 40 by 30, corners 0 and 1 report (40, 60) and corners 2 and 3 report (40, 0).
            assertEquals("y of corner " + i, i < 2 ? 60 : 0, v.getOffsetY());
        }
        for (String bad : new String[]{null, "7"}) {
            try {
                corner(bad);
                fail("corner " + bad + " accepted");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid corner"));
            }
        }
    }

    @Test
    public void draggingACornerResizesTheCropLayout() {
        // One-element arrays, because the anonymous listener can only capture effectively final
        // locals but may change their contents.
        final int[] downs = {0}, ups = {0};
        RelativeLayout layout = new RelativeLayout(activity);
        CornerView topLeft = corner("0");
        int cw = (int) activity.getResources().getDimension(R.dimen.crop_corner_width);
        layout.addView(topLeft, new RelativeLayout.LayoutParams(cw, cw));
        layout.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // the layout's parent sits 60 pixels down the window, as below a bar; touches give screen positions
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        parent.addView(layout);
        layOut(parent, 0, 60, 600, 600);
        // Read after the parent is laid out, since its screen position depends on that layout;
        // touch() adds it to turn parent coordinates into screen ones.
        parent.getLocationOnScreen(parentOnScreen);
        layOut(layout, 100, 100, 400, 400); // center (300, 300) in its parent
        CropController controller = new CropController(layout, new CropController.CropListener() {
            @Override public void onCornerDown() { downs[0]++; }
            @Override public void onCornerUp() { ups[0]++; }
        });
        int offX = topLeft.getOffsetX(), offY = topLeft.getOffsetY();
        // The vertical offset is twice the corner's side, just as 60 = 2 × 30 for corners 0 and 1
        // above.
        assertEquals(cw * 2, offY);

        // The press lands on the layout's centre, (300, 300), and fires onCornerDown once.
        touch(topLeft, MotionEvent.ACTION_DOWN, 300, 300);
        assertArrayEquals(new int[]{1, 0}, new int[]{downs[0], ups[0]});

        // A move of 5 pixels right and 5 up from the centre: the expected sizes are built from cw,
        // not from the move.
        touch(topLeft, MotionEvent.ACTION_MOVE, 305, 295);
        ViewGroup.LayoutParams p = layout.getLayoutParams();
        assertEquals((int) (cw * 1.1d) + offX, p.width);
        assertEquals((int) (cw * 2.1d) + offY, p.height);

        // From the centre (300, 300) to (150, 500), the box becomes twice the distance on each
        // axis, 2 × 150 = 300 wide and 2 × 200 = 400 high, plus the offsets.
        touch(topLeft, MotionEvent.ACTION_MOVE, 150, 500);
        assertEquals(300 + offX, p.width);
        assertEquals(400 + offY, p.height);

        // With a cap of 250, the same move keeps its width of 300 but the height stops at 250.
        controller.setMaxHeight(250);
        touch(topLeft, MotionEvent.ACTION_MOVE, 150, 500);
        assertEquals(300 + offX, p.width);
        assertEquals(250 + offY, p.height);

        // Lifting the finger fires onCornerUp once and no further onCornerDown.
        touch(topLeft, MotionEvent.ACTION_UP, 150, 500);
        assertArrayEquals(new int[]{1, 1}, new int[]{downs[0], ups[0]});
    }

    private final int[] parentOnScreen = new int[2];

    /** Touches at (x, y) in the crop layout's parent. */
    private void touch(View v, int action, float x, float y) {
        // Both times are 0 and no meta state is set; the assertion requires the corner to consume
        // every event it is sent.
        MotionEvent e = MotionEvent.obtain(0, 0, action, parentOnScreen[0] + x, parentOnScreen[1] + y, 0);
        assertTrue(v.dispatchTouchEvent(e));
        e.recycle();
    }
}
