package com.garsabex.macarthurstudybible.listeners;

/**
 * Result of a background resource or HTML load. The meaning of the two strings depends on the
 * loader, e.g. a title and its HTML.
 */
public interface OnResourceLoadListener {
    void onLoadSuccessful(String first, String second);

    void onLoadUnsuccessful();
}
