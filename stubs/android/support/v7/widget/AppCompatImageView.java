package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Replacement for the old support library's AppCompatImageView, which the menu library's views
 * extend: hands on to the AndroidX view.
 */
public class AppCompatImageView extends androidx.appcompat.widget.AppCompatImageView {

    /**
     * Only the three-argument constructor exists here; the support library class also has one- and
     * two-argument constructors.
     */
    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
