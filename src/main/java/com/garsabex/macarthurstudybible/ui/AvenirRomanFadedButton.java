/*
 * Button that applies the typeface from FontHelper.getAvenirRoman plus anti-alias and subpixel
 * flags in every constructor, and whose XML-inflated form takes its default look from a theme
 * attribute, not the plain button style.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.helpers.FontHelper;

public class AvenirRomanFadedButton extends Button {
    public AvenirRomanFadedButton(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        assignTypeface();
    }

    public AvenirRomanFadedButton(Context context, AttributeSet attrs) {
        // Passing R.attr.avenirRomanFadedButtonStyle as the default style attribute lets the theme
        // supply this button's styling; the one-argument constructor below skips it and gets
        // Button's usual default.
        super(context, attrs, R.attr.avenirRomanFadedButtonStyle);
        assignTypeface();
    }

    public AvenirRomanFadedButton(Context context) {
        super(context);
        assignTypeface();
    }

    /**
     * Called after super(), so it overrides any typeface from the style; OR-ing keeps paint flags
     * already set.
     */
    private void assignTypeface() {
        if (!this.isInEditMode()) {
            this.setTypeface(FontHelper.getAvenirRoman(getContext()));
            setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
