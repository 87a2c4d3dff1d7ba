/*
 * TextView whose constructors each set the typeface from FontHelper.getAvenirHeavy and add
 * anti-alias and subpixel text flags, except inside the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirHeavyTextView extends TextView {
    public AvenirHeavyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirHeavyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirHeavyTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Runs after super(), so it overrides a typeface set in XML or a style; the bitwise OR leaves
     * existing paint flags in place.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirHeavy(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
