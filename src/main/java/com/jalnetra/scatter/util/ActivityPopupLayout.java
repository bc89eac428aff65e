/*
 * Hosts one child and sizes it to a centered box of at most 300 by 600 density-independent pixels,
 * shrunk to the window when the window is smaller, while the layout itself takes the full size it
 * is offered. onMeasure and onLayout each compute the box from the same helpers, so both must keep
 * using the same formula or the child's measured and laid-out sizes will disagree.
 */
package com.jalnetra.scatter.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout that constrains the width and height of an activity and centers it
 * vertically and horizontally. Assumes it has one child.
 */
public class ActivityPopupLayout extends ViewGroup {
    public ActivityPopupLayout(Context context) {
        super(context);
    }

    public ActivityPopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityPopupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The full spec sizes are taken whatever the spec mode, so a spec of size zero yields a
        // zero-sized layout and child.
        int windowHeight = MeasureSpec.getSize(heightMeasureSpec);
        int windowWidth = MeasureSpec.getSize(widthMeasureSpec);

        float dialogWidth = computeDialogWidth(windowWidth);
        float dialogHeight = computeDialogHeight(windowHeight);

        // Requires a child: with none, getChildAt(0) is null and the measure call throws; any
        // further children are neither measured nor laid out.
        View child = getChildAt(0);

        // EXACTLY forces the child to the box size; at density 3 in a 1080x1920 window the box is
        // min(1080, 900) = 900 wide and min(1920, 1800) = 1800 tall.
        child.measure(
                MeasureSpec.makeMeasureSpec((int)dialogWidth,
                    MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int)dialogHeight,
                    MeasureSpec.EXACTLY));

        setMeasuredDimension(windowWidth, windowHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        float windowWidth = r-l;
        float windowHeight = b-t;

        float dialogWidth = computeDialogWidth(windowWidth);
        float dialogHeight = computeDialogHeight(windowHeight);

        // Equal margins on both sides center the box; with the numbers above, (1080 - 900) / 2 =
        // 90, so the child spans 90 to 990.
        float paddingX = (windowWidth-dialogWidth)/2f;
        float paddingY = (windowHeight-dialogHeight)/2f;

        View child = getChildAt(0);

        child.layout((int)paddingX,
                     (int)paddingY,
                     (int)(windowWidth-paddingX),
                     (int)(windowHeight-paddingY));
    }

    private float computeDialogHeight(float windowHeight) {
        return Math.min(windowHeight, getPreferredDialogHeight(windowHeight));
    }

    private float computeDialogWidth(float windowWidth) {
        return Math.min(windowWidth, getPreferredDialogWidth(windowWidth));
    }

    /**
     * The argument is not used; the result is 600 dp converted to pixels.
     */
    private float getPreferredDialogHeight(float windowHeight) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return 600f * density;
    }

    private float getPreferredDialogWidth(float windowWitdh) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return 300f * density;
    }
}
