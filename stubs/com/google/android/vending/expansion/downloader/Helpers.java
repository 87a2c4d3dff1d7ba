package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the expansion downloader's file helpers, so the app's code runs here: names an
 * expansion file and checks it in the app's obb folder.
 */
public class Helpers {

    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(context.getObbDir(), fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }
}
