/*
 * Button whose three constructors all apply the typeface from FontHelper.getAvenirHeavy and add
 * anti-alias and subpixel text flags, except in the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirHeavyButton extends Button {
    public AvenirHeavyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirHeavyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirHeavyButton(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Called after super(), so this replaces any typeface the button style set; OR-ing adds flags
     * while keeping the existing ones.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirHeavy(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
