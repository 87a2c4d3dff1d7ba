package com.garsabex.macarthurstudybible.listeners;

import com.garsabex.macarthurstudybible.models.Devotional;

/**
 * Result of loading a devotional feed.
 */
public interface OnFeedLoadListener {
    void onLoadSuccessful(Devotional devotional);

    void onLoadUnsuccessful(String url);
}
