/*
 * Launch screen that prepares settings, asks for the old storage permissions where they apply,
 * then starts background work and leaves for the next screen. Control runs onCreate, then
 * checkStoragePermissions, then startApp, either directly or through the permission result. Every
 * permission outcome reaches startApp. startApp queues resource loading and obb-file deletion,
 * then after 2000 ms routes to MainActivity or StartupActivity and finishes. Loading and sync
 * results go out as broadcast actions instead of calls back into this activity, because it may
 * already be finished when they arrive.
 */
package com.garsabex.macarthurstudybible;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.fragments.GeneralAlertDialogFragment;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.listeners.OnResourceLoadListener;
import com.garsabex.macarthurstudybible.listeners.SyncCompleteListener;
import com.garsabex.macarthurstudybible.managers.ExpansionFileManager;
import com.garsabex.macarthurstudybible.managers.StudyResourceManager;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.alerts.GeneralAlert;

public class SplashActivity extends BaseFragmentActivity implements IDownloaderClient, GeneralAlertDialogFragment.AlertDialogListener {
    private static final String TAG = "SplashActivity";

    public static final String EXTRA_FORCE_EXPANSION_FILE_DOWNLOAD = "EXTRA_FORCE_EXPANSION_FILE_DOWNLOAD";

    /**
     * Milliseconds between startApp being called and navigation, here 2 seconds.
     */
    private static final int SPLASH_TIME_OUT = 2000;
    /**
     * Matched in onRequestPermissionsResult so only this activity's storage request triggers
     * startApp.
     */
    private static final int PERMISSION_STORAGE_REQUEST_CODE = 1000;
    /**
     * API 28 is the last level where the storage permissions are requested. From API 29 up,
     * requiresLegacyStoragePermission returns false.
     */
    private static final int LEGACY_STORAGE_PERMISSION_MAX_SDK = 28;

    private RelativeLayout mExpansionFileDownloadMasterLayout;
    private RelativeLayout mExpansionFileDownloadProgressLayout;
    private TextView mDownloadDescTextView;
    private TextView mDownloadStatusTextView;
    private TextView mDownloadFileSizeTextView;
    private TextView mDownloadPercentTextView;
    private TextView mDownloadSpeedTextView;
    private TextView mDownloadTimeRemainingTextView;
    private ProgressBar mDownloadProgressBar;

    private Button mWiFiSettingsButton;
    private Button mCancelDownloadButton;
    private Button mCellularDownloadButton;
    private Button mPlayPauseDownloadButton;
    private Button mStartDownloadButton;

    private int mState;
    private boolean mStatePaused;
    private boolean mForceExpansionFileDownload;

    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Default selected Bible to use ESV as default
        if(SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null) == null) {
            // Writes the default only when no key is stored, so an existing selection is never
            // replaced.
            SettingsHelper.setString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
        }

        // clear the stored user settings if required
        if (SettingsHelper.shouldClearUsertoken()) {
            // Runs before startApp reads the current user, so routing later sees the cleared
            // settings.
            AppState.getInstance(this).clearCurrentUserSettings();
            SettingsHelper.clearedUserToken();
        }

        setContentView(R.layout.activity_splash);

        // These lookups need the layout set by setContentView above; without it findViewById
        // returns null.
        mExpansionFileDownloadMasterLayout = (RelativeLayout) findViewById(R.id.splash_expansion_file_download_master_layout);
        mExpansionFileDownloadProgressLayout = (RelativeLayout) findViewById(R.id.splash_download_progress_layout);
        mDownloadDescTextView = (TextView) findViewById(R.id.splash_download_description);
        mDownloadStatusTextView = (TextView) findViewById(R.id.splash_download_status);
        mDownloadFileSizeTextView = (TextView) findViewById(R.id.splash_download_file_size);
        mDownloadPercentTextView = (TextView) findViewById(R.id.splash_download_percent);
        mDownloadSpeedTextView = (TextView) findViewById(R.id.splash_download_speed);
        mDownloadTimeRemainingTextView = (TextView) findViewById(R.id.splash_download_time_remaining);
        mDownloadProgressBar = (ProgressBar) findViewById(R.id.splash_download_progress_bar);

        mWiFiSettingsButton = (Button) findViewById(R.id.splash_wifi_settings_button);
        mCancelDownloadButton = (Button) findViewById(R.id.splash_cancel_download_button);
        mCellularDownloadButton = (Button) findViewById(R.id.splash_cellular_download_button);
        mPlayPauseDownloadButton = (Button) findViewById(R.id.splash_play_pause_download_button);
        mStartDownloadButton = (Button) findViewById(R.id.splash_start_download_button);

        AnalyticsHelper.sendScreenView("Splash Screen");

        Log.d(TAG, "onCreate()");

        // Last step of onCreate. It either starts the app now or leaves that to the permission
        // result callback.
        checkStoragePermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requests with other codes are ignored. An empty result (an interrupted request), a
        // denial or a grant all continue to startApp; only the log message differs. grantResults
        // follows the request order, so index 0 is READ_EXTERNAL_STORAGE, and the write result is
        // not examined.
        if (requestCode == PERMISSION_STORAGE_REQUEST_CODE) {
            if (grantResults.length == 0) {
                Log.w(TAG, "Storage permission request was interrupted; continuing app startup.");
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Legacy storage permission denied; continuing app startup.");
            }
            startApp();
        }
    }

    private void checkStoragePermissions() {
        // When no request is needed, startApp runs at once. Otherwise it waits for
        // onRequestPermissionsResult, so it runs once per pass through onCreate.
        if (!requiresLegacyStoragePermission()) {
            startApp();
            return;
        }

        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                PERMISSION_STORAGE_REQUEST_CODE
        );
    }

    /**
     * True only on API 23 through 28 when read or write storage is not granted. API 26 with write
     * granted and read denied gives true. API 30 gives false whatever is granted. API 21 gives
     * false before the wrapper is called, which keeps the API 23 method from running on older
     * devices.
     */
    private boolean requiresLegacyStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT <= LEGACY_STORAGE_PERMISSION_MAX_SDK
                && (ApiModelHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ApiModelHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The Handlers are created on the main thread and bound to its looper. The two posted tasks
     * therefore run after the current message finishes, in posting order, and navigation runs 2000
     * ms after this call.
     */
    private void startApp() {
        //load resources
        //this is done in StudyResourceManager
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Both outcomes only send an action string; receivers elsewhere decide what to
                // refresh. The url and resource type passed to the success callback are not used
                // here.
                new StudyResourceManager.LoadResources(SplashActivity.this, new OnResourceLoadListener() {
                    @Override
                    public void onLoadSuccessful(String url, String studyResourceType) {
                        //send broadcast msg to refresh the home screen
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garsabex.macarthurstudybible.LOAD_STUDY_RESOURCES_SUCCESSFUL_NOTIFICATION_KEY");
                        sendBroadcast(broadcastIntent);
                    }

                    @Override
                    public void onLoadUnsuccessful() {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garsabex.macarthurstudybible.LOAD_STUDY_RESOURCES_UNSUCCESSFUL_NOTIFICATION_KEY");
                        sendBroadcast(broadcastIntent);
                    }
                }).executeTask();
            }
        });

        //remove any obbfiles
        //this is done in ExpansionFileManager
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                new ExpansionFileManager.DeleteObbFileTask(SplashActivity.this).executeTask();
            }
        });

        new Handler().postDelayed(new Runnable() { // show the splash screen for SPLASH_TIME_OUT ms before launching the next screen
            @Override
            public void run() {
                // check if user has already logged in or skipped the login process
                User currentUser = AppState.getInstance(SplashActivity.this.getBaseContext()).getCurrentUser();
                // A user who is logged in or has skipped login goes to MainActivity. A null user,
                // or one with neither flag, goes to StartupActivity.
                if (currentUser != null && (currentUser.isLoggedIn() || currentUser.isSkippedLogin())) {

                    // refresh User Passages from the local DB for current user if logged in
                    if (currentUser.isLoggedIn()) {
                        // The local passage sync starts only for a logged-in user, not one who
                        // skipped login. It runs alongside navigation and reports by broadcast,
                        // because this activity finishes right after.
                        new ESVDatabase.AsyncAllGTY(SplashActivity.this, new SyncCompleteListener() {
                            @Override
                            public void onSyncComplete() {
                                //send broadcast message to refresh the user passages screen
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY");
                                SplashActivity.this.sendBroadcast(broadcastIntent);
                            }
                        }).executeTask();
                    }

                    Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);

                    // forwarding of intent extras (if any)
                    if (SplashActivity.this.getIntent().getExtras() != null) {
                        // Copies whatever extras and data the launching intent carried, so they
                        // reach the screen opened next.
                        mainIntent.putExtras(SplashActivity.this.getIntent().getExtras());
                    }
                    // forwarding of intent data (if any)
                    if (SplashActivity.this.getIntent().getData() != null) {
                        mainIntent.setData(SplashActivity.this.getIntent().getData());
                    }
                    // NEW_TASK with CLEAR_TASK makes the target the root of a fresh task. Back
                    // from it does not return to this splash screen.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SplashActivity.this.startActivity(mainIntent);
                } else {
                    //send user to login page
                    Intent intentStartupActivity = new Intent(SplashActivity.this, StartupActivity.class);

                    // forwarding of intent extras (if any)
                    if (SplashActivity.this.getIntent().getExtras() != null) {
                        intentStartupActivity.putExtras(SplashActivity.this.getIntent().getExtras());
                    }
                    // forwarding of intent data (if any)
                    if (SplashActivity.this.getIntent().getData() != null) {
                        intentStartupActivity.setData(SplashActivity.this.getIntent().getData());
                    }
                    // Same flags as the MainActivity branch, so the startup screen also becomes
                    // the task root.
                    intentStartupActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SplashActivity.this.startActivity(intentStartupActivity);
                }

                /// finish of splash screen activity tells Android it's done with this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
    }

    private void setState(int newState) {
    }

    private void setButtonPausedState(boolean paused) {
    }

    private void showDownloadUnsuccessfulDialog() {
    }

    @Override
    public void onDialogCreate(GeneralAlert generalAlert) {

    }

    @Override
    public void onPositiveButtonClicked(GeneralAlert generalAlert, Bundle bundleArguments) {
    }

    @Override
    public void onNeutralButtonClicked(GeneralAlert generalAlert, Bundle bundleArguments) {

    }

    @Override
    public void onNegativeButtonClicked(GeneralAlert generalAlert, Bundle bundleArguments) {
    }

    @Override
    public void onServiceConnected(Messenger m) {
    }
}
