/*
 * TextView whose constructors each set the typeface from FontHelper.getAvenirMedium and add
 * anti-alias and subpixel text flags, except when drawn in the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirMediumTextView extends TextView {
    public AvenirMediumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirMediumTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Called after super(), so it overrides any typeface from XML or a style; OR-ing adds flags
     * without clearing others.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirMedium(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
