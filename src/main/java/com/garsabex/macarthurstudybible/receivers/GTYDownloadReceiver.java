/*
 * Hands the downloader library's alarm broadcasts to startDownloadServiceIfRequired, which decides
 * whether GTYDownloaderService must start. GTYDownloaderService names this class as its alarm
 * receiver, and a NameNotFoundException is only logged.
 */
package com.garsabex.macarthurstudybible.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.garsabex.macarthurstudybible.services.GTYDownloaderService;

public class GTYDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GTYDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
