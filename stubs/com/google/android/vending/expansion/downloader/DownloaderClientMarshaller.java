package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the store's expansion download service, so the app's code runs here: no download
 * is ever needed, so nothing is started.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;

    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        // Fixed here; the library checks the expansion files and may start the download service.
        return NO_DOWNLOAD_REQUIRED;
    }
}
