/*
 * Button that, from each of its three constructors, applies the typeface from
 * FontHelper.getAvenirMedium and anti-alias plus subpixel flags, except in the layout editor
 * preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirMediumButton extends Button {
    public AvenirMediumButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirMediumButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirMediumButton(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Called after super(), so it replaces any typeface the style gave; OR-ing keeps the flags
     * already on the paint.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirMedium(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
