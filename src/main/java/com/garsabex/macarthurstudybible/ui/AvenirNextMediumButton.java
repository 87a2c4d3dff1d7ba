/*
 * Button whose constructors each set the typeface from FontHelper.getAvenirNextMedium and add
 * anti-alias and subpixel text flags, except inside the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirNextMediumButton extends Button {
    public AvenirNextMediumButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirNextMediumButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirNextMediumButton(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Called after super(), so it overrides the typeface from the button style; OR-ing adds flags
     * without clearing the existing ones.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirNextMedium(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
