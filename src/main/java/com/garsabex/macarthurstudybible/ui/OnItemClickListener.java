/*
 * Generic callback that hands the item bound to the clicked row, of type T, to the listener.
 */
package com.garsabex.macarthurstudybible.ui;

/**
 * Row click callback carrying the item bound to the row.
 */
public interface OnItemClickListener<T> {
    void onItemClicked(T item);
}
