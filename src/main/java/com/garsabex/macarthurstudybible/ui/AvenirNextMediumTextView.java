/*
 * TextView that, from each of its three constructors, applies the typeface from
 * FontHelper.getAvenirNextMedium and anti-alias plus subpixel flags, except in the layout editor
 * preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirNextMediumTextView extends TextView {
    public AvenirNextMediumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirNextMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirNextMediumTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Runs after super(), so this typeface wins over one set in XML or a style; the bitwise OR
     * keeps paint flags already set.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirNextMedium(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
