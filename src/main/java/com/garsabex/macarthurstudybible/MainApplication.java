/*
 * Runs one-time process startup. It keeps the application context in a static field, configures
 * the shared image loader, and subscribes to push topics on first run. It then creates the
 * managers, loads the stored user settings, sends the Bible version request and builds the
 * Retrofit service. The version request completes later into the listener field, which merges the
 * server list with cached versions and passes the result to the cache. Both static getters return
 * null until onCreate has run, so anything calling them earlier gets nothing.
 */
package com.garsabex.macarthurstudybible;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.messaging.FirebaseMessaging;
import com.garsabex.macarthurstudybible.biblereader.util.AppUtil;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.GsonHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.garsabex.macarthurstudybible.managers.StudyResourceManager;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.BibleVersion;
import com.garsabex.macarthurstudybible.models.BibleVersionGroup;
import com.garsabex.macarthurstudybible.models.BibleVersionResponse;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;
import com.garsabex.macarthurstudybible.services.GraceToYouRestService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class MainApplication extends MultiDexApplication {

    private static Context mApplicationContext;

    /**
     * Flattens every group's bibles into one list. For each title it records the group's
     * abbreviation, then decides the updatable flag against the cached copy. A failed result
     * caches nothing. A successful result whose response, group array, group or bible array is
     * null still reaches the cache call, with only the versions that were found; with no groups,
     * that is an empty array.
     */
    private RESTRequester.RESTRequestCompletionListener mGetSelectableBiblesCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        @Override
        public void onRequestCompleted(RESTResult result, Bundle bundle) {
            if(result.isSuccessful()){
                ArrayList<BibleVersion> bibleVersions = new ArrayList<BibleVersion>();
                BibleVersionResponse response  = GsonHelper.getObject(BibleVersionResponse.class,result.getSuccessData().getResponseData());
                if (response != null && response.getBibleVersions() != null) {
                    for (int i = 0; i < response.getBibleVersions().length; i++) {
                        BibleVersionGroup bibleVersionGroup = response.getBibleVersions()[i];
                        if (bibleVersionGroup != null) {
                            if (bibleVersionGroup.getBibles() != null) {
                                for (int j = 0; j < bibleVersionGroup.getBibles().length; j++) {
                                    BibleVersion bibleVersion = bibleVersionGroup.getBibles()[j];
                                    BibleVersionHelper.setBibleVersionAbbreviation(bibleVersion.getTitle(), bibleVersionGroup.getBibleVersion());
                                    //need to get existing version, if exists and if the web version is higher, set updatable to true
                                    BibleVersion existingVersion = BibleVersionHelper.getCachedBibleVersion(bibleVersion.getTitle());
                                    // Updatable needs a cached copy and either a higher server
                                    // number or a flag already set on the cache. Server 4 against
                                    // cached 3 gives true. Server 4 against an unflagged cached 4
                                    // gives false. Server 4 against a flagged cached 4 stays true,
                                    // so the flag survives until the cache is rewritten. With no
                                    // cached copy it is false.
                                    bibleVersion.setIsUpdatable(existingVersion != null && (bibleVersion.getVersionNumber().intValue() > existingVersion.getVersionNumber().intValue() || existingVersion.getIsUpdatable()));
                                    bibleVersions.add(bibleVersion);
                                }
                            }
                        }
                    }
                }
                //cache bible-versions
                BibleVersionHelper.cacheBibleVersionsList(bibleVersions.toArray(new BibleVersion[bibleVersions.size()]));
            }
        }
    };

    /**
     * Returns the context captured in onCreate, or null if onCreate has not run yet.
     */
    public static Context getAppContext() {
        return MainApplication.mApplicationContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Turns on verbose fragment-manager logging for the whole process.
        FragmentManager.enableDebugLogging(true);
        // initialize Application object for referencing
        MainApplication.mApplicationContext = getApplicationContext();
        //setup universal image loader
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MainApplication.mApplicationContext)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(10 * 1024 * 1024) // 10 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // Must run before any ImageLoader use. The configuration gives loader threads priority
        // NORM_PRIORITY - 2 (5 - 2 = 3) and keeps one in-memory size per image. Disk files are
        // named by MD5 within a 10 * 1024 * 1024 = 10485760 byte cache, and the newest queued task
        // runs first (LIFO).
        ImageLoader.getInstance().init(config);

        // Topics are subscribed only while the processed flag is unset, which in practice means
        // the first launch. Each topic is subscribed only if its setting is true, and a missing
        // setting counts as true. After that the flag is set, so later launches do not subscribe
        // again, even for settings that are still on.
        if(!SettingsHelper.getBoolean("PROCESSED_APP_UPDATE_AUTO_CHANNEL_SUBSCRIPTION_FIREBASE", false)) {
            if(SettingsHelper.getBoolean("SUBSCRIPTION_BIBLE_UPDATES", true)) {
                FirebaseMessaging.getInstance().subscribeToTopic("bible_updates");
            }
            if(SettingsHelper.getBoolean("SUBSCRIPTION_APP_UPDATES", true)) {
                FirebaseMessaging.getInstance().subscribeToTopic("app_updates");
            }
            if(SettingsHelper.getBoolean("SUBSCRIPTION_FREE_OFFERS", true)) {
                FirebaseMessaging.getInstance().subscribeToTopic("free_offers");
            }
            SettingsHelper.setBoolean("PROCESSED_APP_UPDATE_AUTO_CHANNEL_SUBSCRIPTION_FIREBASE", true);
        }
        else {
            SettingsHelper.setBoolean("PROCESSED_APP_UPDATE_AUTO_CHANNEL_SUBSCRIPTION_FIREBASE", true);
        }

        // initialize manager instances that load at App start
        StudyResourceManager.getInstance();
        // getInstance creates each manager now, before any screen asks for it. MediaPlayerManager
        // also needs initialize() before use.
        MediaPlayerManager.getInstance().initialize();

        // load the stored settings of the current user
        AppState.getInstance(getBaseContext()).loadCurrentUserSettings();

        // Fixes the shared web-service date formatter to UTC before the version request below is
        // sent, so parsed dates do not depend on the device's zone.
        AppUtil.dfWebServiceDateUTC.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

        //Fetch BibleVersions Data from Api
        WebServiceAPI.getBibleVersions(mGetSelectableBiblesCompletionListener,null);

        //API client with Retrofit
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs the headers and full bodies of every request and response made through
        // this client.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();

        // Response bodies are converted from XML by SimpleXML. Callbacks are posted through a
        // main-looper Handler, so callback code may touch views directly.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/")
                .client(okClient)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        // Stored in the static field that getRestService returns. It is assigned last in onCreate.
        restService = retrofit.create(GraceToYouRestService.class);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private static GraceToYouRestService restService;

    public static GraceToYouRestService getRestService() {
        return restService;
    }
}
