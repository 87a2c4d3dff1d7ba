package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the expansion downloader's type of that name, so the app's code runs here; only
 * used as a type.
 */
public interface IDownloaderService {
}
