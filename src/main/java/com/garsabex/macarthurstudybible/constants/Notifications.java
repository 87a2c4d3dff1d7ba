/*
 * Defines string keys in two groups. The first block names events and ends in NOTIFICATION_KEY,
 * and the second names attached values and ends in EXTRA. Each value is the package name, then a
 * dot, then the field name, which keeps these keys apart from same-named strings that lack the
 * prefix. Like the other constant holders, the class only supplies shared strings and holds no
 * state.
 */
package com.garsabex.macarthurstudybible.constants;

public class Notifications {
    public static final String EXAMPLE_NOTIFICATION_KEY = "com.garsabex.macarthurstudybible.EXAMPLE_NOTIFICATION_KEY";
    public static final String REFRESH_UI_NOTIFICATION_KEY = "com.garsabex.macarthurstudybible.REFRESH_UI_NOTIFICATION_KEY";
    public static final String REFRESH_USER_PASSAGES_NOTIFICATION_KEY = "com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY";
    public static final String REFRESH_BIBLE_READER_NOTIFICATION_KEY = "com.garsabex.macarthurstudybible.REFRESH_BIBLE_READER_NOTIFICATION_KEY";
    public static final String BIBLE_DOWNLOADED_NOTIFICATION_KEY = "com.garsabex.macarthurstudybible.BIBLE_DOWNLOADED_NOTIFICATION_KEY";
    public static final String BIBLE_READER_CONNECTION_SUCCESSFUL_NOTIFICATION_KEY = "com.garsabex.macarthurstudybible.BIBLE_READER_CONNECTION_SUCCESSFUL_NOTIFICATION_KEY";
    public static final String LOAD_STUDY_RESOURCES_SUCCESSFUL_NOTIFICATION_KEY = "com.garsabex.macarthurstudybible.LOAD_STUDY_RESOURCES_SUCCESSFUL_NOTIFICATION_KEY";
    public static final String LOAD_STUDY_RESOURCES_UNSUCCESSFUL_NOTIFICATION_KEY = "com.garsabex.macarthurstudybible.LOAD_STUDY_RESOURCES_UNSUCCESSFUL_NOTIFICATION_KEY";
    /**
     * BIBLE_DOWNLOAD_ERROR sits apart from BIBLE_DOWNLOADED in the list, but the two values
     * differ, so an equality test on one never matches the other.
     */
    public static final String BIBLE_DOWNLOAD_ERROR_NOTIFICATION_KEY = "com.garsabex.macarthurstudybible.BIBLE_DOWNLOAD_ERROR_NOTIFICATION_KEY";

    /**
     * Extra keys name fields of a payload, not events. Sender and receiver must use the same
     * constant, because a misspelled literal would simply find no value rather than fail.
     */
    public static final String VERSE_INDEX_EXTRA = "com.garsabex.macarthurstudybible.VERSE_INDEX_EXTRA";
    public static final String IAP_RECEIPT_EXTRA = "com.garsabex.macarthurstudybible.IAP_RECEIPT_EXTRA";
    public static final String BIBLE_REFERENCE_EXTRA = "com.garsabex.macarthurstudybible.BIBLE_REFERENCE_EXTRA";
    public static final String BOOK_STRING_EXTRA = "com.garsabex.macarthurstudybible.BOOK_STRING_EXTRA";
    public static final String CHAPTER_INDEX_EXTRA = "com.garsabex.macarthurstudybible.CHAPTER_INDEX_EXTRA";
    public static final String KEYWORD_INDEX_EXTRA = "com.garsabex.macarthurstudybible.KEYWORD_INDEX_EXTRA";
    public static final String RESOURCE_ID_EXTRA = "com.garsabex.macarthurstudybible.RESOURCE_ID_EXTRA";
    public static final String RESOURCE_MEDIA_TYPE_EXTRA = "com.garsabex.macarthurstudybible.RESOURCE_MEDIA_TYPE_EXTRA";
    public static final String SEEK_POSITION_EXTRA = "com.garsabex.macarthurstudybible.SEEK_POSITION_EXTRA";
    public static final String VIDEO_ID_EXTRA = "com.garsabex.macarthurstudybible.VIDEO_ID_EXTRA";
    public static final String EMAIL_ADDRESS_EXTRA = "com.garsabex.macarthurstudybible.EMAIL_ADDRESS_EXTRA";
    /**
     * Like the other extras, this holds only the key name, not any password text.
     */
    public static final String PASSWORD_EXTRA = "com.garsabex.macarthurstudybible.PASSWORD_EXTRA";
    public static final String USERNAME_EXTRA = "com.garsabex.macarthurstudybible.USERNAME_EXTRA";
    public static final String FIRST_NAME_EXTRA = "com.garsabex.macarthurstudybible.FIRST_NAME_EXTRA";
    public static final String LAST_NAME_EXTRA = "com.garsabex.macarthurstudybible.LAST_NAME_EXTRA";
    public static final String IMAGE_URL_EXTRA = "com.garsabex.macarthurstudybible.IMAGE_URL_EXTRA";
}
