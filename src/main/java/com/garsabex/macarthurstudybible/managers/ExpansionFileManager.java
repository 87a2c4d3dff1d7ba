/*
 * Checks whether the expected expansion archive is present on the device, opens content either
 * from a shared zip resource or from a plain file path, and deletes leftover OBB files in the
 * background. The xAPKS table drives both the presence check and the OBB file names that
 * DeleteObbFileTask builds, so its first entry's version feeds both. getExpansionFile chooses its
 * source from the stored translation setting: the default translation name, or a caller that sets
 * ignoreBibleTranslationCheck, reads from mExpansionFile, and any other translation opens filePath
 * on disk. Every failure is reported as a null stream rather than an exception.
 */
package com.garsabex.macarthurstudybible.managers;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.Helpers;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ExpansionFileManager {
    /**
     * The expansion files expected to be delivered with the app.
     */
    private static final XAPKFile[] xAPKS = {
            new XAPKFile(true, 52, 56142105L)
    };

    /**
     * Shared zip archive read by getExpansionFile; while it is null, every read that would go to
     * the archive returns null.
     */
    private static ZipResourceFile mExpansionFile;

    private static ExpansionFileManager mInstance;
    private static final String TAG = ExpansionFileManager.class.getSimpleName();

    /**
     * Don't let anyone instantiate this class.
     */
    private ExpansionFileManager() {
    }

    /**
     * Created lazily on the first call and reused by every later call; the instance has no fields
     * of its own, and all state is static.
     */
    public static ExpansionFileManager getInstance() {
        if (mInstance == null) {
            mInstance = new ExpansionFileManager();
        }

        return mInstance;
    }

    /**
     * Go through each of the APK Expansion files defined in the structure above and determine if the file is present and matches the required size.
     *
     * @return true if they are present.
     */
    public static boolean expansionFilesDelivered(Context context) {
        for (XAPKFile xf : xAPKS) {
            // The helper builds the name from the main/patch flag, version and package, so the
            // single entry (true, 52, 56142105) names the main file of version 52.
            String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
            // The size must match exactly, and false tells the helper not to delete a file whose
            // size differs.
            if (!Helpers.doesFileExist(context, fileName, xf.mFileSize, false)) {
                // The first missing or wrongly sized file ends the check; with an empty table the
                // loop never runs and the method returns true.
                return false;
            }
        }
        return true;
    }

    public InputStream getExpansionFile(String filePath) {
        // Keeps the translation check on, so only the default translation reads from the archive.
        return getExpansionFile(filePath, false);
    }

    public InputStream getExpansionFile(String filePath, boolean ignoreBibleTranslationCheck) {
        /*
         * The default translation (or an ignored check) reads from the expansion file;
         * any other translation reads the file from the given path on disk.
         */
        String selectedBibleName = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
        // A stored empty name returns null before either source is tried, even when
        // ignoreBibleTranslationCheck is true.
        if (TextUtils.isEmpty(selectedBibleName)) {
            return null;
        }
        if (selectedBibleName.equals("ESV Bible English") || ignoreBibleTranslationCheck) {
            if (mExpansionFile == null) {
                return null;
            }

            try {
                // Here filePath is an entry path inside the archive, while the else branch treats
                // the same argument as a file system path.
                return mExpansionFile.getInputStream(filePath);
            } catch (IOException ex) {
                ex.printStackTrace();
                // The error is only printed, so callers must handle a null stream.
                return null;
            }
        } else {
            try {
                return new FileInputStream(new File(filePath));
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Background task that removes the main and patch OBB files for the current package from
     * external storage.
     */
    public static class DeleteObbFileTask extends GTYAsyncTask<Void, Void, Void> {
        private static final String EXP_PATH = "/Android/obb/";
        private Context mContext;

        public DeleteObbFileTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Legacy OBB cleanup is skipped on Android 10+.
                return null;
            }
            try {
                String packageName = mContext.getPackageName();
                String state = Environment.getExternalStorageState();

                // Nothing is deleted unless external storage is mounted.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    File root = Environment.getExternalStorageDirectory();
                    File expPath = new File(root.toString() + EXP_PATH + packageName);
                    if (expPath.exists()) {
                        if (xAPKS[0].mFileVersion > 0) {
                            // With version 52 this builds
                            // <root>/Android/obb/<package>/main.52.<package>.obb.
                            String mainPath = expPath + File.separator + "main." + xAPKS[0].mFileVersion + "." + packageName + ".obb";
                            File main = new File(mainPath);
                            if (main.isFile()) {
                                main.delete();
                            }
                        }
                        if (xAPKS[0].mFileVersion > 0) {
                            // The patch name reuses the first entry's version, giving
                            // patch.52.<package>.obb.
                            String patchPath = expPath + File.separator + "patch." + xAPKS[0].mFileVersion + "." + packageName + ".obb";
                            File main = new File(patchPath);
                            if (main.isFile()) {
                                // The delete result is ignored, so a file that cannot be removed
                                // stays in place without notice.
                                main.delete();
                            }
                        }
                    }
                }
            } catch (SecurityException ex) {
                // A permission failure is logged and the task still completes normally with null.
                Log.w(TAG, "Unable to delete legacy OBB files on this Android version.", ex);
            }

            return null;
        }

        @Override
        public String className() {
            return DeleteObbFileTask.class.getSimpleName();
        }
    }

    /**
     * This class contains all the specific information about a particular expansion.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        /**
         * Describes one expected expansion file: whether it is the main or patch file, its
         * version, and its exact size in bytes.
         */
        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
}
