/*
 * The token is a random UUID kept in the app's preferences and handed back as an already completed
 * task, where the real client fetches a registration token from the service asynchronously.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garsabex.macarthurstudybible.MainApplication;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the push service's client, so the app's code runs here. The token is made once
 * per install and kept in a preferences file of its own in the app's context. Topic subscriptions
 * are registered with the push service's instance ID server (the local server replacement here),
 * one after another in the order asked, so that its info lookup answers the token's topics. No
 * message ever arrives.
 */
public class FirebaseMessaging {
    private static final String PREFERENCES = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";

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

    private Task<Void> updateTopic(final String topic, final boolean subscribe) {
        // Posts to the instance ID endpoint without the server key that the real API requires in
        // the Authorization header.
        final String token = getToken().getResult();
        return Tasks.call(AsyncTask.SERIAL_EXECUTOR, () -> {
            URL url = new URL("https://iid.googleapis.com/iid/v1:" + (subscribe ? "batchAdd" : "batchRemove"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("{\"to\":\"/topics/" + topic + "\",\"registration_tokens\":[\"" + token + "\"]}")
                        .getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("topic " + topic + ": " + connection.getResponseCode());
            }
            return null;
        });
    }
}
