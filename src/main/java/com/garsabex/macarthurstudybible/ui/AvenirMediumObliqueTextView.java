/*
 * TextView whose three constructors each apply the typeface from FontHelper.getAvenirMediumOblique
 * and add anti-alias and subpixel text flags, skipped in the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirMediumObliqueTextView extends TextView {
    public AvenirMediumObliqueTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirMediumObliqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirMediumObliqueTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Runs after super(), so this typeface overrides one set in XML or a style; the bitwise OR
     * keeps existing paint flags.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirMediumOblique(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
