/*
 * TextView that, from each constructor, swaps in the typeface from FontHelper.getAvenirBook and
 * enables anti-alias and subpixel text, except when shown in the layout editor preview.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirBookTextView extends TextView {
    public AvenirBookTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assignTypeface();
    }

    public AvenirBookTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignTypeface();
    }

    public AvenirBookTextView(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Runs after super(), so it wins over any typeface set in XML or a style; OR-ing keeps the
     * paint flags already set.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirBook(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
