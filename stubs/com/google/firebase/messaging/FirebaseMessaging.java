package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsabex.macarthurstudybible.MainApplication;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the push service's client, so the app's code runs here. The token is made once
 * per install and, with the subscribed topics, kept in a preferences file of its own in the
 * app's context. No message ever arrives.
 */
public class FirebaseMessaging {
    private static final String PREFERENCES = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOPICS = "topics";

    private static FirebaseMessaging sInstance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return MainApplication.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized Task<String> getToken() {
        SharedPreferences preferences = getPreferences();
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return updateTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return updateTopic(topic, false);
    }

    private synchronized Task<Void> updateTopic(String topic, boolean subscribe) {
        SharedPreferences preferences = getPreferences();
        Set<String> topics = new HashSet<>(preferences.getStringSet(KEY_TOPICS, new HashSet<String>()));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        preferences.edit().putStringSet(KEY_TOPICS, topics).apply();
        return Tasks.forResult(null);
    }
}
