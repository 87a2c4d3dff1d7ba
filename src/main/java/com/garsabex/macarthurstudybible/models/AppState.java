/*
 * Holds the app-wide user session and the preference key names, and moves a User between stored
 * settings and an in-memory cache. getInstance hands out one shared instance.
 * loadCurrentUserSettings rebuilds the cached User from SettingsHelper, saveCurrentUserSettings
 * writes a User back and caches it, and clearCurrentUserSettings resets the same keys and drops
 * the cache. These three methods must cover the same key list with matching defaults, so a new
 * user field needs an entry in each of them. isCurrentUserLoggedIn and getCurrentAccessToken read
 * only the cached User, so they report nothing until a load or save has run in the current
 * process.
 */
package com.garsabex.macarthurstudybible.models;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;

public class AppState {

    /**
     * Storage goes by each constant's string value, not by the constant's name, so changing a
     * value stops data saved under the old string from being found.
     */
    public static final String SETTINGS_BIBLE_VERSIONS_CACHE_KEY = "SETTINGS_BIBLE_VERSIONS_CACHE_KEY";
    public static final String SETTINGS_CURRENT_BIBLE_LOCATION_KEY = "SETTINGS_CURRENT_BIBLE_LOCATION_KEY";
    public static final String SETTINGS_NIGHT_READING_MODE_KEY = "SETTINGS_NIGHT_READING_MODE_KEY";
    public static final String SETTINGS_RED_LETTER_MODE_KEY = "SETTINGS_RED_LETTER_MODE_KEY";
    public static final String SETTINGS_HIDE_VERSE_NUMBERS_MODE_KEY = "SETTINGS_HIDE_VERSE_NUMBERS_MODE_KEY";
    public static final String SETTINGS_HIDE_CROSS_REFERENCES_MODE_KEY = "SETTINGS_HIDE_CROSS_REFERENCES_MODE_KEY";
    public static final String SETTINGS_HIDE_FOOTNOTES_MODE_KEY = "SETTINGS_HIDE_FOOTNOTES_MODE_KEY";
    public static final String SETTINGS_SELECTED_FONT_KEY = "SETTINGS_SELECTED_FONT_KEY";
    public static final String SETTINGS_HIGHLIGHT_COLOR_KEY = "SETTINGS_HIGHLIGHT_COLOR_KEY";
    public static final String SETTINGS_TEXT_SIZE_KEY = "SETTINGS_TEXT_SIZE_KEY";
    public static final String SETTINGS_SELECTED_BIBLE_KEY = "SETTINGS_SELECTED_BIBLE_KEY";
    public static final String SETTINGS_NARRATION_SPEED_KEY = "SETTINGS_NARRATION_SPEED_KEY";
    public static final String SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY = "SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY";
    public static final String SETTINGS_READ_DEVOTIONS = "SETTINGS_READ_DEVOTIONS";

    public static final String SETTINGS_USER_NAME_KEY = "SETTINGS_USER_NAME_KEY";
    public static final String SETTINGS_USER_AUTH_TOKEN_KEY = "SETTINGS_USER_AUTH_TOKEN_KEY";
    public static final String SETTINGS_USER_FIRST_NAME_KEY = "SETTINGS_USER_FIRST_NAME_KEY";
    public static final String SETTINGS_USER_LAST_NAME_KEY = "SETTINGS_USER_LAST_NAME_KEY";
    public static final String SETTINGS_USER_ISSUED_DATE_KEY = "SETTINGS_USER_ISSUED_DATE_KEY";
    public static final String SETTINGS_USER_EXPIRES_DATE_KEY =	"SETTINGS_USER_EXPIRES_DATE_KEY";
    public static final String SETTINGS_USER_EMAIL_OPT_IN_KEY = "SETTINGS_USER_EMAIL_OPT_IN_KEY";
    public static final String SETTINGS_USER_MAILING_OPT_IN_KEY = "SETTINGS_USER_MAILING_OPT_IN_KEY";
    public static final String SETTINGS_USER_PASSWORD_KEY = "SETTINGS_USER_PASSWORD_KEY";
    public static final String SETTINGS_USER_SKIPPED_LOGIN_KEY = "SETTINGS_USER_SKIPPED_LOGIN_KEY";
    /**
     * The key string differs from the constant's name. Data already saved lives under this string,
     * so renaming it to match would make existing paid flags read back as the default false.
     */
    public static final String SETTINGS_USER_IS_GTY_PAID_USER_KEY = "SETTINGS_USER_IS_PAID_USER_KEY";
    public static final String SETTINGS_USER_IS_GOOGLE_PAID_USER_KEY = "SETTINGS_USER_IS_GOOGLE_PAID_USER_KEY";
    public static final String SETTINGS_USER_MACARTHUR_NOTES_PREVIEW_VIEWED_KEY = "SETTINGS_USER_MACARTHUR_NOTES_PREVIEW_VIEWED_KEY";
    public static final String SETTINGS_USER_IAP_RECEIPT_SENT_KEY = "SETTINGS_USER_IAP_RECEIPT_SENT_KEY";
    public static final String SETTINGS_USER_CORE_ACCESS_TOKEN_KEY = "SETTINGS_USER_CORE_ACCESS_TOKEN_KEY";
    public static final String SETTINGS_USER_CORE_REFRESH_TOKEN_KEY = "SETTINGS_USER_CORE_REFRESH_TOKEN_KEY";
    public static final String SETTINGS_USER_CORE_ID_TOKEN_KEY = "SETTINGS_USER_CORE_ID_TOKEN_KEY";
    public static final String SETTINGS_USER_COGNITO_ACCESS_TOKEN_KEY = "SETTINGS_USER_COGNITO_ACCESS_TOKEN_KEY";
    public static final String SETTINGS_USER_COGNITO_ID_TOKEN_KEY = "SETTINGS_USER_COGNITO_ID_TOKEN_KEY";
    public static final String SETTINGS_USER_COGNITO_REFRESH_TOKEN_KEY = "SETTINGS_USER_COGNITO_REFRESH_TOKEN_KEY";
    public static final String SETTINGS_USER_LAST_AUTH_USER_KEY = "SETTINGS_USER_LAST_AUTH_USER_KEY";
    public static final String SETTINGS_USER_CORE_BIBLE_DATA_VERSION_KEY = "SETTINGS_USER_CORE_BIBLE_DATA_VERSION_KEY";
    public static final String SETTINGS_USER_CORE_BOOTSTRAP_COMPLETE_KEY = "SETTINGS_USER_CORE_BOOTSTRAP_COMPLETE_KEY";
    public static final String SETTINGS_USER_CORE_BOOTSTRAP_EMAIL_KEY = "SETTINGS_USER_CORE_BOOTSTRAP_EMAIL_KEY";
    public static final String SETTINGS_SHOULD_CLEAR_USER_TOKEN = "SETTINGS_SHOULD_CLEAR_USER_TOKEN";
    public static final String SETTINGS_IAP_RECEIPT_KEY = "SETTINGS_IAP_RECEIPT_KEY";

    /**
     * The topics unsubscribed in clearCurrentUserSettings are separate lowercase literals, not
     * these values.
     */
    public static final String SUBSCRIPTION_APP_UPDATES = "SUBSCRIPTION_APP_UPDATES";
    public static final String SUBSCRIPTION_BIBLE_UPDATES = "SUBSCRIPTION_BIBLE_UPDATES";
    public static final String SUBSCRIPTION_DEVOTIONAL_UPDATES = "SUBSCRIPTION_DEVOTIONAL_UPDATES";
    public static final String SUBSCRIPTION_FREE_OFFERS = "SUBSCRIPTION_FREE_OFFERS";
    public static final String PROCESSED_APP_UPDATE_AUTO_CHANNEL_SUBSCRIPTION_FIREBASE = "PROCESSED_APP_UPDATE_AUTO_CHANNEL_SUBSCRIPTION_FIREBASE";

    /**
     * Created lazily by getInstance and kept for the life of the process. Because it is static,
     * every caller of getInstance shares one cached user.
     */
    private static AppState mInstance;
    /**
     * Static, so it is shared by every AppState. Each constructor call replaces it, including a
     * call made directly rather than through getInstance.
     */
    private static Context mContext;
    /**
     * The cached session user. It is null before any load or save, and again after
     * clearCurrentUserSettings.
     */
    private User mCurrentUser;

    public static AppState getInstance(Context context) {
        // Only the first call's context is used. Later calls return the existing instance and
        // ignore their argument.
        if (mInstance == null) {
            mInstance = new AppState(context);
        }

        return mInstance;
    }

    /**
     * Because the constructor is public, callers can bypass the singleton. Such an instance starts
     * with no cached user and does not share mCurrentUser with the instance from getInstance.
     */
    public AppState(Context context) {
        mContext = context;
    }

    //region USER
    public void loadCurrentUserSettings() {
        // Always yields a non-null User even when nothing is stored: missing strings become null,
        // booleans false and the data version 0. After this call, login state therefore depends
        // only on the stored auth token.
        User user = new User();
        user.setUsername(SettingsHelper.getString(SETTINGS_USER_NAME_KEY, null));
        user.setAccessToken(SettingsHelper.getString(SETTINGS_USER_AUTH_TOKEN_KEY, null));
        user.setFirstName(SettingsHelper.getString(SETTINGS_USER_FIRST_NAME_KEY, null));
        user.setLastName(SettingsHelper.getString(SETTINGS_USER_LAST_NAME_KEY, null));
        user.setIssuedDate(SettingsHelper.getString(SETTINGS_USER_ISSUED_DATE_KEY, null));
        user.setExpiresDate(SettingsHelper.getString(SETTINGS_USER_EXPIRES_DATE_KEY, null));
        user.setEmailOptIn(SettingsHelper.getBoolean(SETTINGS_USER_EMAIL_OPT_IN_KEY, false));
        user.setMailingOptIn(SettingsHelper.getBoolean(SETTINGS_USER_MAILING_OPT_IN_KEY, false));
        user.setPassword(SettingsHelper.getString(SETTINGS_USER_PASSWORD_KEY, null));
        user.setSkippedLogin(SettingsHelper.getBoolean(SETTINGS_USER_SKIPPED_LOGIN_KEY, false));
        user.setGTYPaidUser(SettingsHelper.getBoolean(SETTINGS_USER_IS_GTY_PAID_USER_KEY, false));
        user.setGooglePaidUser(SettingsHelper.getBoolean(SETTINGS_USER_IS_GOOGLE_PAID_USER_KEY, false));
        user.setMacArthurNotesPreviewViewed(SettingsHelper.getBoolean(SETTINGS_USER_MACARTHUR_NOTES_PREVIEW_VIEWED_KEY, false));
        user.setIAPReceiptSent(SettingsHelper.getBoolean(SETTINGS_USER_IAP_RECEIPT_SENT_KEY, false));
        user.setCoreAccessToken(SettingsHelper.getString(SETTINGS_USER_CORE_ACCESS_TOKEN_KEY, null));
        user.setCoreRefreshToken(SettingsHelper.getString(SETTINGS_USER_CORE_REFRESH_TOKEN_KEY, null));
        user.setCoreIdToken(SettingsHelper.getString(SETTINGS_USER_CORE_ID_TOKEN_KEY, null));
        user.setCognitoAccessToken(SettingsHelper.getString(SETTINGS_USER_COGNITO_ACCESS_TOKEN_KEY, null));
        user.setCognitoIdToken(SettingsHelper.getString(SETTINGS_USER_COGNITO_ID_TOKEN_KEY, null));
        user.setCognitoRefreshToken(SettingsHelper.getString(SETTINGS_USER_COGNITO_REFRESH_TOKEN_KEY, null));
        user.setLastAuthUser(SettingsHelper.getString(SETTINGS_USER_LAST_AUTH_USER_KEY, null));
        // Defaults to 0 when unset, which is the same value clearCurrentUserSettings writes, so a
        // cleared install and a never-set install read the same.
        user.setCoreBibleDataVersion(SettingsHelper.getInt(SETTINGS_USER_CORE_BIBLE_DATA_VERSION_KEY, 0));
        user.setCoreBootstrapComplete(SettingsHelper.getBoolean(SETTINGS_USER_CORE_BOOTSTRAP_COMPLETE_KEY, false));
        user.setCoreBootstrapEmail(SettingsHelper.getString(SETTINGS_USER_CORE_BOOTSTRAP_EMAIL_KEY, null));
        setCurrentUser(user);
    }

    public void saveCurrentUserSettings(User user) {
        // A null user is ignored: no keys are written and the cached user keeps its previous
        // value. This differs from clearCurrentUserSettings, which sets the cache to null.
        if (user != null) {
            SettingsHelper.setString(SETTINGS_USER_NAME_KEY, user.getUsername());
            SettingsHelper.setString(SETTINGS_USER_AUTH_TOKEN_KEY, user.getAccessToken());
            SettingsHelper.setString(SETTINGS_USER_FIRST_NAME_KEY, user.getFirstName());
            SettingsHelper.setString(SETTINGS_USER_LAST_NAME_KEY, user.getLastName());
            SettingsHelper.setString(SETTINGS_USER_ISSUED_DATE_KEY, user.getIssuedDate());
            SettingsHelper.setString(SETTINGS_USER_EXPIRES_DATE_KEY, user.getExpiresDate());
            SettingsHelper.setBoolean(SETTINGS_USER_EMAIL_OPT_IN_KEY, user.getEmailOptIn());
            SettingsHelper.setBoolean(SETTINGS_USER_MAILING_OPT_IN_KEY, user.getMailingOptIn());
            SettingsHelper.setString(SETTINGS_USER_PASSWORD_KEY, user.getPassword());
            SettingsHelper.setBoolean(SETTINGS_USER_SKIPPED_LOGIN_KEY, user.isSkippedLogin());
            SettingsHelper.setBoolean(SETTINGS_USER_IS_GTY_PAID_USER_KEY, user.isGTYPaidUser());
            SettingsHelper.setBoolean(SETTINGS_USER_IS_GOOGLE_PAID_USER_KEY, user.isGooglePaidUser());
            SettingsHelper.setBoolean(SETTINGS_USER_MACARTHUR_NOTES_PREVIEW_VIEWED_KEY, user.isMacArthurNotesPreviewViewed());
            SettingsHelper.setBoolean(SETTINGS_USER_IAP_RECEIPT_SENT_KEY, user.isIAPReceiptSent());
            SettingsHelper.setString(SETTINGS_USER_CORE_ACCESS_TOKEN_KEY, user.getCoreAccessToken());
            SettingsHelper.setString(SETTINGS_USER_CORE_REFRESH_TOKEN_KEY, user.getCoreRefreshToken());
            SettingsHelper.setString(SETTINGS_USER_CORE_ID_TOKEN_KEY, user.getCoreIdToken());
            SettingsHelper.setString(SETTINGS_USER_COGNITO_ACCESS_TOKEN_KEY, user.getCognitoAccessToken());
            SettingsHelper.setString(SETTINGS_USER_COGNITO_ID_TOKEN_KEY, user.getCognitoIdToken());
            SettingsHelper.setString(SETTINGS_USER_COGNITO_REFRESH_TOKEN_KEY, user.getCognitoRefreshToken());
            SettingsHelper.setString(SETTINGS_USER_LAST_AUTH_USER_KEY, user.getLastAuthUser());
            SettingsHelper.setInt(SETTINGS_USER_CORE_BIBLE_DATA_VERSION_KEY, user.getCoreBibleDataVersion());
            SettingsHelper.setBoolean(SETTINGS_USER_CORE_BOOTSTRAP_COMPLETE_KEY, user.isCoreBootstrapComplete());
            SettingsHelper.setString(SETTINGS_USER_CORE_BOOTSTRAP_EMAIL_KEY, user.getCoreBootstrapEmail());
            // The object passed in becomes the cached user itself. Later changes a caller makes to
            // it show through getCurrentUser at once, but they are not stored until the user is
            // saved again.
            setCurrentUser(user);
        }
    }

    public void clearCurrentUserSettings() {
        // Each user key is given the same default that loadCurrentUserSettings falls back on. For
        // example, a load right after clearing builds a User whose access token is the null
        // written here, so isCurrentUserLoggedIn returns false.
        SettingsHelper.setString(SETTINGS_USER_NAME_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_AUTH_TOKEN_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_FIRST_NAME_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_LAST_NAME_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_ISSUED_DATE_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_EXPIRES_DATE_KEY, null);
        SettingsHelper.setBoolean(SETTINGS_USER_EMAIL_OPT_IN_KEY, false);
        SettingsHelper.setBoolean(SETTINGS_USER_MAILING_OPT_IN_KEY, false);
        SettingsHelper.setString(SETTINGS_USER_PASSWORD_KEY, null);
        SettingsHelper.setBoolean(SETTINGS_USER_SKIPPED_LOGIN_KEY, false);
        SettingsHelper.setBoolean(SETTINGS_USER_IS_GTY_PAID_USER_KEY, false);
        SettingsHelper.setBoolean(SETTINGS_USER_IS_GOOGLE_PAID_USER_KEY, false);
        SettingsHelper.setBoolean(SETTINGS_USER_MACARTHUR_NOTES_PREVIEW_VIEWED_KEY, false);
        SettingsHelper.setBoolean(SETTINGS_USER_IAP_RECEIPT_SENT_KEY, false);
        SettingsHelper.setString(SETTINGS_USER_CORE_ACCESS_TOKEN_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_CORE_REFRESH_TOKEN_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_CORE_ID_TOKEN_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_COGNITO_ACCESS_TOKEN_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_COGNITO_ID_TOKEN_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_COGNITO_REFRESH_TOKEN_KEY, null);
        SettingsHelper.setString(SETTINGS_USER_LAST_AUTH_USER_KEY, null);
        SettingsHelper.setInt(SETTINGS_USER_CORE_BIBLE_DATA_VERSION_KEY, 0);
        SettingsHelper.setBoolean(SETTINGS_USER_CORE_BOOTSTRAP_COMPLETE_KEY, false);
        SettingsHelper.setString(SETTINGS_USER_CORE_BOOTSTRAP_EMAIL_KEY, null);
        // Not a user field: the saved reading location is also wiped here, and
        // loadCurrentUserSettings never reads it back.
        SettingsHelper.setString(SETTINGS_CURRENT_BIBLE_LOCATION_KEY, null);

        // Setting the cache to null, rather than loading a blank User, makes getCurrentUser return
        // null until the next load or save.
        setCurrentUser(null);

        // Leaves three Firebase Cloud Messaging topics by literal name. The returned tasks are not
        // awaited, so this method returns before the unsubscriptions finish.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("app_updates");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("bible_updates");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("free_offers");
    }

    public boolean isCurrentUserLoggedIn() {
        // True only when a user is cached and that user has an access token. A User built by
        // loadCurrentUserSettings with no stored token counts as logged out, and the other token
        // fields are not checked.
        return getCurrentUser() != null && getCurrentUser().getAccessToken() != null;
    }

    public String getCurrentAccessToken() {
        // Returns null both when no user is cached and when the cached user has no token.
        if (getCurrentUser() != null && getCurrentUser().getAccessToken() != null) {
            return getCurrentUser().getAccessToken();
        }

        return null;
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Private, so only load, save and clear change the cached user.
     */
    private void setCurrentUser(User user) {
        mCurrentUser = user;
    }
    //endregion
}
