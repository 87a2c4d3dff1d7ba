/*
 * Registers broadcast receivers for the app's activities on every API level, so callers never
 * branch on the platform version themselves.
 */
package com.garsabex.macarthurstudybible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base for the app's activities.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Registers a receiver for the app's own broadcasts; from API 33 it is not exported.
     */
    public Intent registerNotExportedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        // Below API 33 the receiver is registered without an export flag.
        return registerReceiver(receiver, filter);
    }
}
