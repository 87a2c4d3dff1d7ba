/*
 * Configures the library's expansion-file downloader. It returns the public key and salt the base
 * DownloaderService asks for, and names GTYDownloadReceiver as the receiver for its alarms, which
 * passes them back through startDownloadServiceIfRequired.
 */
package com.garsabex.macarthurstudybible.services;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.garsabex.macarthurstudybible.receivers.GTYDownloadReceiver;

public class GTYDownloaderService extends DownloaderService {
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    public static final byte[] SALT = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return GTYDownloadReceiver.class.getName();
    }
}
