/*
 * TextView whose three constructors each set the typeface from FontHelper.getAvenirNext and add
 * anti-alias and subpixel text flags, except in the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirNextTextView extends TextView {
    public AvenirNextTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirNextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirNextTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Called after super(), so it overrides any typeface from XML or a style; OR-ing keeps
     * existing paint flags.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirNext(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
