package com.garsabex.macarthurstudybible.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.fragment.app.Fragment;

/**
 * Common base for the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Registers the receiver on the host activity, which is where callers unregister it. From
     * API 33 it is not exported.
     */
    public Intent registerNotExportedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Called by the host activity when Back is pressed while this fragment is shown.
     */
    public void onBackPressed() {
    }
}
