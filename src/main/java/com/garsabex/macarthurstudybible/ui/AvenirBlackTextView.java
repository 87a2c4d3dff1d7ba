/*
 * TextView whose three constructors all end by setting the typeface from FontHelper.getAvenirBlack
 * and adding anti-alias and subpixel flags, which is skipped in the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirBlackTextView extends TextView {
    public AvenirBlackTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirBlackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirBlackTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Runs after super(), so it overrides any typeface set by XML attributes or style; OR-ing
     * keeps the paint flags already present.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirBlack(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
