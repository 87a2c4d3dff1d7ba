/*
 * TextView that, from each of its three constructors, applies the typeface from
 * FontHelper.getAvenirNextDemiBold and anti-alias plus subpixel flags, skipped in the layout
 * editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirNextDemiBoldTextView extends TextView {
    public AvenirNextDemiBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirNextDemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirNextDemiBoldTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Called after super(), so this typeface overrides any set in XML or a style; OR-ing leaves
     * existing paint flags in place.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirNextDemiBold(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
