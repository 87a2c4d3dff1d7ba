/*
 * Wraps the asynchronous Firebase Messaging token request in a callback with two outcomes: a
 * non-empty token or a single "unavailable" signal.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Centralized Firebase token retrieval helper.
 */
public final class FirebaseTokenHelper {
    public interface TokenListener {
        void onTokenReceived(String token);

        void onTokenUnavailable();
    }

    /**
     * The private constructor means the class is only used through its static method.
     */
    private FirebaseTokenHelper() {
    }

    public static void fetchToken(final TokenListener listener) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A null listener still lets the request run, and its result is dropped.
                if (listener == null) {
                    return;
                }

                // isSuccessful is checked first, so getResult, which throws on a failed task, is
                // never reached then; empty tokens also count as unavailable.
                if (!task.isSuccessful() || TextUtils.isEmpty(task.getResult())) {
                    listener.onTokenUnavailable();
                    return;
                }

                listener.onTokenReceived(task.getResult());
            }
        });
    }
}
