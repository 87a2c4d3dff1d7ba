package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Replacement for the old support library's AppCompatTextView, which the menu library's views
 * extend: hands on to the AndroidX view.
 */
public class AppCompatTextView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Only the three-argument constructor exists here; the support library class also has one- and
     * two-argument constructors.
     */
    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
