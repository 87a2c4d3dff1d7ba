/*
 * Arranges children in rows, measuring them in onMeasure and placing them in onLayout with the
 * same wrapping rule, so the placed rows match the measured size. Both passes keep a cursor x, a
 * row top y and the height of the tallest child in the current row, and GONE children take no
 * space. Spacing comes from the shared mFlowLayoutParams; setFlowLayoutParams requests a new
 * layout so a change takes effect.
 */
package com.garsabex.macarthurstudybible.biblereader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new line when a child does not fit. The
 * spacing after each child comes from setFlowLayoutParams.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Starts with zero spacing, so children touch until setFlowLayoutParams is called.
     */
    private LayoutParams mFlowLayoutParams = new LayoutParams(0, 0);

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlowLayoutParams(LayoutParams params) {
        mFlowLayoutParams = params;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width no row can overflow, so every child goes on one row; otherwise
        // the row width excludes horizontal padding.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        // Children are measured with an unconstrained height, so each reports its natural height
        // and a row grows to fit its tallest child.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int usedWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            ViewGroup.LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                    getChildMeasureSpec(childHeightSpec, 0, lp.height));
            int childWidth = child.getMeasuredWidth();

            // Wrap unless this is the first child of the line
            if (x > 0 && x + childWidth > maxWidth) {
                x = 0;
                y += lineHeight + mFlowLayoutParams.mVerticalSpacing;
                lineHeight = 0;
            }

            // x + childWidth is this child's right edge, so usedWidth leaves out the trailing
            // spacing: children 100 and 80 wide with spacing 10 on one row give 190.
            usedWidth = Math.max(usedWidth, x + childWidth);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            // Spacing is added after every child, and the wrap test counts it. Example: maxWidth
            // 200, widths 100 and 95, spacing 10: the second child starts at x 110, 110 + 95 = 205
            // > 200, so it wraps.
            x += childWidth + mFlowLayoutParams.mHorizontalSpacing;
        }

        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        // y already holds the finished rows and their vertical spacing; adding the last row's
        // height gives the content height, which is only the padding when no child is visible.
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are recomputed from the final bounds with the same test as onMeasure.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int y = 0;
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            if (x > 0 && x + childWidth > maxWidth) {
                x = 0;
                y += lineHeight + mFlowLayoutParams.mVerticalSpacing;
                lineHeight = 0;
            }

            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + childWidth, top + childHeight);

            lineHeight = Math.max(lineHeight, childHeight);
            x += childWidth + mFlowLayoutParams.mHorizontalSpacing;
        }
    }

    /**
     * Spacing between children: horizontalSpacing after each child on a line, verticalSpacing
     * between lines.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        private final int mHorizontalSpacing;
        private final int mVerticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(0, 0);
            mHorizontalSpacing = horizontalSpacing;
            mVerticalSpacing = verticalSpacing;
        }
    }
}
