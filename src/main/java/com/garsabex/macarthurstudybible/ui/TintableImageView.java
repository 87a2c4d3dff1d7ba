/*
 * Keeps an ImageView's color filter in step with a ColorStateList. setColorFilter(ColorStateList)
 * stores the list and applies the color for the current drawable state. Each later state change
 * recomputes that color through drawableStateChanged.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose color filter follows a ColorStateList, so pressed, selected and disabled states
 * tint the image.
 */
public class TintableImageView extends ImageView {

    /**
     * Null until the list setter is first called, and while it is null, state changes leave the
     * filter alone.
     */
    private ColorStateList mTint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorFilter(ColorStateList tint) {
        mTint = tint;
        updateTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Called from the super constructor too, before any tint is set.
        if (mTint != null) {
            updateTintColor();
        }
    }

    private void updateTintColor() {
        // A state the list does not match falls back to color 0 for the filter.
        setColorFilter(mTint.getColorForState(getDrawableState(), 0));
    }
}
