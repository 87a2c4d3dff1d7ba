/*
 * Downloads a Bible version archive in the background and unpacks it into the version's own
 * folder. enqueueWork packs the version into an intent, and onHandleWork opens the connection,
 * following redirects itself through openDownloadConnection. It then streams the body to
 * "<title>.zip" in a freshly cleaned folder and extracts it with unpackZip. Updating the shared
 * version cache and broadcasting success or error both happen in finally, so listeners always hear
 * back once the intent carries a version, even after a failure.
 */
package com.garsabex.macarthurstudybible.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.models.BibleVersion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class BibleVersionDownloaderService extends JobIntentService {
    private static final String TAG = BibleVersionDownloaderService.class.getSimpleName();
    public static final String PARAMS_BIBLE_VERSION = "PARAMS_BIBLE_VERSION";
    /**
     * Fixed job id that JobIntentService uses to queue this service's work; queued intents reach
     * onHandleWork one at a time.
     */
    private static final int JOB_ID = 727827;
    /**
     * This limits connection attempts, not only redirects. Five passes allow the first request
     * plus at most four redirects, and a fifth redirect response ends in "Too many redirects".
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * A null context or version drops the request without any broadcast. The version travels as a
     * Serializable extra that onHandleWork reads back.
     */
    public static void enqueueWork(Context context, BibleVersion bibleVersion) {
        if (context == null || bibleVersion == null) {
            return;
        }

        Intent intent = new Intent(context, BibleVersionDownloaderService.class);
        intent.putExtra(PARAMS_BIBLE_VERSION, bibleVersion);
        enqueueWork(context, BibleVersionDownloaderService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without the extra are ignored completely, with no cache update and no broadcast.
        if (intent.getSerializableExtra(PARAMS_BIBLE_VERSION) != null) {
            BibleVersion bibleVersion = (BibleVersion) intent.getSerializableExtra(PARAMS_BIBLE_VERSION);
            boolean downloadSucceeded = false;
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream out = null;

            try {
                // Missing metadata is turned into an IOException so it takes the same catch and
                // finally path as a network failure and ends in an error broadcast.
                if (bibleVersion == null || TextUtils.isEmpty(bibleVersion.getTitle()) || TextUtils.isEmpty(bibleVersion.getDownloadURL())) {
                    throw new IOException("Bible version download is missing required metadata.");
                }

                urlConnection = openDownloadConnection(bibleVersion.getDownloadURL());

                // Redirects were already followed in openDownloadConnection, so any code other
                // than 200 here, for example 404 or 206, counts as a failed download.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Server returned " + responseCode + " " + urlConnection.getResponseMessage());
                }

                in = urlConnection.getInputStream();

                // The folder is emptied only after a 200 response, so a failed request leaves
                // earlier files in place. A successful one starts from an empty folder, and mkdirs
                // covers the first download.
                File bibleVersionDownloadDirectory = BibleVersionHelper.getBibleVersionDownloadPath(bibleVersion);
                if (bibleVersionDownloadDirectory.exists()) {
                    FileUtils.cleanDirectory(bibleVersionDownloadDirectory);
                }
                if (!bibleVersionDownloadDirectory.exists() && !bibleVersionDownloadDirectory.mkdirs()) {
                    throw new IOException("Unable to create Bible download directory: " + bibleVersionDownloadDirectory.getAbsolutePath());
                }

                // The archive is named after the title. unpackZip derives a subfolder name from it
                // by removing ".zip".
                File bibleVersionDownloadFile = new File(bibleVersionDownloadDirectory, bibleVersion.getTitle() + ".zip");
                if (!bibleVersionDownloadFile.exists() && !bibleVersionDownloadFile.createNewFile()) {
                    throw new IOException("Unable to create Bible archive: " + bibleVersionDownloadFile.getAbsolutePath());
                }

                out = new FileOutputStream(bibleVersionDownloadFile);

                // Copies the body in 4 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024 * 4];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }

                if (!unpackZip(bibleVersionDownloadDirectory.getAbsolutePath(), bibleVersionDownloadFile.getName())) {
                    throw new IOException("Unable to unpack Bible archive: " + bibleVersionDownloadFile.getAbsolutePath());
                }

                downloadSucceeded = true;
            } catch (Exception ex) {
                Log.e(TAG, "Bible download failed for " + (bibleVersion != null ? bibleVersion.getTitle() : "unknown"), ex);
            } finally {
                // Close errors are ignored because the outcome is already recorded in
                // downloadSucceeded.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    // do nothing
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                // Runs for both outcomes so the cached entry no longer reports the version as
                // downloading.
                markBibleDownloadFinished(bibleVersion, downloadSucceeded);

                Intent downloadFinishedIntent = new Intent(downloadSucceeded ? "com.garsabex.macarthurstudybible.BIBLE_DOWNLOADED_NOTIFICATION_KEY" : "com.garsabex.macarthurstudybible.BIBLE_DOWNLOAD_ERROR_NOTIFICATION_KEY");
                // Restricting the broadcast to this package means only receivers in this app get
                // the result action.
                downloadFinishedIntent.setPackage(getPackageName());
                MainApplication.getAppContext().sendBroadcast(downloadFinishedIntent);
            }
        }
    }

    /**
     * Finds the first cached entry whose title matches, clears its downloading flag and, only on
     * success, also clears its updatable flag. The array is changed in place and always written
     * back through cacheBibleVersionsList, even when it is null or no entry matched.
     */
    private void markBibleDownloadFinished(BibleVersion bibleVersion, boolean downloadSucceeded) {
        BibleVersion[] bibleVersionCache = BibleVersionHelper.getBibleVersionCache();
        if (bibleVersionCache != null && bibleVersion != null) {
            for (int i = 0; i < bibleVersionCache.length; i++) {
                if (bibleVersionCache[i] != null && TextUtils.equals(bibleVersion.getTitle(), bibleVersionCache[i].getTitle())) {
                    bibleVersionCache[i].setIsDownloading(false);
                    if (downloadSucceeded) {
                        bibleVersionCache[i].setIsUpdatable(false);
                    }
                    break;
                }
            }
        }

        BibleVersionHelper.cacheBibleVersionsList(bibleVersionCache);
    }

    private HttpURLConnection openDownloadConnection(String downloadURL) throws IOException {
        if (TextUtils.isEmpty(downloadURL)) {
            throw new IOException("Bible download URL is empty.");
        }

        String currentDownloadURL = normalizeDownloadUrl(downloadURL);
        for (int redirectCount = 0; redirectCount < MAX_REDIRECTS; redirectCount++) {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(currentDownloadURL).openConnection();
            // Allows 15 seconds to connect and 30 seconds of silence between reads.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();

            if (!isRedirect(urlConnection.getResponseCode())) {
                return urlConnection;
            }

            String redirectUrl = urlConnection.getHeaderField("Location");
            if (TextUtils.isEmpty(redirectUrl)) {
                throw new IOException("Redirect response missing Location header.");
            }

            currentDownloadURL = normalizeDownloadUrl(new URL(new URL(currentDownloadURL), redirectUrl).toString());
            // Each redirect connection is closed before the next hop.
            urlConnection.disconnect();
        }

        throw new IOException("Too many redirects while downloading Bible archive.");
    }

    private String normalizeDownloadUrl(String downloadURL) {
        Uri parsedURI = Uri.parse(downloadURL);
        String host = parsedURI.getHost();
        if ("http".equalsIgnoreCase(parsedURI.getScheme()) && host != null && host.endsWith("gty.org")) {
            return parsedURI.buildUpon()
                    .scheme("https")
                    .build()
                    .toString();
        }

        return downloadURL;
    }

    /**
     * Extracts every entry of path/zipname relative to path and returns true only if the whole
     * archive is read without an IOException. It also creates a subfolder named after the archive
     * without ".zip". Each entry's canonical path must fall under path, so an entry such as
     * "../x.txt" stops extraction and the method returns false.
     */
    private boolean unpackZip(String path, String zipname) {
        final int BUFFER = 1024;
        boolean unpacked = false;
        InputStream is;
        ZipInputStream zis;
        try {
            new File(path + "/" + zipname.replace(".zip", "") + "/")
                    .mkdirs();

            is = new FileInputStream(path + "/" + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            // The trailing separator stops a sibling such as "/data/bible2" from passing the
            // prefix check for "/data/bible".
            String bibleDirectory = new File(path).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                if (!new File(path + "/" + filename).getCanonicalPath().startsWith(bibleDirectory)) {
                    throw new IOException("Archive entry is outside the Bible directory: " + filename);
                }

                if (ze.isDirectory()) {
                    new File(path + "/" + filename).mkdirs();
                    continue;
                }

                File extractedFile = new File(path + "/" + filename);
                File extractedFileParent = extractedFile.getParentFile();
                // Entries may arrive before their directory entries or without them, so missing
                // parent folders are created as files are written.
                if (extractedFileParent != null && !extractedFileParent.exists() && !extractedFileParent.mkdirs()) {
                    throw new IOException("Unable to create Bible directory: " + extractedFileParent.getAbsolutePath());
                }

                FileOutputStream fout = new FileOutputStream(extractedFile);

                int count;
                byte[] buffer = new byte[BUFFER];
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();

            }
            zis.close();
            unpacked = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return unpacked;
    }

    /**
     * Counts 301, 302, 303, 307 and 308 as redirects. 307 and 308 are written as literals because
     * HttpURLConnection has no constants for them.
     */
    private boolean isRedirect(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307
                || responseCode == 308;
    }
}
