/*
 * Passes the wrapped adapter straight to the parent class.
 */
package jp.wasabeef.recyclerview.animators.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Replacement for the animators library's adapter under its old package name: hands on to the
 * served {@link jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter}.
 */
public class AlphaInAnimationAdapter extends jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter {

    public AlphaInAnimationAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super(adapter);
    }
}
