package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the store's expansion download service, so the app's code runs here. No download
 * is ever needed, so it does nothing; subclasses still give the key, salt and alarm receiver.
 */
public abstract class DownloaderService extends Service {

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; the library's service returns its messenger's binder to the client.
        return null;
    }
}
