/*
 * Lays out RecyclerView children exactly as LinearLayoutManager does, except that an
 * IndexOutOfBoundsException thrown during layout is printed and swallowed, so that layout pass
 * just stops where it failed.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager for a wrap_content RecyclerView whose items change while it lays out.
 * RecyclerView can then throw an "Inconsistency detected" IndexOutOfBoundsException, which is
 * logged instead of crashing.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
