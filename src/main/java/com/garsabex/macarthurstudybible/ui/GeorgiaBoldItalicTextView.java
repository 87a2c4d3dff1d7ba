/*
 * TextView whose three constructors all apply the typeface from FontHelper.getGeorgiaBoldItalic
 * and add anti-alias and subpixel text flags, except inside the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class GeorgiaBoldItalicTextView extends TextView {
    public GeorgiaBoldItalicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public GeorgiaBoldItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public GeorgiaBoldItalicTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Called after super(), so this typeface overrides any set in XML or a style; the bitwise OR
     * keeps the paint flags already present.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getGeorgiaBoldItalic(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
