/*
 * EditText whose three constructors each apply the typeface from FontHelper.getAvenirNext and add
 * anti-alias and subpixel text flags, except in the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirNextEditText extends EditText {
    public AvenirNextEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        assignTypeface();
    }
    public AvenirNextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirNextEditText(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Runs after super(), so it replaces any typeface the XML or style gave the field; the bitwise
     * OR keeps existing paint flags.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirNext(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
