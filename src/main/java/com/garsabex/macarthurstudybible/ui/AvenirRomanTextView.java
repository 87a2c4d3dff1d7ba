/*
 * TextView whose three constructors each set the typeface from FontHelper.getAvenirRoman and add
 * anti-alias and subpixel text flags, except in the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirRomanTextView extends TextView {
    public AvenirRomanTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirRomanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirRomanTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Runs after super(), so it overrides a typeface set in XML or a style; the bitwise OR keeps
     * existing paint flags.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirRoman(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
