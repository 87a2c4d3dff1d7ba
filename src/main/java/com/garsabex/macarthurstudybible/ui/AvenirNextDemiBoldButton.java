/*
 * Button whose three constructors all apply the typeface from FontHelper.getAvenirNextDemiBold and
 * add anti-alias and subpixel text flags, except inside the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirNextDemiBoldButton extends Button {
    public AvenirNextDemiBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirNextDemiBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirNextDemiBoldButton(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Runs after super(), so it replaces whatever typeface the button style set; the bitwise OR
     * keeps the paint flags already present.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirNextDemiBold(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
