/*
 * Collects endpoint addresses for three service hosts and a few public services, along with one
 * form-encoded login body. Most entries append a path to a host constant. Entries that contain
 * format specifiers are templates and must go through String.format, with arguments of matching
 * type and count, before use.
 */
package com.garsabex.macarthurstudybible.constants;

public class WebServiceConstants {
    public static final String API_URL = "https://app.bibleservice.example/";
    public static final String CORE_URL = "https://core.bibleservice.example/";
    public static final String LOGIN_URL = "https://login.bibleservice.example/";
    public static final String POST_REGISTER_URL = "api/Account/Register";
    /**
     * Each host constant ends with a slash and each appended path starts without one, so
     * concatenation yields a single separator. Both operands are constants, so the concatenation
     * is resolved at compile time.
     */
    public static final String POST_LOGIN_URL = API_URL + "Token";
    public static final String PUT_UPDATE_INFORMATION_URL = API_URL + "api/Account/UpdateInformation";
    public static final String PUT_CHANGE_PASSWORD_URL = API_URL + "api/Account/ChangePassword";
    public static final String PUT_CHANGE_EMAIL_URL = API_URL + "api/Account/ChangeEmail";
    public static final String PUT_RESET_PASSWORD_URL = API_URL + "api/Account/ResetPassword";
    public static final String GET_BIBLE_VERSIONS_URL =API_URL + "api/Values/GetBibleVersions";
    public static final String GET_FIREBASE_INSTALLATION_INFO_URL = "https://iid.googleapis.com/iid/info/%1$s?details=true";
    public static final String POST_IN_APP_PURCHASE_RECEIPT_URL = API_URL + "api/Values/PostInAppPurchaseReceiptByUsernameType/%1$s/google";
    public static final String POST_MOBILE_LOGIN_URL = LOGIN_URL + "api/generate-mobile-tokens";
    public static final String POST_CORE_BIBLE_DATA_URL = CORE_URL + "api/bible-app-data";
    public static final String POST_CORE_BIBLE_DATA_SYNC_URL = CORE_URL + "api/bible-app-data/sync";
    /**
     * %d accepts only integral arguments; formatting it with a String throws
     * IllegalFormatConversionException.
     */
    public static final String GET_CORE_BIBLE_DATA_CONDITIONAL_URL = CORE_URL + "api/bible-app-data/conditional?version=%d";
    /**
     * Holds the same string as POST_CORE_BIBLE_DATA_URL, so both constants address one endpoint.
     */
    public static final String GET_CORE_BIBLE_DATA_URL = CORE_URL + "api/bible-app-data";
    public static final String POST_CORE_BIBLE_DATA_IMPORT_SQL_URL = CORE_URL + "api/bible-app-data/import-sql";
    public static final String POST_ARCHIVE_IN_APP_PURCHASE_RECEIPT_URL = API_URL + "api/Values/PostInAppPurchaseToArchiveByType/google";
    public static final String GET_CORE_USER_PROFILE_URL = CORE_URL + "api/users/me?populate=Name";
    public static final String PUT_CORE_USER_URL = CORE_URL + "api/users/%d";
    public static final String GET_ALL_USER_PASSAGES_URL = API_URL + "api/Values/GetUserInfoByUsername/%1$s";
    /**
     * The positional specifiers take username, type and an integer id in that order; for example,
     * user1, note and 7 give .../GetObjectByUsernameTypeId/user1/note/7.
     */
    public static final String GET_USER_PASSAGE_BY_ID_URL = API_URL + "api/Values/GetObjectByUsernameTypeId/%1$s/%2$s/%3$d";
    public static final String DELETE_USER_PASSAGE_BY_ID_URL = API_URL + "api/Values/DeleteObjectByUsernameTypeId/%1$s/%2$s/%3$d";
    public static final String POST_USER_PASSAGE_URL = API_URL + "api/Values/InsertObjectByUsernameType/%1$s/%2$s";
    public static final String PUT_UPDATE_USER_PASSAGE_URL = API_URL + "api/Values/UpdateObjectByUsernameType/%1$s/%2$s";
    public static final String GET_PUSH_CONTENT_URL = API_URL + "api/Values/GetAppPushContent/%1$s";
    public static final String GET_FEATURED_RESOURCE = API_URL + "api/Values/GetFeaturedResource";
    public static final String GET_RESOURCE_BY_ID = API_URL + "api/Values/GetResourceById/%d";
    public static final String GET_RESOURCES_BY_KEYWORD = API_URL + "api/Values/GetResourcesByKeyWord/%s";
    public static final String GET_RESOURCES_FOR_CHAPTER = API_URL + "api/Values/GetResourcesByScripture/%s/%d";
    /**
     * The chapter and verse forms share a path, but the verse form adds a second %d, so it needs
     * one more integer argument.
     */
    public static final String GET_RESOURCES_FOR_VERSE = API_URL + "api/Values/GetResourcesByScripture/%s/%d/%d";
    /**
     * String.format inserts the username and password as given, so characters with meaning in form
     * encoding, such as & or =, must be encoded before formatting.
     */
    public static final String POST_LOGIN_BODY = "grant_type=password&username=%s&password=%s";
    public static final String URL_AUDIO_NARRATION = "https://cdn.bibleservice.example/apps/bibleapp/%1$s/%2$s/%3$s.mp3";
    public static final String URL_ESV_NARRATION_LOW_QUALITY = "https://audio.esv.org/hw/lq/%s/";
    public static final String URL_ESV_NARRATION_MEDIUM_QUALITY = "https://audio.esv.org/hw/mq/%s/";
}
