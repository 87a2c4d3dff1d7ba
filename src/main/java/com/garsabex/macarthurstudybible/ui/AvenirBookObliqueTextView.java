/*
 * TextView whose three constructors all apply the typeface from FontHelper.getAvenirBookOblique
 * and add anti-alias and subpixel text flags, except inside the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirBookObliqueTextView extends TextView {
    public AvenirBookObliqueTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirBookObliqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirBookObliqueTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Called after super(), so this typeface replaces any one the XML or style supplied; the
     * bitwise OR adds flags without clearing existing ones.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirBookOblique(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
