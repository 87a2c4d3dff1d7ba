package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the expansion downloader's progress report, so the app's code runs here; only
 * used as a type.
 */
public class DownloadProgressInfo {
}
