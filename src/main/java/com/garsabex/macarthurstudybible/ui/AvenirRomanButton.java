/*
 * Button whose constructors each apply the typeface from FontHelper.getAvenirRoman and add
 * anti-alias and subpixel text flags, except inside the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirRomanButton extends Button {
    public AvenirRomanButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirRomanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirRomanButton(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Runs after super(), so it replaces the typeface the button style set; the bitwise OR leaves
     * existing paint flags in place.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirRoman(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
