/*
 * Single-method callback that carries no data, so an implementor learns only that the event
 * happened.
 */
package com.garsabex.macarthurstudybible.listeners;

/**
 * Called when a user-data sync with the server has finished.
 */
public interface SyncCompleteListener {
    void onSyncComplete();
}
